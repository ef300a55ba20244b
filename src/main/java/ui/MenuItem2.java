package ui;

import java.util.ArrayList;

/**
 * One entry of a screen's option menu, possibly with a submenu of further entries. The icon is a
 * drawable name (such as "vmg_menu_tick" for a checked entry) or null.
 */
public class MenuItem2 {

	/** The option id the entry stands for. */
	public final int id;
	public final boolean enabled;
	public final boolean disabled;
	public final boolean canDisable;
	public final String icon;
	/** Entries shown under this one, or null. */
	public final ArrayList<MenuItem2> submenu;
	public final boolean separatorAfter;
	public final boolean separatorBefore;

	public MenuItem2(int id, boolean enabled, boolean disabled, boolean canDisable, String icon,
			ArrayList<MenuItem2> submenu, boolean separatorAfter, boolean separatorBefore) {
		this.id = id;
		this.enabled = enabled;
		this.disabled = disabled;
		this.canDisable = canDisable;
		this.icon = icon;
		this.submenu = submenu;
		this.separatorAfter = separatorAfter;
		this.separatorBefore = separatorBefore;
	}
}
