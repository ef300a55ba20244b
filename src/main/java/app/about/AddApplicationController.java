package app.about;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import app.forum.adapter.ApplicationItem;
import app.forum.adapter.ApplicationListAdapter;
import app.ui.Logger;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import apps.ApplicationData;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementRequests;
import logging.ConstantsHelper;
import logging.ElementSync;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.DialogActivity;
import ru.talvovan.app_288000036641.utils.BaseFragment;
import ui.ActionDispatcher;

/**
 * The "add a service" screen: the services the server offers that the user hasn't yet, and a
 * search among all services, page by page (the "more" row loads the next page). A tap on a
 * service adds it, after a question, to the user's services; a tap on its icon opens its info.
 * Server: GET /services/available gives {"services": [element, ...]};
 * GET /services/search?word=W&offset=N gives {"services": [...], "next_offset": N} (-1 at the
 * end); POST /services/add with type and id adds the service for the user. An element is
 * {"type", "id", "name", "avatar", "parent", "props": {"app_url": ...}}.
 */
public class AddApplicationController {

	/** Services of one search page. */
	private static final int PAGE_SIZE = 20;

	private final BaseActivity activity;

	private final ArrayList<ApplicationItem> available = new ArrayList<ApplicationItem>();
	private final ArrayList<ApplicationItem> found = new ArrayList<ApplicationItem>();
	private final HashMap<String, Drawable> avatarCache = new HashMap<String, Drawable>();
	private final HashMap<Element, String> avatarKeys = new HashMap<Element, String>();
	private ApplicationListAdapter availableAdapter;
	private ApplicationListAdapter foundAdapter;

	private ListView availableList;
	private ListView searchList;
	private LinearLayout nothingLayout;
	private TextView nothingCaption;
	private EditText searchText;
	private ImageView clearImage;
	private LinearLayout preloaderLayout;
	private ImageView preloaderImage;

	/** True while the search results are shown instead of the available services. */
	private boolean searchMode = false;
	private int requests = 0;
	/** Grows with each new search, so that answers to an earlier search are not shown. */
	private int searchSerial = 0;

	public AddApplicationController(BaseActivity activity) {
		this.activity = activity;
	}

