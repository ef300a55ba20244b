/*
 * Runs a search screen in one of several modes chosen by an integer search type. Types other than
 * 3 query a server over HTTP and list the returned entries, while type 3 searches locally stored
 * marks through a MarksLoader. The text field and search buttons feed startSearch, which builds
 * URL parameters with buildSearchUrlParams and starts a SimpleSearchTask; a load-more row later
 * starts a SearchTask for the next page. Both tasks dispatch a SearchMessage with code 173, which
 * handleMessage filters by search key or request id before setResults or appendLastQueries pass
 * the items to updateLists. An empty query shows saved search history instead, and setupViews must
 * run first because every later step uses the lists, adapters and field it creates.
 */
package app.marks.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.forum.adapter.MarkListAdapter;
import app.marks.ui.SearchItem;
import app.marks.ui.SearchItemAdapter;
import app.marks.ui.SearchMark;

import logging.ServerUrls;
import logging.CurrentUser;
import logging.ElementSync;

import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementKinds;

import app.about.DateFormatter;
import app.about.GlobalSearchController;

import account.AccountUtils;
import database.ReminderQueries;
import data.SearchHistory;

import favorites.FavoriteStore;

import util.StringUtils;

import ui.ActionDispatcher;
import app.ui.BackgroundUtils;
import app.ui.BaseTask;
import app.ui.BundleUtils;
import app.ui.ContextMenu;
import app.marks.ui.CursorMapper;
import app.ui.JsonUtils;
import app.ui.ListStyler;
import app.ui.Logger;
import app.marks.ui.MarksLoader;
import ui.TaskTracker;
import app.ui.UrlUtils;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.ContactsMainMenuActivity;
import ru.talvovan.app_288000036641.DialogActivity;
import ru.talvovan.app_288000036641.MarkEditActivity;
import ru.talvovan.app_288000036641.OtherUserActivity;
import ru.talvovan.app_288000036641.R;
import ru.talvovan.app_288000036641.utils.BaseFragment.DialogResultListener;

