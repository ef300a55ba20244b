package app.forum.adapter;

/**
 * One entry of an option spinner: a caption and an icon for the closed spinner, and an icon for
 * the open list. Icons are drawable specs; an animated icon shakes like a ringing alarm.
 */
public class PopupOption {

	public final String text;
	public final String icon;
	public final boolean iconAnimated;
	public final String dropDownIcon;
	public final boolean dropDownIconAnimated;

	public PopupOption(String text, String icon, boolean iconAnimated, String dropDownIcon, boolean dropDownIconAnimated) {
		this.text = text;
		this.icon = icon;
		this.iconAnimated = iconAnimated;
		this.dropDownIcon = dropDownIcon;
		this.dropDownIconAnimated = dropDownIconAnimated;
	}
}