	/** Takes the screen's views and loads the available services. */
	public void bind(ListView availableList, ListView searchList, LinearLayout nothingLayout, TextView nothingCaption, EditText searchText,
			ImageView clearImage, LinearLayout searchButton, ImageView searchImage, LinearLayout nothingCaptionLayout,
			LinearLayout preloaderLayout, ImageView preloaderImage) {
		this.availableList = availableList;
		this.searchList = searchList;
		this.nothingLayout = nothingLayout;
		this.nothingCaption = nothingCaption;
		this.searchText = searchText;
		this.clearImage = clearImage;
		this.preloaderLayout = preloaderLayout;
		this.preloaderImage = preloaderImage;

		View.OnClickListener itemClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick((ApplicationItem) v.getTag());
			}
		};
		View.OnClickListener imageClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationItem item = (ApplicationItem) v.getTag();
				if (item != null && !item.isMoreItem) {
					BaseActivity.openInfo(activity, item.getId(), item.getType());
				}
			}
		};
		availableAdapter = new ApplicationListAdapter(activity, available, itemClick, imageClick, avatarCache, avatarKeys);
		foundAdapter = new ApplicationListAdapter(activity, found, itemClick, imageClick, avatarCache, avatarKeys);
		availableList.setAdapter(availableAdapter);
		searchList.setAdapter(foundAdapter);

		searchImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_search"));
		clearImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_app_close"));
		searchText.setHint("Поиск сервиса");
		ViewUtils.bindSearchBar(activity, searchText, clearImage, new Runnable() {
			@Override
			public void run() {
				startSearch();
			}
		}, new Runnable() {
			@Override
			public void run() {
				searchMode = false;
				refreshViews();
			}
		}, searchButton, searchImage);
		nothingCaptionLayout.setVisibility(View.VISIBLE);
		BaseActivity.setupLoadingImage(preloaderImage);
		setPreloaderVisible(false);
		refreshViews();
		loadAvailable();
	}

	/** Shows or hides the preloader over the lists. */
	public void setPreloaderVisible(boolean visible) {
		if (preloaderLayout != null) {
			preloaderLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		if (preloaderImage != null) {
			preloaderImage.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The services list changed (message 3) or an icon arrived (86): the rows are redrawn, and
	 * services the user got meanwhile leave the available list.
	 */
	public boolean processMessage(Message msg) {
		if (msg.what == ElementSync.MESSAGE_CHANGED || msg.what == 86) {
			if (msg.what == 86 && msg.obj instanceof String) {
				synchronized (avatarCache) {
					avatarCache.remove(msg.obj);
				}
			}
			dropAdded(available);
			refreshViews();
		}
		return false;
	}

	private void onItemClick(final ApplicationItem item) {
		if (item == null) {
			return;
		}
		if (item.isMoreItem) {
			found.remove(item);
			search(item.searchWord, item.nextOffset);
			return;
		}
		final Element element = item.getElement() != null ? item.getElement() : ElementFactory.getElement(item.getId(), item.getType(), item.getName());
		if (ApplicationData.find(element) != null) {
			Toast.makeText(activity, String.format("Сервис \"%s\" уже добавлен", item.getName()), Toast.LENGTH_LONG).show();
			return;
		}
		DialogActivity.presentDialog(activity, new BaseFragment("Добавить сервис", String.format("Добавить сервис \"%s\"?", item.getName()), 2, -3),
				new BaseFragment.DialogResultListener() {
					@Override
					public void onResult(BaseFragment dialog, int result) {
						if (result == 2) {
							add(element);
						}
					}
				}, false);
	}

	/** Adds the service on the server, then to the user's services. */
	private void add(final Element element) {
		showBusy(true);
		ElementRequests.send("/services/add", ElementRequests.params("type", element.getType(), "id", element.getId()), new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject answer, String error) {
				showBusy(false);
				if (answer == null) {
					Toast.makeText(activity, "Сервис не добавлен: " + error, Toast.LENGTH_LONG).show();
					return;
				}
				ApplicationData.addApplication(element);
				ActionDispatcher.dispatch(66, ConstantsHelper.ARG_SERVICES, 0, null);
				Toast.makeText(activity, String.format("Сервис \"%s\" добавлен", element.getName()), Toast.LENGTH_LONG).show();
				dropAdded(available);
				dropAdded(found);
				refreshViews();
			}
		});
	}

	private void loadAvailable() {
		request("/services/available", null, new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject answer, String error) {
				available.clear();
				if (answer != null) {
					readItems(answer.optJSONArray("services"), available);
					dropAdded(available);
				}
				refreshViews();
			}
		});
	}

	private void startSearch() {
		String word = searchText.getText().toString().trim();
		BaseActivity.hideKeyboard(activity, searchText);
		if (word.length() == 0) {
			searchMode = false;
			refreshViews();
			return;
		}
		found.clear();
		searchSerial++;
		searchMode = true;
		search(word, 0);
	}

	/** Loads one page of the search; a "more" row ends it while there are further pages. */
	private void search(final String word, int offset) {
		final int serial = searchSerial;
		request("/services/search", ElementRequests.params("word", word, "offset", offset, "limit", PAGE_SIZE), new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject answer, String error) {
				if (answer != null && serial == searchSerial) {
					readItems(answer.optJSONArray("services"), found);
					int next = answer.optInt("next_offset", -1);
					if (next > 0) {
						ApplicationItem more = new ApplicationItem(null, -1, -1, "Ещё", "", "");
						more.isMoreItem = true;
						more.nextOffset = next;
						more.searchWord = word;
						found.add(more);
					}
				}
				refreshViews();
			}
		});
	}

	/** A GET in the background; done gets the answer (null and the error on a failure) on the UI thread. */
	private void request(final String path, final java.util.Map<String, String> params, final ElementRequests.Result done) {
		showBusy(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = null;
				String error = "";
				try {
					answer = ElementRequests.request("GET", path, params);
					error = answer.optString("error", "");
				} catch (Exception e) {
					Logger.error("ADDAPP", "request " + path, e);
					error = "не удалось сделать запрос на сервер";
				}
				final JSONObject result = error.length() == 0 ? answer : null;
				final String finalError = error;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showBusy(false);
						if (!BaseActivity.isAlive(activity)) {
							return;
						}
						if (result == null) {
							Toast.makeText(activity, "Ошибка загрузки сервисов: " + finalError, Toast.LENGTH_LONG).show();
						}
						done.onResult(result, finalError);
					}
				});
			}
		}, "add-app").start();
	}

	private void showBusy(boolean busy) {
		requests += busy ? 1 : -1;
		setPreloaderVisible(requests > 0);
	}

	private static void readItems(JSONArray list, ArrayList<ApplicationItem> into) {
		for (int i = 0; list != null && i < list.length(); i++) {
			Element element = ElementFactory.fromJson(list.optJSONObject(i));
			if (element != null) {
				into.add(new ApplicationItem(element));
			}
		}
	}

	/** Takes out the services the user has already. */
	private static void dropAdded(ArrayList<ApplicationItem> items) {
		for (int i = items.size() - 1; i >= 0; i--) {
			ApplicationItem item = items.get(i);
			if (!item.isMoreItem && item.getElement() != null && ApplicationData.find(item.getElement()) != null) {
				items.remove(i);
			}
		}
	}

	/** One of the two lists, or the caption that it is empty. */
	private void refreshViews() {
		if (availableList == null) {
			return;
		}
		ArrayList<ApplicationItem> shown = searchMode ? found : available;
		availableList.setVisibility(!searchMode && !available.isEmpty() ? View.VISIBLE : View.GONE);
		searchList.setVisibility(searchMode && !found.isEmpty() ? View.VISIBLE : View.GONE);
		boolean empty = shown.isEmpty() && requests == 0;
		nothingLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
		nothingCaption.setText(searchMode ? "Ничего не найдено" : "Нет доступных сервисов");
		availableAdapter.notifyDataSetChanged();
		foundAdapter.notifyDataSetChanged();
	}
}
