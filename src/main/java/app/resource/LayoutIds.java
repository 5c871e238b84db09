/*
 * Holds layout identifiers as public static final int fields, split between constant variables
 * initialized inline and blank finals that the static block assigns at class initialization.
 * Values rise by one in declaration order across three runs: 2131361792 to 2131361819, 2131361822
 * to 2131361828, and 2131361831 to 2131361834. All 39 fields are therefore distinct.
 */
package app.resource;

public final class LayoutIds {
    /**
     * Blank final assigned 2131361792 in the static block. It is the lowest value in the class,
     * one below abc_action_bar_up_container.
     */
    public static final int abc_action_bar_title_item;
    public static final int abc_action_bar_up_container = 2131361793;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    public static final int abc_action_mode_bar = 2131361796;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view = 2131361798;
    public static final int abc_activity_chooser_view_list_item = 2131361799;
    public static final int abc_alert_dialog_button_bar_material = 2131361800;
    public static final int abc_alert_dialog_material = 2131361801;
    public static final int abc_alert_dialog_title_material = 2131361802;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material = 2131361804;
    public static final int abc_expanded_menu_layout = 2131361805;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout = 2131361808;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    public static final int abc_screen_content_include = 2131361812;
    public static final int abc_screen_simple = 2131361813;
    public static final int abc_screen_simple_overlay_action_mode = 2131361814;
    public static final int abc_screen_toolbar = 2131361815;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_select_dialog_material = 2131361818;
    public static final int abc_tooltip;
    /**
     * Numbers 2131361820 and 2131361821 are skipped before this field, and 2131361829 and
     * 2131361830 before select_dialog_item_material, so no field here holds them.
     */
    public static final int custom_dialog = 2131361822;
    public static final int notification_action = 2131361823;
    public static final int notification_action_tombstone = 2131361824;
    public static final int notification_template_custom_big = 2131361825;
    public static final int notification_template_icon_group = 2131361826;
    public static final int notification_template_part_chronometer = 2131361827;
    public static final int notification_template_part_time = 2131361828;
    public static final int select_dialog_item_material = 2131361831;
    public static final int select_dialog_multichoice_material = 2131361832;
    public static final int select_dialog_singlechoice_material = 2131361833;
    public static final int support_simple_spinner_dropdown_item = 2131361834;

    static {
        // Runs once when the class is first initialized. Unlike the inline constants, these fields
        // cannot serve as switch case labels, and each must be assigned here exactly once for the
        // class to compile.
        abc_action_bar_title_item = 2131361792;
        abc_action_menu_item_layout = 2131361794;
        abc_action_menu_layout = 2131361795;
        abc_action_mode_close_item_material = 2131361797;
        abc_cascading_menu_item_layout = 2131361803;
        abc_list_menu_item_checkbox = 2131361806;
        abc_list_menu_item_icon = 2131361807;
        abc_list_menu_item_radio = 2131361809;
        abc_popup_menu_header_item_layout = 2131361810;
        abc_popup_menu_item_layout = 2131361811;
        abc_search_dropdown_item_icons_2line = 2131361816;
        abc_search_view = 2131361817;
        // 2131361819 sits right after abc_select_dialog_material at 2131361818 and before the
        // two-number gap ahead of custom_dialog.
        abc_tooltip = 2131361819;
    }
}
