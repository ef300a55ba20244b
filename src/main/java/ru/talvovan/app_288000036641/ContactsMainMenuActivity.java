package ru.talvovan.app_288000036641;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * The launcher: the main tabs (contacts, channels, marks, services, home page), each a fragment
 * in a pager under the tab bar.
 */
public class ContactsMainMenuActivity extends BaseActivity {

	/** Tab names in their order; each fragment gets its own as "tab_name". */
	public static final String[] TAB_NAMES = { "main:contacts", "main:forums", "main:all_marks", "main:services", "main:brandhomepage" };
	private static final int[] TAB_TITLES = { R.string.tab_contacts, R.string.tab_forums, R.string.tab_all_marks, R.string.tab_services, R.string.tab_homepage };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_main_menu);
		TabLayout tabs = findViewById(R.id.contactsMainMenuTabs);
		ViewPager2 pager = findViewById(R.id.contactsMainMenuPager);
		pager.setAdapter(new FragmentStateAdapter(this) {
			@NonNull
			@Override
			public Fragment createFragment(int position) {
				return createTabFragment(TAB_NAMES[position]);
			}

			@Override
			public int getItemCount() {
				return TAB_NAMES.length;
			}
		});
		new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(TAB_TITLES[position])).attach();
	}

	/**
	 * The fragment of one tab. Each tab's own fragment comes in here as it joins the build;
	 * until then the tab shows an empty page.
	 */
	protected Fragment createTabFragment(String tabName) {
		return new Fragment();
	}
}
