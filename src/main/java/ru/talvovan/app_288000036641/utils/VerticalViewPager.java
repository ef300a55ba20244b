package ru.talvovan.app_288000036641.utils;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Turns a ViewPager2 into a vertical pager: pages follow each other top to bottom, so horizontal
 * swipes stay with the page content.
 */
public class VerticalViewPager {

	/** Switches the pager to vertical paging; a null pager is left alone. */
	public static void apply(ViewPager2 pager) {
		if (pager == null) {
			return;
		}
		pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
	}
}
