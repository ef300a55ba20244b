package app.forum.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.about.GlobalSearchController;
import app.marks.ui.GlobalSearchFragment;
import ru.talvovan.app_288000036641.R;

/**
 * The pages of the global search: one GlobalSearchFragment per page id ("elements_search",
 * "messages_search", "forums_search", "marks_search"), started with its SearchPageInfo. A page's
 * fragment is made anew each time the pager asks for it.
 */
public class SearchPagerAdapter extends FragmentStateAdapter {

	/** What a search page starts with. */
	public static class SearchPageInfo {
		public String searchString;
		public String checkboxString;
		/** The default element as "type:id", or "". */
		public String defaultElement;
		public String tag;

		public SearchPageInfo(String searchString, String checkboxString, String defaultElement, String tag) {
			this.searchString = searchString;
			this.checkboxString = checkboxString;
			this.defaultElement = defaultElement;
			this.tag = tag;
		}
	}

	private final FragmentManager fragmentManager;
	private final Context context;
	private final ArrayList<String> pageIds;
	private final ArrayList<SearchPageInfo> pageInfos;
	/** Fragments made by createFragment, by position. */
	private final HashMap<Integer, Fragment> created = new HashMap<>();

	public SearchPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, Context context,
			ArrayList<String> pageIds, ArrayList<SearchPageInfo> pageInfos) {
		super(fragmentManager, lifecycle);
		this.fragmentManager = fragmentManager;
		this.context = context;
		this.pageIds = pageIds;
		this.pageInfos = pageInfos;
	}

	@Override
	public int getItemCount() {
		return pageIds.size();
	}

	/** A new fragment for the page, started with the page's info. */
	@NonNull
	@Override
	public Fragment createFragment(int position) {
		SearchPageInfo info = (position < pageInfos.size()) ? pageInfos.get(position) : null;
		Fragment fragment = GlobalSearchFragment.newInstance(GlobalSearchController.typeForTag(pageIds.get(position)),
				info != null ? info.searchString : "",
				info != null ? info.checkboxString : "",
				info != null ? info.defaultElement : "");
		created.put(position, fragment);
		return fragment;
	}

	/**
	 * The page's fragment if one exists: the one the pager holds (tagged "f" + item id), else
	 * the one made earlier; null otherwise.
	 */
	public Fragment getExistingFragment(int position) {
		Fragment fragment = fragmentManager.findFragmentByTag("f" + getItemId(position));
		if (fragment == null) {
			fragment = created.get(position);
		}
		return fragment;
	}

	/** The tab caption of the page. */
	public CharSequence getPageTitle(int position) {
		switch (GlobalSearchController.typeForTag(pageIds.get(position))) {
			case 1:
				return context.getString(R.string.action_global_search_messages);
			case 2:
				return context.getString(R.string.action_global_search_forums);
			case 3:
				return context.getString(R.string.action_global_search_marks);
			default:
				return context.getString(R.string.action_global_search_elements);
		}
	}
}
