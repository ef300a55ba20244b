package app.about;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.ui.Logger;
import ru.talvovan.app_288000036641.BaseActivity;
import tabs.TabViewFactory;

/**
 * A strip of tabs in a horizontally scrolling row, for screens without a pager. Each tab is a
 * view built by its factory from the tab's title (its tag) and whether it is the current tab;
 * a tap on a tab goes to the tab's click listener, which decides what to show. The current tab
 * gets the selected colour, the others the normal colour.
 */
public class LegacyTabs {

	/** One tab: its title, what builds its view and what a tap on it does. */
	private static class Tab {
		String title;
		View.OnClickListener listener;
		TabViewFactory factory;
		/** Always drawn as not current (dimmed). */
		boolean dimmed;
		/** Taps are passed on. */
		boolean enabled;
		View view;
	}

	private String logTag = "tabs";
	private BaseActivity activity;
	private LinearLayout container;
	private HorizontalScrollView scroll;
	/** The layout weight of each tab when the tabs together are narrower than the strip. */
	private int tabWeight = 1;
	private int selectedColor;
	private int normalColor;
	private final ArrayList<Tab> tabs = new ArrayList<>();
	private int current = -1;

	/**
	 * Sets the strip up in its container (inside the scroll view) and clears any earlier tabs.
	 */
	public void init(String logTag, BaseActivity activity, LinearLayout container, HorizontalScrollView scroll, int tabWeight,
			int selectedColor, int normalColor) {
		this.logTag = logTag;
		this.activity = activity;
		this.container = container;
		this.scroll = scroll;
		this.tabWeight = tabWeight;
		this.selectedColor = selectedColor;
		this.normalColor = normalColor;
		tabs.clear();
		current = -1;
		if (container != null) {
			container.removeAllViews();
			container.setOrientation(LinearLayout.HORIZONTAL);
		}
	}

	public void addTab(String title, View.OnClickListener listener, TabViewFactory factory) {
		addTabWithFlags(title, listener, factory, false, true);
	}

	/**
	 * Adds a tab; a dimmed tab is always drawn as not current, and the taps of a tab that is not
	 * enabled are ignored.
	 */
	public void addTabWithFlags(String title, View.OnClickListener listener, TabViewFactory factory, boolean dimmed, boolean enabled) {
		Tab tab = new Tab();
		tab.title = title;
		tab.listener = listener;
		tab.factory = factory;
		tab.dimmed = dimmed;
		tab.enabled = enabled;
		tabs.add(tab);
		buildView(tabs.size() - 1);
	}

	/** (Re)builds the view of one tab in its place in the container. */
	private void buildView(int index) {
		if (container == null || factory(index) == null) {
			return;
		}
		final Tab tab = tabs.get(index);
		View view = tab.factory.create(tab.title, !tab.dimmed && index == current);
		if (view == null) {
			return;
		}
		view.setTag(tab.title);
		view.setBackgroundColor(!tab.dimmed && index == current ? selectedColor : normalColor);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!tab.enabled) {
					return;
				}
				selectTabByIndex(tabs.indexOf(tab));
				if (tab.listener != null) {
					tab.listener.onClick(v);
				}
			}
		});
		int at = tab.view != null ? container.indexOfChild(tab.view) : -1;
		if (at >= 0) {
			container.removeViewAt(at);
			container.addView(view, at, tab.view.getLayoutParams());
		} else {
			container.addView(view);
		}
		tab.view = view;
	}

	private TabViewFactory factory(int index) {
		return index >= 0 && index < tabs.size() ? tabs.get(index).factory : null;
	}

	/** Makes the tab at the index current and scrolls it into view. */
	public void selectTabByIndex(int index) {
		if (index < 0 || index >= tabs.size() || index == current) {
			return;
		}
		int previous = current;
		current = index;
		if (previous >= 0) {
			buildView(previous);
		}
		buildView(index);
		final View view = tabs.get(index).view;
		if (scroll != null && view != null) {
			scroll.post(new Runnable() {
				@Override
				public void run() {
					scroll.smoothScrollTo(view.getLeft(), 0);
				}
			});
		}
	}

	/** Makes the tab with this title current; an unknown title changes nothing. */
	public void selectTabByTag(String title) {
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).title.equals(title)) {
				selectTabByIndex(i);
				return;
			}
		}
		Logger.warn(logTag, "no tab " + title);
	}

	/** The current tab's title, or null before a tab is selected. */
	public String getCurrentTabTag() {
		return current >= 0 ? tabs.get(current).title : null;
	}

	/** The view of the tab at the index, or null. */
	public View getTabView(int index) {
		return index >= 0 && index < tabs.size() ? tabs.get(index).view : null;
	}

	/**
	 * Spreads the tabs over the strip's width: when their natural widths fit, each tab gets its
	 * weight of the room; wider tabs keep their widths and the strip scrolls.
	 */
	public void updateWidths() {
		if (container == null || activity == null) {
			return;
		}
		int total = 0;
		for (Tab tab : tabs) {
			if (tab.view != null) {
				tab.view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				total += tab.view.getMeasuredWidth();
			}
		}
		boolean fits = total <= activity.getScreenSize().x;
		for (Tab tab : tabs) {
			if (tab.view != null) {
				LinearLayout.LayoutParams p = fits
						? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, tabWeight)
						: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tab.view.setLayoutParams(p);
			}
		}
		if (fits && scroll != null) {
			container.setLayoutParams(new android.widget.FrameLayout.LayoutParams(activity.getScreenSize().x, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		container.requestLayout();
	}
}