public class GlobalSearchFragment extends BaseFragment
		implements View.OnClickListener
{
	/**
	 * Page size sent as the limit parameter on every server search; SimpleSearchTask also compares
	 * the total hit count against it to decide whether to add a load-more row.
	 */
	private static final int SEARCH_LIMIT = 30;

	/**
	 * Result carrier posted from the tasks to the fragment. error holds a non-empty text when the
	 * request or parse failed. requestKey is set only by SearchTask (load-more pages) and
	 * searchKey only by SimpleSearchTask (first pages); handleMessage uses whichever is set to
	 * drop results that no longer belong to the current search.
	 */
	public static class SearchMessage
	{
		public String error = null;
		public ArrayList<SearchItem> items = new ArrayList<>();
		public int searchType = -1;
		public String requestKey = null;
		public String searchKey = null;
		public SearchMessage(String error, ArrayList<SearchItem> items, int searchType)
		{
			this.error = error;
			this.items = items;
			this.searchType = searchType;
		}
	}

	/**
	 * Fetches a further page of server results for a load-more row. It rebuilds the URL from
	 * query, offset and extra parameters, and tags its result with the request id made by
	 * nextRequestId, so handleMessage appends the page only while that id is still pending.
	 */
	public static class SearchTask extends BaseTask
	{
		private String resultError = "";
		private String title = "";
		private String logTag = "";
		private String query = "";
		private ArrayList<SearchItem> items = new ArrayList<>();
		private int searchType = -1;
		private String sessionKey = null;
		private int offset = 0;
		private String addParams = null;
		private String requestKey = null;
		public SearchTask(String title, String logTag, GlobalSearchFragment f, String query, String addParams,
						   int offset, String requestKey)
		{
			this.title = title;
			this.logTag = logTag;
			// The search type is copied from the fragment at construction, so the message carries
			// the mode that was active when the page was requested; handleMessage ignores messages
			// whose type no longer matches.
			this.searchType = (f != null) ? f.searchType : -1;
			this.query = query;
			// The fragment instance id groups this request in TaskTracker; beginTask and endTask
			// below are paired through the finally block.
			this.sessionKey = f.getInstanceId();
			this.addParams = addParams;
			this.offset = offset;
			this.requestKey = requestKey;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			TaskTracker.beginTask(sessionKey);
			String urlStr = "";
			try
			{
				urlStr = UrlUtils.getBaseUrl();
				urlStr = ServerUrls.resolve(urlStr);
				// The parameters already start with an ampersand, so they are appended straight
				// after the resolved base URL. The offset selects the page, e.g. offset 30 with
				// limit 30 asks for hits 31 to 60.
				urlStr += GlobalSearchFragment.buildSearchUrlParams(query, searchType, offset, addParams);
				URL url = new URL(urlStr);
				HttpURLConnection c = (HttpURLConnection)url.openConnection();
				UserAgentHelper.applyUserAgent(c);
				c.setRequestMethod("GET");
				c.setRequestProperty("charset", "utf-8");
				c.setUseCaches(false);
				// getResponseCode performs the request; a network failure here or while reading
				// surfaces as IOException and is turned into a user-facing error text below.
				int responseCode = c.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK)
				{
					String result = StringUtils.readStream(c.getInputStream()); //we receive stream from server and read it
					// parseResponse fills items and returns an empty string on success, so a
					// non-empty value here means the server answered 200 but the body held an
					// error field, no data, or unparsable JSON.
					resultError = parseResponse(result);
					if(resultError!=null && resultError.length()>0) Logger.warn("GSEARCH", String.format("error url=%s result=%s", urlStr, result));
				}
				else
				{
					resultError = String.format("Неправильный код ответа = %d", responseCode);
					Logger.warn("GSEARCH", String.format("responseCode error=%s url=%s search_info=%s", resultError, urlStr, logTag));
					// Only the non-200 branch closes the connection explicitly, through
					// Logger.closeConnection.
					Logger.closeConnection(c);
				}
			}
			catch(IOException e)
			{
				Logger.logException(e);
				Logger.error("GSEARCH", String.format("exception sending %s post url=%s", logTag, urlStr), e);
				// The error text gets a suffix from CurrentUser.detailText; handleMessage later
				// shows this same text to the user as a toast.
				resultError = String.format("Ошибка отправки%s", CurrentUser.detailText(" - не удалось сделать запрос на сервер"));
			}
			finally
			{
				TaskTracker.endTask(sessionKey);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// items may be empty here after an error, because parseResponse clears it first; the
			// fragment checks error before it reads items.
			SearchMessage msg = new SearchMessage(resultError, items, searchType);
			msg.requestKey = requestKey;
			// Code 173 is the message code that handleMessage switches on to receive search
			// results.
			ActionDispatcher.dispatch(173, 0, 0, msg);
		}

		/**
		 * Turns a JSON body into SearchItem rows and returns an error text, which is empty on
		 * success. A non-empty "error" field wins. A missing "data" array or a "numfound" of 0
		 * yields the fixed no-data text, and any exception yields the fixed bad-format text. Each
		 * object in "data" gives a name, subname, avatar and an id/type pair, and a trailing
		 * load-more row is added when hits remain beyond this page.
		 */
		public String parseResponse(String result)
		{
			String rv = "";
			try
			{
				// Cleared first so that a reused task never mixes rows from an earlier parse.
				items.clear();
				JSONObject jso = new JSONObject(result);
				String error = JsonUtils.getString(jso, "error", "");
				if(error.length() > 0) rv = error;
				else
				{
					JSONArray ja = JsonUtils.getArray(jso, "data", null);
					int numFound = JsonUtils.getInt(jso, "numfound", 0);
					if(ja!=null && numFound>0)
					{
						String name, subname, avatar;
						int type, id;
						String sid, snumFound;
						int numNotViewed;
						for(int i = 0; i < ja.length(); i++)
						{
							Object j = ja.get(i);
							if(j instanceof JSONObject)
							{
								JSONObject jo = (JSONObject)j;
								name = JsonUtils.getString(jo, "name", "");
								subname = JsonUtils.getString(jo, "subname", "");
								avatar = JsonUtils.getString(jo, "avatar", "");
								sid = JsonUtils.getString(jo, "id", "");
								snumFound = JsonUtils.getString(jo, "numFound", "");
								String forumID = JsonUtils.getString(jo, "forum", "");
								// A non-empty "forum" field takes precedence: its numeric value
								// becomes the id, the type is fixed at 9, and the "id" field is
								// ignored. Otherwise Element.parseKey splits the "id" string into
								// a type (first) and an id (second).
								if(forumID.length() > 0)
								{
									id = StringUtils.parseInt(forumID, -1);
									type = 9;
								}
								else
								{
									Logger.MessageKey mk = Element.parseKey(sid);
									id = mk.second;
									type = mk.first;
								}
								// The per-entry "numFound" string becomes the count passed to
								// SearchItem; a missing or non-numeric value gives -1.
								numNotViewed = StringUtils.parseInt(snumFound, -1);
								// Entries whose id or type came out negative, for example from an
								// unparsable forum number, are skipped and do not count toward the
								// next offset.
								if(id>=0 && type>=0)
								{
									SearchItem si = new SearchItem(false, false, name, subname, avatar, id, type,
											searchType, numNotViewed, query);
									items.add(si);
								}
							}
						}
						// Remaining hits are judged against the absolute position reached. With
						// numfound 75, offset 30 and 30 accepted rows, 75 > 60, so a load-more row
						// with offset 60 is added; with numfound 55, no row is added.
						if(numFound>offset+items.size())
						{
							// The load-more row has id and type -1 and is recognised only by
							// isLoadMore. It carries the offset, query and addParams so the click
							// handler can request the following page.
							SearchItem siMore = new SearchItem(false, false, "", "", "",
									-1, -1, searchType, 0/*numNotViewed*/, query);
							siMore.isLoadMore = true;
							siMore.offset = offset+items.size();
							siMore.addParams = addParams;
							items.add(siMore);
						}
					}
					else rv = "Нет данных";
				}
			}
			catch(Exception e)
			{
				Logger.logException(e);
				Logger.error("GSEARCH", String.format("error parseResponse()=%s", result), e);
				rv = "Неправильный формат ответа";
			}
			return rv;
		}

		@Override
		protected void onPreExecute()
		{
			resultError = "";
		}
	}

	/**
	 * Performs the first-page server search for startSearch. Unlike SearchTask, it receives a
	 * ready-built URL and tags its message with searchKey, the key of the search that started it.
	 * handleMessage uses that key to discard answers from searches that were replaced before they
	 * returned.
	 */
	public static class SimpleSearchTask extends BaseTask
	{
		private String resultError = "";
		private String title = "";
		private String logTag = "";
		private String query = "";
		private ArrayList<SearchItem> items = new ArrayList<>();
		private int searchType = -1;
		private String url;
		/**
		 * Set by startSearch after construction and before execute; if left null, handleMessage
		 * accepts the result whatever the current key is.
		 */
		private String searchKey = null;
		private String sessionKey = null;
		private String addParams = null;
		public SimpleSearchTask(String url, String title, String logTag, GlobalSearchFragment f, String query,
								String addParams)
		{
			this.url = url;
			this.title = title;
			this.logTag = logTag;
			this.searchType = (f != null) ? f.searchType : -1;
			this.query = query;
			this.sessionKey = f.getInstanceId();
			this.addParams = addParams;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Paired with endRequest in the finally block and keyed by the fragment instance id.
			TaskTracker.beginRequest(sessionKey);
			try
			{
				String urlStr = url;
				// This local URL shadows the url field; the error log in the catch block therefore
				// prints the field string, not this object.
				URL url = new URL(urlStr);
				HttpURLConnection c = (HttpURLConnection)url.openConnection();
				UserAgentHelper.applyUserAgent(c);
				c.setRequestMethod("GET");
				c.setRequestProperty("charset", "utf-8");
				c.setUseCaches(false);
				int responseCode = c.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK)
				{
					String result = StringUtils.readStream(c.getInputStream()); //we receive stream from server and read it
					resultError = parseResponse(result);
					if(resultError!=null && resultError.length()>0) Logger.warn("GSEARCH", String.format("error url=%s result=%s", urlStr, result));
				}
				else
				{
					resultError = String.format("Неправильный код ответа = %d", responseCode);
					Logger.warn("GSEARCH", String.format("responseCode error=%s url=%s search_info=%s", resultError, urlStr, logTag));
					Logger.closeConnection(c);
				}
			}
			catch(IOException e)
			{
				Logger.logException(e);
				Logger.error("GSEARCH", String.format("exception sending %s post url=%s", logTag, url), e);
				resultError = String.format("Ошибка отправки%s", CurrentUser.detailText(" - не удалось сделать запрос на сервер"));
			}
			finally
			{
				TaskTracker.endRequest(sessionKey);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			SearchMessage msg = new SearchMessage(resultError, items, searchType);
			msg.searchKey = searchKey;
			ActionDispatcher.dispatch(173, 0, 0, msg);
		}

		/**
		 * Follows the same parsing rules as SearchTask.parseResponse except for the load-more
		 * decision. This method always parses a first page, so it compares the total against the
		 * page size rather than against an offset.
		 */
		public String parseResponse(String result)
		{
			String rv = "";
			try
			{
				items.clear();
				JSONObject jso = new JSONObject(result);
				String error = JsonUtils.getString(jso, "error", "");
				if(error.length() > 0) rv = error;
				else
				{
					JSONArray ja = JsonUtils.getArray(jso, "data", null);
					int numFound = JsonUtils.getInt(jso, "numfound", 0);
					if(ja!=null && numFound>0)
					{
						String name, subname, avatar;
						int type, id;
						String sid, snumFound;
						int numNotViewed;
						for(int i = 0; i < ja.length(); i++)
						{
							Object j = ja.get(i);
							if(j instanceof JSONObject)
							{
								JSONObject jo = (JSONObject)j;
								name = JsonUtils.getString(jo, "name", "");
								subname = JsonUtils.getString(jo, "subname", "");
								avatar = JsonUtils.getString(jo, "avatar", "");
								sid = JsonUtils.getString(jo, "id", "");
								snumFound = JsonUtils.getString(jo, "numFound", "");
								String forumID = JsonUtils.getString(jo, "forum", "");
								if(forumID.length() > 0)
								{
									id = StringUtils.parseInt(forumID, -1);
									type = 9;
								}
								else
								{
									Logger.MessageKey mk = Element.parseKey(sid);
									id = mk.second;
									type = mk.first;
								}
								numNotViewed = StringUtils.parseInt(snumFound, -1);
								if(id>=0 && type>=0)
								{
									SearchItem si = new SearchItem(false, false, name, subname, avatar,
											id, type, searchType, numNotViewed, query);
									items.add(si);
								}
							}
						}
						// Example: numfound 45 with 30 accepted rows adds a load-more row at
						// offset 30; numfound of 30 or less adds none, even when some entries were
						// skipped.
						if(numFound>SEARCH_LIMIT)
						{
							SearchItem siMore = new SearchItem(false, false, "", "", "",
									-1, -1, searchType, 0/*numNotViewed*/, query);
							siMore.isLoadMore = true;
							siMore.offset = items.size();
							siMore.addParams = addParams;
							items.add(siMore);
						}
					}
					else rv = "Нет данных";
				}
			}
			catch(Exception e)
			{
				Logger.logException(e);
				Logger.error("GSEARCH", String.format("error parseResponse()=%s", result), e);
				rv = "Неправильный формат ответа";
			}
			return rv;
		}

		@Override protected void onPreExecute()
		{
			resultError = "";
		}
	}

	/**
	 * Reads the current field text, or passes null when setupViews has not created the field yet;
	 * startSearch treats null like an empty query and shows history.
	 */
	private void submitSearch()
	{
		startSearch(searchField != null ? searchField.getText().toString() : null);
	}

	/**
	 * Creates a unique id for one load-more request and records it as pending. The base joins the
	 * fragment's toString with the current milliseconds. While that id is already pending the base
	 * is appended again, e.g. "F_100" becomes "F_100F_100", until the id is unused. startSearch
	 * clears the set, which makes handleMessage drop any page still in flight.
	 */
	private String nextRequestId()
	{
		String base = String.format("%s_%d", this.toString(), System.currentTimeMillis());
		String id = base;
		while(usedRequestIds.contains(id)) id = String.format("%s%s", id, base);
		usedRequestIds.add(id);
		return id;
	}


	/**
	 * Builds server parameters for one page, always adding the root group filter when a root group
	 * exists.
	 */
	public static String buildSearchUrlParams(String word, int searchType, int offset, String addParams)
	{
		return buildSearchUrlParamsWithRoot(word, searchType, offset, addParams, true);
	}

	/**
	 * Returns the query string appended to the base search URL. It returns an empty string when
	 * the word is null, empty or cannot be URL-encoded, and callers read an empty result as no
	 * search. Type 3 searches locally, so its raw word is returned unchanged for the marks loader.
	 * Example: word "red car", type 0, offset 0 and addParams "&types=user" give
	 * "&word=red+car&mode=subjects&limit=30&offset=0&types=user", then "&root_group=..." when a
	 * root group exists.
	 */
	public static String buildSearchUrlParamsWithRoot(String word, int searchType, int offset, String addParams, boolean includeRootGroup)
	{
		String urlParams;
		if(word==null || word.length()==0) return "";
		else if(searchType==3) return word;
		else
		{
			try
			{
				urlParams = String.format("&word=%s", URLEncoder.encode(word, "utf-8"));
			}
			catch(Exception e)
			{
				Logger.logException(e);
				Logger.warn("GSEARCH", String.format("getSearchParams error %s", e.getMessage()));
				return "";
			}
			// Types 0, 1 and 2 each select a mode parameter; any other type adds no mode but still
			// gets limit and offset.
			switch(searchType)
			{
				case 0:
					urlParams = String.format("%s&mode=subjects", urlParams);
					break;
				case 2:
					urlParams = String.format("%s&mode=walls", urlParams);
					break;
				case 1:
					String inorg = "";
					// Only for employee or guest accounts is the root element's id sent as
					// inner_orgid, and only when that id is positive.
					if(AccountUtils.isEmployee() || AccountUtils.isGuest())
					{
						Element c = ElementKinds.getRootElement();
						if(c!=null)
						{
							int orgId = c.getId();
							if(orgId>0) inorg = String.format("&inner_orgid=%d", orgId);
						}
					}
					urlParams = String.format("%s&mode=messages%s", urlParams, inorg);
					break;
			}
			urlParams = String.format("%s&limit=%d&offset=%d", urlParams, SEARCH_LIMIT, offset);
			if(addParams!=null && addParams.length()>0)
				urlParams = String.format("%s%s", urlParams, addParams);
			if(includeRootGroup)
			{
				Element rg = AccountUtils.getRootGroup();
				if(rg != null) urlParams = String.format("%s&root_group=%s", urlParams, rg.getId());
			}
			return urlParams;
		}
	}

	/**
	 * Runs a search restored from saved state or arguments once the field exists. The runnable
	 * clears searchText before searching, so later onStart calls do not repeat the search; posting
	 * queues the work on the field's UI thread.
	 */
	private void submitPendingSearch()
	{
		if(searchText!=null && searchField!=null)
			searchField.post(new Runnable()
			{
				@Override
				public void run()
				{
					searchText = null;
					submitSearch();
				}
			});
	}

	/**
	 * Packs the mode, initial text, checkbox state and default element key into arguments under
	 * the same keys that setupViews, saveState and onRestoreState use.
	 */
	public static GlobalSearchFragment newInstance(int searchType, String searchText, String checkboxString, String defaultElement)
	{
		Bundle args = new Bundle();
		args.putInt("search_fragment_type", searchType);
		args.putString("search_fragment_search_string", searchText);
		args.putString("search_fragment_checkbox_string", checkboxString);
		args.putString("SEARCH_FRAGMENT_DEFAULT_ELEMENT", defaultElement);
		GlobalSearchFragment fragment = new GlobalSearchFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private ViewGroup rootContainer = null;
	private ListView lastQueriesList = null, currentSearchList = null;
	private LinearLayout nothingFoundLayout = null;
	private TextView nothingFoundCaption = null;
	private ImageView clearButton = null;
	private EditText searchField = null;
	/**
	 * Backs currentAdapter, which setupViews attaches to lastQueriesList; only the history path of
	 * updateLists fills it.
	 */
	private ArrayList<SearchItem> currentItems = new ArrayList<>();
	/**
	 * Backs lastQueriesAdapter, which setupViews attaches to currentSearchList in modes other than
	 * 3; it holds server results, possibly ending with a load-more row.
	 */
	private ArrayList<SearchItem> lastQueries = new ArrayList<>();
	private SearchItemAdapter currentAdapter = null, lastQueriesAdapter = null;
	private HorizontalScrollView checkBoxScroll = null;
	private CheckBox firstCheckBox = null, secondCheckBox = null, thirdCheckBox = null;
	/**
	 * Marks shown in mode 3 through marksAdapter; code that replaces or trims the list first
	 * synchronizes on it.
	 */
	private ArrayList<SearchMark> marks = new ArrayList<>();
	private MarkListAdapter marksAdapter = null;
	/**
	 * Id returned by the latest marksLoader.load(); handleMessage ignores loader results whose
	 * arg1 differs, and -1 means no result is expected.
	 */
	private int marksRequestId = -1;
	private int lastRequestId = -1;
	private MarksLoader marksLoader = null;
	/**
	 * Shared by both SearchItemAdapters. setResults and appendLastQueries clear them, and message
	 * 86 evicts one entry by tag to force a redraw.
	 */
	private HashMap<String, Drawable> drawableCache = new HashMap<>();
	private HashMap<Element, String> keyByElement= new HashMap<>();
	public int searchType = -1;
	private String searchText = null;
	private Element defaultElement = null;
	/**
	 * Serialized checkbox flags in the "1;0;1;" form that getCheckboxString produces.
	 */
	private String checkboxState = "";

	/**
	 * Set at the end of setupViews so that a second call for the same layout does nothing;
	 * onCreateView resets it before inflating a new layout.
	 */
	private boolean viewCreated = false;
	/**
	 * Ids of load-more requests still pending; a non-empty set also blocks another load-more click
	 * until the current page arrives.
	 */
	private HashSet<String> usedRequestIds = new HashSet<>();
	/**
	 * Key of the latest first-page search, built from toString plus an increasing counter; results
	 * tagged with any other key are dropped.
	 */
	private String currentSearchKey = null;
	private int searchCounter = 0;

	@Override
	public void onPause()
	{
		super.onPause();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Like onStart, it calls dispatchResult and notifyDismissed. It then shows the keyboard
		// for the field after 300 ms, but schedules this only when both the field and the activity
		// exist.
		dispatchResult(getTag());
		notifyDismissed();
		if(searchField != null && getMainActivity() != null)
			searchField.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					BaseActivity.showKeyboard(getMainActivity(), searchField, true);
				}
			}, 300);
	}

	/**
	 * Adds a further page after the current server results. A trailing load-more row is removed
	 * first, so the new page, which may end with its own load-more row, continues the list. The
	 * combined copy is then posted to updateLists, which replaces lastQueries on the UI thread.
	 * The drawable caches are cleared, so visible avatars are fetched again.
	 */
	public void appendLastQueries(ArrayList<SearchItem> items)
	{
		drawableCache.clear();
		keyByElement.clear();
		int count = lastQueries.size();
		if(count > 0)
		{
			SearchItem si = lastQueries.get(count-1);
			if(si!=null && si.isLoadMore)
				lastQueries.remove(count-1);
		}
		ArrayList<SearchItem> list = new ArrayList<>();
		list.addAll(lastQueries);
		if(items != null) list.addAll(items);
		updateLists(true, true, false, list, marks);
	}

	/**
	 * Joins a type name onto a comma list, treating a null list as empty and ignoring a null or
	 * empty type: ("user", "group") gives "user,group" and ("", "group") gives "group".
	 */
	public String joinTypes(String list, String type)
	{
		list = StringUtils.orDefault(list, "");
		if(type!=null && type.length()>0)
		{
			if(list.length() > 0) list = String.format("%s,%s", list, type);
			else list = type;
		}
		return list;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		dispatchResult(getTag());
		notifyDismissed();
		// Restored text is searched here, after the view exists, rather than during restore.
		submitPendingSearch();
	}

	/**
	 * In mode 0, returns the three checkbox states as "1" or "0", each followed by a semicolon,
	 * e.g. "1;0;1;". In other modes it returns the argument unchanged. setupViews parses this same
	 * format.
	 */
	public String getCheckboxString(String cbString)
	{
		if(searchType==0)
		{
			boolean checked1 = (firstCheckBox!=null && firstCheckBox.isChecked());
			boolean checked2 = (secondCheckBox!=null && secondCheckBox.isChecked());
			boolean checked3 = (thirdCheckBox!=null && thirdCheckBox.isChecked());
			cbString = String.format("%s;%s;%s;", checked1 ? "1" : "0", checked2 ? "1" : "0", checked3 ? "1" : "0");
		}
		return cbString;
	}

	/**
	 * Returns the field text, or an empty string when the field is missing or reading it throws.
	 */
	public String getSearchText()
	{
		String rv = "";
		try
		{
			rv = searchField.getEditableText().toString();
		}
		catch(Exception e)
		{

		}
		return rv;
	}

	/**
	 * Builds the history rows for the current mode from SearchHistory under the mode's tag: one
	 * header row followed by one row per saved query, or an empty list when nothing is saved.
	 * Every row is flagged as history, so a click reruns its query and openItem ignores it.
	 */
	public ArrayList<SearchItem> buildHistoryItems()
	{
		ArrayList<SearchItem> items = new ArrayList<>();
		ArrayList<String> list = new ArrayList<>();
		String tag = GlobalSearchController.tagForType(searchType);
		SearchHistory.load(tag, list, 0);
		if(list.size() > 0)
		{
			items.add(new SearchItem(true, true, "История поисковых запросов:", "", "",
					-1, -1, searchType, -1, null));
			for(int i = 0; i < list.size(); i++)
				items.add(new SearchItem(true, false, list.get(i), "", "",
						-1, -1, searchType, -1, null));
		}
		return items;
	}

	/**
	 * Stores the mode, field text, checkbox state and default element under the argument keys, so
	 * restore and setupViews read them the same way. Any failure is swallowed and can leave the
	 * bundle partly filled.
	 */
	@Override public void saveState(Bundle outState)
	{
		if(outState == null) return;
		try
		{
			BundleUtils.putInt(outState, "search_fragment_type", searchType);
			BundleUtils.putString(outState, "search_fragment_search_string", getSearchText());
			String checkState = getCheckboxString("");
			BundleUtils.putString(outState, "search_fragment_checkbox_string", checkState);
			if(defaultElement != null)
				BundleUtils.putString(outState, "SEARCH_FRAGMENT_DEFAULT_ELEMENT",
						String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId()));
		}
		catch(Exception e)
		{

		}
	}

	/**
	 * Applies only the keys that are present. An empty saved search text becomes null, so no
	 * pending search runs. A default element key that fails Element.isValidKey clears
	 * defaultElement.
	 */
	@Override protected void onRestoreState(Bundle savedInstanceState)
	{
		super.onRestoreState(savedInstanceState);
		if(savedInstanceState == null) return;
		BundleUtils.BundleValue value = BundleUtils.find(savedInstanceState, "search_fragment_type", searchType);
		if(value != null && value.found) searchType = value.intValue;
		value = BundleUtils.find(savedInstanceState, "search_fragment_search_string", searchText);
		if(value != null && value.found)
		{
			String searchText = value.stringValue;
			if(searchText.length() > 0) this.searchText = searchText; else this.searchText = null;
		}
		value = BundleUtils.find(savedInstanceState, "search_fragment_checkbox_string", checkboxState);
		if(value != null && value.found) checkboxState = value.stringValue;
		value = BundleUtils.find(savedInstanceState, "SEARCH_FRAGMENT_DEFAULT_ELEMENT",
				defaultElement != null ? Element.toRef(defaultElement) : "");
		if(value != null && value.found)
		{
			Logger.MessageKey ek = Element.parseKey(value.stringValue);
			if(Element.isValidKey(ek)) defaultElement = ElementFactory.getElement(ek.second, ek.first);
			else defaultElement = null;
		}
	}

	/**
	 * Builds the types filter for mode 0 from the checked boxes, e.g. first and third checked give
	 * "&types=user,group". The second box adds "fired" for employees and "company" for others.
	 * Other modes, or no checked boxes, give an empty string, which adds no filter.
	 */
	public String buildTypesParam()
	{
		String types = "";
		if(searchType == 0)
		{
			if(firstCheckBox != null && firstCheckBox.isChecked())
				types = joinTypes(types, "user");

			if(secondCheckBox != null && secondCheckBox.isChecked())
			{
				types = joinTypes(types, AccountUtils.isEmployee()
						? "fired" : "company");
			}

			if(thirdCheckBox != null && thirdCheckBox.isChecked())
			{
				types = joinTypes(types, "group");
			}
			if(types.length() > 0)
				types = String.format("&types=%s", types);
		}
		return types;
	}

	/**
	 * Binds views and state once per layout. Values read through resolveArguments reset the mode,
	 * initial text, checkbox state and default element before anything else reads them. Checkboxes
	 * exist only in mode 0, so later code checks them for null. Mode 3 attaches the marks adapter
	 * to the results list and other modes attach the server results adapter; the history adapter
	 * always sits on lastQueriesList. The method ends by showing history and focusing the field.
	 */
	public void setupViews(View v, Bundle savedInstanceState)
	{
		if(viewCreated) return;
		if(v==null) return;
		lastQueriesList = v.findViewById(R.id.fragmentGlobalSearchLastQueriesListView);
		currentSearchList = v.findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
		checkBoxScroll = v.findViewById(R.id.fragmentGlobalSearchCBScroll);
		checkBoxScroll.setScrollbarFadingEnabled(false);
		checkBoxScroll.setHorizontalScrollBarEnabled(true);
		String searchString = "";
		checkboxState = "";
		searchText = null;
		defaultElement = null;
		Bundle args = resolveArguments(savedInstanceState);
		if(args!=null)
		{
			searchType = BundleUtils.getInt(args, "search_fragment_type", -1);
			searchString = BundleUtils.getString(args, "search_fragment_search_string", "");
			checkboxState = BundleUtils.getString(args, "search_fragment_checkbox_string", "");
			String sDefaultElement = BundleUtils.getString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", "");
			Logger.MessageKey ek = Element.parseKey(sDefaultElement);
			if(Element.isValidKey(ek)) defaultElement = ElementFactory.getElement(ek.second, ek.first);
		}
		// A non-empty initial text becomes the pending search that submitPendingSearch runs in
		// onStart.
		if(searchString.length() > 0) searchText = searchString;
		final boolean isMain = (searchType == 0);
		if(isMain)
		{
			firstCheckBox = v.findViewById(R.id.fragmentGlobalSearchFirstCheckBox);
			secondCheckBox = v.findViewById(R.id.fragmentGlobalSearchSecondCheckBox);
			thirdCheckBox = v.findViewById(R.id.fragmentGlobalSearchThirdCheckBox);

			firstCheckBox.setText(AccountUtils.isEmployee() ? "Сотрудники" : "Пользователи");
			secondCheckBox.setText(AccountUtils.isEmployee() ? "Бывшие" : "Организации");
			thirdCheckBox.setText(AccountUtils.isEmployee() ? "Группы" : "Сообщества");

			firstCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
			secondCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
			thirdCheckBox.setTextColor(Color.parseColor("#FFFFFF"));

			ViewUtils.applyFont(firstCheckBox, getMainActivity());
			ViewUtils.applyCheckBoxStyle(firstCheckBox);
			ViewUtils.applyFont(secondCheckBox, getMainActivity());
			ViewUtils.applyCheckBoxStyle(secondCheckBox);
			ViewUtils.applyFont(thirdCheckBox, getMainActivity());
			ViewUtils.applyCheckBoxStyle(thirdCheckBox);
			// Defaults when no state was passed: employees start with the first and third boxes
			// checked, and others with none. A saved "a;b;c;" string overrides all three, and a
			// token equal to 1 means checked.
			boolean checked1 = AccountUtils.isEmployee();
			boolean checked2 = false;
			boolean checked3 = AccountUtils.isEmployee();
			if(checkboxState.length() > 0)
			{
				StringUtils.LineReader lr = new StringUtils.LineReader(checkboxState);
				checked1 = (lr.nextToken(";", 0) == 1);
				checked2 = (lr.nextToken(";", 0) == 1);
				checked3 = (lr.nextToken(";", 0) == 1);
			}
			firstCheckBox.setChecked(checked1);
			secondCheckBox.setChecked(checked2);
			thirdCheckBox.setChecked(checked3);
		}
		checkBoxScroll.setVisibility(isMain ? View.VISIBLE : View.GONE);
		lastQueriesList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		lastQueriesList.setDivider(null);
		lastQueriesList.setScrollbarFadingEnabled(false);
		lastQueriesList.setBackgroundColor(Color.parseColor("#F3F4F7"));
		ListStyler.apply(lastQueriesList, getMainActivity(), true);
		currentSearchList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		currentSearchList.setDivider(null);
		currentSearchList.setScrollbarFadingEnabled(false);
		currentSearchList.setBackgroundColor(Color.parseColor("#F3F4F7"));
		ListStyler.apply(currentSearchList, getMainActivity(), true);
		LinearLayout btnSearch = v.findViewById(R.id.fragmentGlobalSearchBtnSearch);
		ImageView imgSearch = v.findViewById(R.id.fragmentGlobalSearchImgSearch);
		btnSearch.setOnClickListener(this);
		imgSearch.setOnClickListener(this);
		clearButton = v.findViewById(R.id.fragmentGlobalSearchTextClearImage);
		if(clearButton!=null)
		{
			clearButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					if(searchField != null) searchField.setText("");
				}
			});
			// The clear button is shown only while the field has text; the TextWatcher below keeps
			// it in step.
			clearButton.setVisibility(!StringUtils.isEmpty(searchString) ? View.VISIBLE : View.GONE);
		}
		searchField = v.findViewById(R.id.fragmentGlobalSearchSearchText);
		BackgroundUtils.setBackground(searchField, null);
		ViewUtils.applyBaseStyle(searchField);
		searchField.setText(searchString);
		searchField.setSelection(searchString.length());
		searchField.setSingleLine(true);
		searchField.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchField.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						BaseActivity.showKeyboard(getMainActivity(), searchField, true);
					}
				}, 100);
			}
		});
		searchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// Emptying the field returns to history at once. Typing does not search; only the
				// buttons or a history row start a search.
				boolean match = !StringUtils.isEmpty(editable != null ? editable.toString() : null);
				if(!match)
				{
					showHistory();
				}
				if(clearButton!=null) clearButton.setVisibility(match ? View.VISIBLE : View.GONE);
			}
		});

		nothingFoundLayout = v.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundLayout);
		nothingFoundCaption = v.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundCaption);
		ViewUtils.applyBaseStyle(nothingFoundCaption);
		setNothingFoundVisible(false);

		// Passes the row's tagged SearchItem to openItem, which ignores history rows and opens any
		// other row.
		View.OnClickListener itemClickHistory = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(v!=null)
				{
					SearchItem si = (SearchItem)v.getTag();
					openItem(si);
				}
			}
		};

		// Handles taps on any SearchItem row. A load-more row starts a SearchTask for its stored
		// offset, query and parameters, but only when no other load-more is pending. A history row
		// other than the header copies its query into the field and searches it. A result row
		// opens according to the mode: mode 0 through openItem, mode 1 as a message search with
		// that user, and mode 2 as a forum view started with the query.
		View.OnClickListener itemClick = new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				if(v!=null)
				{
					SearchItem si = (SearchItem)v.getTag();
					if(si!=null)
					{
						if(si.isLoadMore)
						{
							// A pending request id means a page is already loading; ignoring the
							// tap stops two pages from being appended for the same offset.
							if(usedRequestIds.size() > 0) return;
							int lastOffset = si.offset;
							String lastQuery = si.query;
							int lastSearchType = si.searchType;
							String lastAddParams = si.addParams;
							SearchTask st = new SearchTask("Поиск",
									String.format("offset=%d,word=%s,searchType=%d,addParams=%s", lastOffset, lastQuery, lastSearchType, lastAddParams),
									GlobalSearchFragment.this, lastQuery,lastAddParams, lastOffset, nextRequestId());
							st.execute();
						}
						else if(si.isHistory)
						{
							if(si.isHeader) return;
							String historyQuery = si.text;
							if(searchField != null)
							{
								searchField.setText(historyQuery);
								if(historyQuery != null)
									searchField.setSelection(historyQuery.length());
							}
							startSearch(historyQuery);
						}
						else
						{
							if(searchType == 0)
							{
								openItem(si);
							}
							else if(searchType == 1)
							{
								Intent otherUserIntent = new Intent(getActivity(), OtherUserActivity.class);
								BundleUtils.putString(otherUserIntent, "bundle_param_element",
										Element.buildKey(2, si.id));
								BundleUtils.putString(otherUserIntent, "user_activity",
										StringUtils.getString(GlobalSearchFragment.this, R.string.action_messages_with_user));
								BundleUtils.putString(otherUserIntent, "messages_start_search_string", si.query);
								BundleUtils.putBoolean(otherUserIntent, "from_default", true);
								BaseActivity.startActivityLogged(getActivity(), otherUserIntent,
										String.format("gsf:glob_search user_msgs u=%s w=%s", si.id, StringUtils.orDefault(si.query, "(null)")));
							}
							else if(searchType == 2)
							{
								int type = si.type;
								int id = si.id;
								Intent f = BaseActivity.createForumIntent(getActivity(), id, type, true, si.query);
								if(f != null) BaseActivity.startActivityLogged(getActivity(), f, String.format("gsf:glob_search forum %d:%d t=%s",
										id, type, StringUtils.orDefault(si.query, "(null)")));
							}
						}
					}
				}
			}
		};

		// The history adapter goes on lastQueriesList; later searches switch visibility between
		// this list and currentSearchList rather than swapping adapters.
		currentAdapter = new SearchItemAdapter(getMainActivity(), currentItems, itemClick, null, drawableCache, keyByElement);
		lastQueriesList.setAdapter(currentAdapter);
		if(searchType == 3)
		{
			// Opens a context menu from a mark row's menu button, offering rename, go-to-folder
			// when the mark has an element, and delete. Protected or hidden marks get no menu.
			// Delete asks for confirmation and, on result code 2, removes the mark from storage
			// and from the shown list.
			final View.OnClickListener marksClick = new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					if(v != null)
					{
						final SearchMark mark = (SearchMark)v.getTag();
						if(mark != null && !mark.isProtected && !mark.isHidden)
						{
							Element selectedElement = mark.element;
							ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<>();
							ContextMenu.ContextMenuItem miEdit = new ContextMenu.ContextMenuItem(
									"@drawable;vmg_empty", StringUtils.getString(R.string.action_mark_change_name), new View.OnClickListener()
								{
									@Override public void onClick(View v)
									{
										if(selectedElement == null) return;
										final int oid = selectedElement.getId();
										final int etype = selectedElement.getType();
										DateFormatter.showRenameMark(getMainActivity(), mark, oid, etype, "emrc_popup:change_mark", marksAdapter);
									}
								});
							items.add(miEdit);
							if(selectedElement != null)
							{
								ContextMenu.ContextMenuItem miOpen = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_open",
										StringUtils.getString(R.string.action_mark_go_to_folder), new View.OnClickListener()
								{
									@Override public void onClick(View v)
									{
										if(selectedElement == null) return;
										DateFormatter.openMarkFolder(getMainActivity(), mark);
									}
								});
								items.add(miOpen);
							}
							ContextMenu.ContextMenuItem miRemove = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete",
									StringUtils.getString(R.string.action_mark_delete_name), new View.OnClickListener()
								{
									@Override public void onClick(View v)
									{
										ru.talvovan.app_288000036641.utils.BaseFragment info = new ru.talvovan.app_288000036641.utils.BaseFragment("Пометка", "Удалить пометку?",
												2,
												-1);
										DialogActivity.presentDialog(getMainActivity(), info, new DialogResultListener()
										{
											@Override public void onResult(ru.talvovan.app_288000036641.utils.BaseFragment dialog, int code)
											{
												if(code==2)
												{
													try
													{
														// A storage failure is logged, but the mark is still
														// removed from the list below.
														FavoriteStore.deleteMark(mark.element, mark.incrementId);
													}
													catch(Exception e)
													{
														Logger.logException(e);
														Logger.warn("GSF", "MarksSubscriber.uiRemoveMark();");
													}
													if(marks != null)
													{
														synchronized(marks)
														{
															marks.remove(mark);
															if(marksAdapter != null)
																marksAdapter.notifyDataSetChanged();
														}
													}
												}
											}
										}, false);
									}
								});
							items.add(miRemove);
							BaseActivity ma = getMainActivity();
							Point p = ma.getScreenSize();
							ContextMenu.show(items, ma, v, p.x, p.y, ma.getStatusBarHeight(), ma.getNavigationBarHeight(), false);
						}
					}
				}
			};
			// Mark adapter for mode 3. The first listener opens a folder mark as a new loader
			// query, starting from the folder's startId and carrying its search text; a plain mark
			// opens in MarkEditActivity with its fields. The second listener opens the mark's
			// target element. A long press forwards to the row's menu button, so it shows the same
			// context menu.
			marksAdapter = new MarkListAdapter(getMainActivity(), marks, marksClick,
					new MarkListAdapter.OnMarkClickListener()
					{
						@Override public void onMarkClick(SearchMark mark)
						{
							if(mark != null)
							{
								if(mark.isFolder)
								{
									// The previous loader is cancelled and the request id reset
									// before the new load, so results from the old query fail the
									// arg1 check in handleMessage.
									if(marksLoader!=null) marksLoader.cancel();
									marksRequestId=-1;
									String path = ReminderQueries.MarkQuery.build(-1, -1,
											-1, -1, true);
									String searchText = mark.searchText;
									marksLoader = new MarksLoader(searchText, path, "MRK_TEXT", getHandler(),
											30, mark.startId, new CursorMapper()
									{
										// Maps one cursor row to a SearchMark by fixed column
										// indexes. startSearch uses the same mapping, so both must
										// change together if the query's columns change.
										@Override public Object map(Cursor cursor)
										{
											if(cursor!=null)
											{
												int incrementId = cursor.getInt(0);
												int serialId = cursor.getInt(1);
												int numberId = cursor.getInt(2);
												int dir = cursor.getInt(7);
												int elementId = cursor.getInt(4);
												int elementType = cursor.getInt(5);
												int reminder = cursor.getInt(8);
												int dateModify = cursor.getInt(10);
												int masterId = cursor.getInt(11);
												int parentFolderId = cursor.getInt(12);
												String text = cursor.getString(13);
												int internalId = cursor.getInt(14);
												Element targetElement = ElementFactory.getElement(elementId, elementType);
												SearchMark mark = new SearchMark(targetElement, numberId, text, masterId, parentFolderId, dateModify, dir, reminder, internalId, -1, false, false, incrementId, serialId);
												mark.searchText = searchText;
												return mark;
											}
											return null;
										}
									});
									marksRequestId = marksLoader.load();
								}
								else
								{
									Element e = mark.element;
									int target_id = -1, target_type = -1;
									if(e != null)
									{
										target_id = e.getId();
										target_type = mark.element.getType();
									}
									// Marks without an element, or with a negative id or type, are
									// not opened.
									if(target_id >= 0 && target_type >= 0)
									{
										Intent i = new Intent(getMainActivity(), MarkEditActivity.class);
										BundleUtils.putString(i, "bundle_param_element",
												Element.buildKey(target_type, target_id));
										BundleUtils.putInt(i, "mark_ser_id", mark.serialId);
										BundleUtils.putInt(i, "mark_num_id", mark.numberId);
										BundleUtils.putInt(i, "mark_increment_id", mark.incrementId);
										BundleUtils.putInt(i, "mark_flag", mark.flag);
										BundleUtils.putInt(i, "mark_reminder", mark.reminder);
										BundleUtils.putString(i, "mark_periodic_reminder",
												StringUtils.orDefault(FavoriteStore.getReminderText(mark.serialId, mark.numberId), ""));
										BundleUtils.putInt(i, "mark_date_modify", mark.dateModify);
										BundleUtils.putString(i, "mark_text", mark.text);
										BundleUtils.putString(i, "mark_search_text", mark.searchText);
										BaseActivity.startActivityForResultLogged(GlobalSearchFragment.this, i,
												String.format("gsf:global_search:mark e=%d:%d inc=%d", target_type, target_id, mark.incrementId));
									}
								}
							}
						}
					},
					new MarkListAdapter.OnMarkClickListener()
					{
						@Override public void onMarkClick(SearchMark mark)
						{
							if(mark != null)
							{
								Element e = mark.element;
								int target_id = -1, target_type = -1;
								if(e != null)
								{
									target_id = e.getId();
									target_type = mark.element.getType();
								}
								if(target_id >= 0 && target_type >= 0)
								{
									BaseActivity.openElement(getMainActivity(), target_id, target_type);
								}
							}
						}
					}, null, new View.OnLongClickListener()
					{
						@Override public boolean onLongClick(View v)
						{
							if(v == null) return false;
							ImageView menuButton = null;
							try
							{
								menuButton = v.findViewById(R.id.oneMarkMenuBtn);
							}
							catch(Exception e)
							{
							}
							if(menuButton != null)
								marksClick.onClick(menuButton);
							return true;
						}
					}, null, this, true);
			currentSearchList.setAdapter(marksAdapter);
		}
		else
		{
			lastQueriesAdapter = new SearchItemAdapter(getMainActivity(), lastQueries, itemClick, itemClickHistory,
					drawableCache, keyByElement);
			currentSearchList.setAdapter(lastQueriesAdapter);
		}
		showHistory();
		searchField.requestFocus();
		viewCreated = true;
	}

	/**
	 * The log name is the mode's history tag behind a fixed prefix.
	 */
	@Override public String getLogName()
	{
		String rv = GlobalSearchController.tagForType(searchType);
		return String.format("GlobalSearchFragment>%s", rv);
	}

	/**
	 * Starts a fresh search for the given text. Clearing the pending load-more ids and issuing a
	 * new search key makes handleMessage drop answers to earlier searches. Empty or unencodable
	 * text shows history instead. Otherwise the query is saved to history; mode 3 then restarts
	 * the local marks loader with the raw text, and other modes send a SimpleSearchTask to the
	 * server.
	 */
	public void startSearch(String query)
	{
		usedRequestIds.clear();
		// The counter makes each key distinct even within the same millisecond, e.g. "F_1" and
		// then "F_2".
		currentSearchKey = String.format("%s_%d", this.toString(), ++searchCounter);
		String typesArg = buildTypesParam();
		// Offset 0 requests the first page. typesArg is also passed as the task's addParams, so a
		// later load-more keeps the same type filter.
		String params = buildSearchUrlParams(query, searchType, 0, typesArg);
		if(params.length() == 0)
		{
			showHistory();
		}
		else
		{
			if(query != null)
			SearchHistory.saveQuery(GlobalSearchController.tagForType(searchType),
					query);
			if(searchType==3)
			{
				// Both ids are reset and the old loader cancelled, so late results from the
				// previous query are ignored; the shown marks are cleared on the UI thread before
				// the new load.
				marksRequestId = -1;
				lastRequestId = -1;
				if(marksLoader != null)
				{
					marksLoader.cancel();
					marksLoader = null;
				}
				if(marksAdapter != null)
					BaseActivity.runOnUi(getMainActivity(), new Runnable()
					{
						@Override
						public void run()
						{
							if(marks != null)
								synchronized(marks)
								{
									marks.clear();
									if(marksAdapter != null) marksAdapter.notifyDataSetChanged();
								}
						}
					});
				// A new loader is created for each search, so its mapper carries the current
				// search text.
				if(marksLoader == null)
				{
					String path = ReminderQueries.MarkQuery.build(-1, -1,
							-1, -1, true);
					marksLoader = new MarksLoader(params, path, "MRK_TEXT", getHandler(),
							30, -1, new CursorMapper()
							{
								@Override
								public Object map(Cursor cursor)
								{
									if(cursor != null)
									{
										int incrementId = cursor.getInt(0);
										int serialId = cursor.getInt(1);
										int numberId = cursor.getInt(2);
										int dir = cursor.getInt(7);
										int elementId = cursor.getInt(4);
										int elementType = cursor.getInt(5);
										int reminder = cursor.getInt(8);
										int dateModify = cursor.getInt(10);
										int masterId = cursor.getInt(11);
										int parentFolderId = cursor.getInt(12);
										String text = cursor.getString(13);
										int internalId = cursor.getInt(14);
										Element targetElement = ElementFactory.getElement(elementId, elementType);
										SearchMark mark = new SearchMark(targetElement, numberId, text, masterId, parentFolderId, dateModify, dir, reminder, internalId, -1, false, false, incrementId, serialId);
										// In mode 3, params is the raw search word, so each mapped
										// mark records the text it was found with.
										mark.searchText = params;
										return mark;
									}
									return null;
								}
							});
				}
				else
					marksLoader.updateText(params);
				// handleMessage matches this returned id against arg1.
				marksRequestId = marksLoader.load();
			}
			else
			{
				// Resolves the base URL the same way SearchTask does and appends the parameters
				// directly.
				String urlStr = UrlUtils.getBaseUrl();
				urlStr = ServerUrls.resolve(urlStr);
				urlStr += params;
				Logger.debug("GSF", String.format("solr=%s", urlStr));
				SimpleSearchTask st = new SimpleSearchTask(urlStr, "Поиск",
						String.format("search params=%s", params), this, query, typesArg);
				st.searchKey = currentSearchKey;
				st.execute();
			}
		}
	}

	/**
	 * Shows the history list for the current mode, scrolled to the top; the marks list is passed
	 * along unchanged.
	 */
	public void showHistory()
	{
		ArrayList<SearchItem> historyItems = buildHistoryItems();
		updateLists(false, true, true, historyItems, marks);
	}

	/**
	 * Opens a result's element by id and type; history rows are ignored.
	 */
	public void openItem(SearchItem si)
	{
		if(si!=null)
		{
			int id;
			int type;
			if(si.isHistory) return;
			id = si.id;
			type = si.type;
			// Started from a contact group's menu: the user picked is put into that group.
			if(defaultElement instanceof Element.ContactGroup && type == 2)
			{
				ContactsMainMenuActivity.addToContacts(getMainActivity(), ElementFactory.getElement(id, type), defaultElement, false);
				return;
			}
			BaseActivity.openElement(getMainActivity(), id, type);
		}
	}

	/**
	 * Showing the caption hides both lists; hiding it leaves list visibility to updateLists. It
	 * does nothing until setupViews has found both caption views.
	 */
	public void setNothingFoundVisible(boolean visible)
	{
		if(nothingFoundLayout!=null && nothingFoundCaption!=null)
		{
			if(visible)
			{
				if(lastQueriesList != null)
				{
					lastQueriesList.setVisibility(View.GONE);
					lastQueriesList.requestLayout();
				}
				if(currentSearchList != null)
				{
					currentSearchList.setVisibility(View.GONE);
					currentSearchList.requestLayout();
				}
			}
			String foundCaption = "Ничего не найдено";
			nothingFoundCaption.setText(foundCaption);
			nothingFoundLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Replaces list contents and switches which list is visible. With showSearchResults false,
	 * lastQueriesList is shown and currentItems receives the history items. With true,
	 * currentSearchList is shown only when there are results, and lastQueries, or in mode 3 the
	 * marks field, receives the new data. The async path makes the swap on the UI thread and
	 * notifies the adapter; the synchronous path only replaces the lists, without notifying.
	 * Nothing happens before setupViews has found both lists.
	 */
	public void updateLists(final boolean showSearchResults,
			final boolean async, final boolean scrollToTop,
			final ArrayList<SearchItem> items, final ArrayList<SearchMark> marks)
	{
		if(lastQueriesList==null || currentSearchList==null) return;
		if(!showSearchResults)
		{
			currentSearchList.setVisibility(View.GONE);
			currentSearchList.requestLayout();
			lastQueriesList.setVisibility(View.VISIBLE);
			lastQueriesList.requestLayout();
			if(!async)
			{
				if(currentItems!=null)
					synchronized(currentItems)
					{
						currentItems.clear();
						currentItems.addAll(items);
					}

			}
			else BaseActivity.runOnUi(getMainActivity(), new Runnable()
			{
				@Override
				public void run()
				{
					if (currentItems!=null)
						synchronized(currentItems)
						{
							currentItems.clear();
							currentItems.addAll(items);
							if (currentAdapter!=null) currentAdapter.notifyDataSetChanged();
						}
					if(scrollToTop) lastQueriesList.setSelection(0);
				}
			});
		}
		else
		{
			// Computed from the passed lists before posting. With no results the visible list
			// stays as it was, and setNothingFoundVisible is what hides it.
			final boolean hasResults = (searchType == 3 ? (marks != null && marks.size() > 0) : (items != null && items.size() > 0));
			if(!async)
			{
				if(searchType == 3)
				{
					if(this.marks != null)
						synchronized(this.marks)
						{
							this.marks.clear();
							this.marks.addAll(marks);
						}
				}
				else
				{
					if(lastQueries != null)
						synchronized(lastQueries)
						{
							lastQueries.clear();
							lastQueries.addAll(items);
						}
				}
			}
			else BaseActivity.runOnUi(getMainActivity(), new Runnable()
			{
				@Override
				public void run()
				{
					if(hasResults)
					{
						lastQueriesList.setVisibility(View.GONE);
						lastQueriesList.requestLayout();
						currentSearchList.setVisibility(View.VISIBLE);
						currentSearchList.requestLayout();
					}
					if(searchType == 3)
					{
						if(GlobalSearchFragment.this.marks != null)
							synchronized(GlobalSearchFragment.this.marks)
							{
								GlobalSearchFragment.this.marks.clear();
								GlobalSearchFragment.this.marks.addAll(marks);
								if(marksAdapter != null) marksAdapter.notifyDataSetChanged();
							}
					}
					else
					{
						if(lastQueries != null)
							synchronized(lastQueries)
							{
								lastQueries.clear();
								lastQueries.addAll(items);
								if(lastQueriesAdapter != null) lastQueriesAdapter.notifyDataSetChanged();
							}
					}
					if(scrollToTop) currentSearchList.setSelection(0);
				}
			});
		}
	}

	/**
	 * Shows a first page of results. Null or empty results show the nothing-found caption. The
	 * drawable caches are cleared, and the copy is posted with scroll-to-top.
	 */
	public void setResults(ArrayList<SearchItem> results, boolean scrollToTop)
	{
		drawableCache.clear();
		keyByElement.clear();
		ArrayList<SearchItem> list = new ArrayList<>();
		if(results != null) list.addAll(results);
		setNothingFoundVisible(results != null ? (results.size() > 0 ? false : true) : true);
		updateLists(true, true, scrollToTop, list, marks);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Returns true for the messages consumed here and false for all other codes.
		switch(msg.what)
		{
			case ElementSync.MESSAGE_CHANGED:
			{
				if(marksAdapter != null) marksAdapter.notifyDataSetChanged();
				break;
			}
			case 173:
			{
				if(msg.obj!=null && (msg.obj instanceof SearchMessage))
				{
					SearchMessage msgObj = (SearchMessage)msg.obj;
					// Results for another mode are ignored and left unconsumed.
					if(msgObj.searchType==this.searchType)
					{
						if(msgObj.error!=null && msgObj.error.length()>0) Toast.makeText(getMainActivity(), msgObj.error, Toast.LENGTH_SHORT).show();
						else
						{
							// A requestKey marks a load-more page. The page is appended only if
							// removing the key from the pending set succeeds, so pages requested
							// before the last startSearch are dropped. Otherwise the message is a
							// first page, accepted when its key matches the current search or is
							// null.
							if(msgObj.requestKey != null)
							{
								if(usedRequestIds.remove(msgObj.requestKey))
									appendLastQueries(msgObj.items);
							}
							else if(msgObj.searchKey == null || msgObj.searchKey.equals(currentSearchKey))
								setResults(msgObj.items, true);
						}
						return true;
					}
				}
				break;
			}
			// Invalidates one cached drawable, identified either directly by its tag or by an
			// Element looked up in keyByElement. It then re-binds every visible row of the results
			// list by calling getView with the existing child views, so they redraw.
			case 86:
			{
				String ltag = null;
				if(msg.obj!=null)
				{
					if(msg.obj instanceof String) ltag = (String)msg.obj;
					else if(msg.obj instanceof Element)
					{
						if(keyByElement!=null)
							synchronized(keyByElement)
							{
								ltag = keyByElement.get((Element)msg.obj);
							}
					}
					if(ltag!=null)
					{
						if(drawableCache!=null && drawableCache.containsKey(ltag))
							synchronized(drawableCache)
							{
								drawableCache.remove(ltag);
							}
					}
					if(currentSearchList!=null)
					{
						final String err = "GlobalSearchFragment repaintAllVisible exception";
						try
						{
							int firstIndex = currentSearchList.getFirstVisiblePosition();
							int lastIndex = currentSearchList.getLastVisiblePosition();
							int i;
							for(i=firstIndex; i<=lastIndex; i++)
							{
								View v = currentSearchList.getChildAt(i - firstIndex);
								currentSearchList.getAdapter().getView(i, v, currentSearchList);
							}
						}
						catch(Exception e)
						{
							Logger.logException(e);
							Logger.warn("GSEARCH", err);
						}
					}
				}
				break;
			}
			case 15221:
			case 15222:
			{
				// Marks loader results are used only in mode 3 and only for the latest load; arg2
				// > 0 marks a continuation page that is merged with what is shown.
				if(searchType != 3) break;
				if(msg.arg1 != marksRequestId) break;
				boolean more = msg.arg2 > 0;
				ArrayList<SearchMark> marks = null;
				if(msg.obj != null && msg.obj instanceof ArrayList)
				{
					marks = new ArrayList<>();
					ArrayList<Object> messages = (ArrayList<Object>)msg.obj;
					for(int i = 0; i < messages.size(); i++)
					{
						Object _m = messages.get(i);
						if(_m instanceof SearchMark) marks.add((SearchMark)_m);
					}
				}
				// Merges a continuation page by keeping the shown marks first and appending the
				// new page, dropping shown copies of marks that the page repeats: shown [A,B,C]
				// and new [C,D] become [A,B,C,D].
				if(more && this.marks != null && this.marks.size() > 0)
				{
					ArrayList<SearchMark> l = new ArrayList<>();
					l.addAll(this.marks);
					if(marks == null) marks = new ArrayList<>();
					for(int i = 0; i < marks.size(); i++)
					{
						SearchMark msg1 = marks.get(i);
						if(l.contains(msg1)) l.remove(msg1);
					}
					marks.addAll(0, l);
				}
				// lastQueries goes unread on this path, because mode 3 uses only the marks
				// argument; the merged list is posted with scroll to top.
				setNothingFoundVisible((marks != null && marks.size() > 0) ? false : true);
				updateLists(true, true, true, lastQueries, marks);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		long t1 = Logger.logTiming("GSF.onActivityCreated>", 0);
		Logger.logTiming("GSF.onActivityCreated<", t1);
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			// Both the search button layout and its image start a search with the field text.
			if(id == R.id.fragmentGlobalSearchBtnSearch || id == R.id.fragmentGlobalSearchImgSearch)
			{
				submitSearch();
			}
		}
	}
	/**
	 * Inflates and sets up the layout only on the first call; later calls reuse the stored root
	 * view after invalidateView, so setupViews and its listeners are not repeated.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(getRootView() == null)
		{
			rootContainer = container;
			View v = inflater.inflate(R.layout.fragment_global_search_tab, container, false);
			viewCreated = false;
			setRootView(v);
			setupViews(v, savedInstanceState);
		}
		else invalidateView();
		return getRootView();
	}
}
