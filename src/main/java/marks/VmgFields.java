/*
 * Names the app's "vmg_" drawables as String constants, one per drawable, where each value is
 * spelled exactly like its field name. Code that reads the fields by name and code that reads
 * their values therefore gets the same text. The class has no methods and no other data, and the
 * fields are kept in alphabetical order of name.
 */
package marks;

/**
 * The names of the app's "vmg_" drawables, one field each (the field's name is the drawable's
 * name), for the screen that shows them all.
 */
public class VmgFields {

	/**
	 * Each value must stay identical to its field name, letter for letter, unusual spellings
	 * included; renaming one means changing both.
	 */
	public static final String vmg_alarm = "vmg_alarm";
	public static final String vmg_alarm_inactive = "vmg_alarm_inactive";
	public static final String vmg_app_close = "vmg_app_close";
	/**
	 * The six vmg_atton_ entries differ only by their colour suffix: black, blue, gray, green, red
	 * and yellow.
	 */
	public static final String vmg_atton_black = "vmg_atton_black";
	public static final String vmg_atton_blue = "vmg_atton_blue";
	public static final String vmg_atton_gray = "vmg_atton_gray";
	public static final String vmg_atton_green = "vmg_atton_green";
	public static final String vmg_atton_red = "vmg_atton_red";
	public static final String vmg_atton_yellow = "vmg_atton_yellow";
	public static final String vmg_branded_application_icon = "vmg_branded_application_icon";
	public static final String vmg_check_in_contacts = "vmg_check_in_contacts";
	public static final String vmg_check_not_in_contacts = "vmg_check_not_in_contacts";
	/**
	 * vmg_clock_color and vmg_clock_empty form a pair, as do the _down/_right contact group names
	 * and the _down/_up names further on.
	 */
	public static final String vmg_clock_color = "vmg_clock_color";
	public static final String vmg_clock_empty = "vmg_clock_empty";
	public static final String vmg_com_app_icon_inverted = "vmg_com_app_icon_inverted";
	public static final String vmg_contact_group_down = "vmg_contact_group_down";
	public static final String vmg_contact_group_right = "vmg_contact_group_right";
	/**
	 * The vmg_context_menu_ entries run from here down to vmg_context_menu_take_picture, one
	 * drawable name each.
	 */
	public static final String vmg_context_menu_common_files_lowered = "vmg_context_menu_common_files_lowered";
	public static final String vmg_context_menu_copy_html = "vmg_context_menu_copy_html";
	public static final String vmg_context_menu_delete = "vmg_context_menu_delete";
	public static final String vmg_context_menu_files_of_user = "vmg_context_menu_files_of_user";
	public static final String vmg_context_menu_info = "vmg_context_menu_info";
	public static final String vmg_context_menu_move_from = "vmg_context_menu_move_from";
	public static final String vmg_context_menu_open = "vmg_context_menu_open";
	public static final String vmg_context_menu_take_photo = "vmg_context_menu_take_photo";
	public static final String vmg_context_menu_take_picture = "vmg_context_menu_take_picture";
	public static final String vmg_draft_subimage = "vmg_draft_subimage";
	public static final String vmg_empty = "vmg_empty";
	public static final String vmg_favorites_star = "vmg_favorites_star";
	public static final String vmg_favorites_star_standard = "vmg_favorites_star_standard";
	public static final String vmg_flag_important = "vmg_flag_important";
	public static final String vmg_forums_white = "vmg_forums_white";
	/**
	 * This name has three e's in both the field and the value, so any lookup must use that exact
	 * spelling.
	 */
	public static final String vmg_greeen_plus = "vmg_greeen_plus";
	public static final String vmg_ic_arrow_back = "vmg_ic_arrow_back";
	public static final String vmg_ic_img_loading = "vmg_ic_img_loading";
	public static final String vmg_info_down = "vmg_info_down";
	public static final String vmg_info_up = "vmg_info_up";
	public static final String vmg_live = "vmg_live";
	public static final String vmg_main_menu_item_about = "vmg_main_menu_item_about";
	public static final String vmg_main_menu_item_apps = "vmg_main_menu_item_apps";
	public static final String vmg_main_menu_item_apps_inverted = "vmg_main_menu_item_apps_inverted";
	public static final String vmg_main_menu_item_marks_group = "vmg_main_menu_item_marks_group";
	public static final String vmg_mark_folder_new = "vmg_mark_folder_new";
	public static final String vmg_mark_folder_up_new = "vmg_mark_folder_up_new";
	public static final String vmg_marks_checkmark = "vmg_marks_checkmark";
	public static final String vmg_marks_favorite_star = "vmg_marks_favorite_star";
	public static final String vmg_menu_dots_icon = "vmg_menu_dots_icon";
	/**
	 * BaseActivity.OptionItem.isChecked and BaseActivity.markChecked treat any option icon ending
	 * in this name as a ticked entry, so changing this value also means changing those checks.
	 */
	public static final String vmg_menu_tick = "vmg_menu_tick";
	public static final String vmg_menu_warning_yellow = "vmg_menu_warning_yellow";
	public static final String vmg_message_menu = "vmg_message_menu";
	public static final String vmg_more_btn_down = "vmg_more_btn_down";
	public static final String vmg_more_btn_up = "vmg_more_btn_up";
	public static final String vmg_new_info = "vmg_new_info";
	public static final String vmg_new_messages = "vmg_new_messages";
	public static final String vmg_pencil = "vmg_pencil";
	public static final String vmg_pin_white = "vmg_pin_white";
	public static final String vmg_plus_white = "vmg_plus_white";
	public static final String vmg_preloader = "vmg_preloader";
	/**
	 * There are four public files names: with and without "common", each in a plain form and a
	 * _for_tab form.
	 */
	public static final String vmg_public_files_common_icon_yellow = "vmg_public_files_common_icon_yellow";
	public static final String vmg_public_files_common_icon_yellow_for_tab = "vmg_public_files_common_icon_yellow_for_tab";
	public static final String vmg_public_files_icon_yellow = "vmg_public_files_icon_yellow";
	public static final String vmg_public_files_icon_yellow_for_tab = "vmg_public_files_icon_yellow_for_tab";
	public static final String vmg_search_contacts = "vmg_search_contacts";
	public static final String vmg_search_forums = "vmg_search_forums";
	public static final String vmg_search_marks = "vmg_search_marks";
	public static final String vmg_search_messages = "vmg_search_messages";
	/**
	 * The round search names come in down and up forms, and each has a _dark variant.
	 */
	public static final String vmg_search_round_down = "vmg_search_round_down";
	public static final String vmg_search_round_down_dark = "vmg_search_round_down_dark";
	public static final String vmg_search_round_up = "vmg_search_round_up";
	public static final String vmg_search_round_up_dark = "vmg_search_round_up_dark";
	public static final String vmg_status_message_sending = "vmg_status_message_sending";
	public static final String vmg_tabs_flag = "vmg_tabs_flag";
	public static final String vmg_tabs_info = "vmg_tabs_info";
	/**
	 * This is the last entry only by alphabetical order; a new name goes in its alphabetical
	 * place, not at the end.
	 */
	public static final String vmg_talvovan_delete_email = "vmg_talvovan_delete_email";
}
