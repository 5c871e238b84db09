/*
 * Holds string identifiers as public static final int fields. Some are initialized inline as
 * constant variables, and the rest are assigned once in the static block when the class is
 * initialized. Values climb by one from 2131559230 to 2131559256 in declaration order, then skip
 * to 2131559333 and 2131559338, so all 29 fields are distinct.
 */
package app.resource;

public final class StringIds {
    public static final int abc_action_bar_home_description = 2131559230;
    /**
     * Blank final given 2131559231 in the static block, between the inline values 2131559230 and
     * 2131559232.
     */
    public static final int abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = 2131559232;
    public static final int abc_action_mode_done = 2131559233;
    public static final int abc_activity_chooser_view_see_all = 2131559234;
    public static final int abc_activitychooserview_choose_application = 2131559235;
    public static final int abc_capital_off = 2131559236;
    public static final int abc_capital_on = 2131559237;
    /**
     * The ten fields from here through abc_prepend_shortcut_label are blank finals, given
     * 2131559238 to 2131559247 in the static block.
     */
    public static final int abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label;
    public static final int abc_search_hint = 2131559248;
    public static final int abc_searchview_description_clear = 2131559249;
    public static final int abc_searchview_description_query = 2131559250;
    public static final int abc_searchview_description_search;
    public static final int abc_searchview_description_submit = 2131559252;
    public static final int abc_searchview_description_voice = 2131559253;
    public static final int abc_shareactionprovider_share_with = 2131559254;
    public static final int abc_shareactionprovider_share_with_application = 2131559255;
    public static final int abc_toolbar_collapse_description = 2131559256;
    /**
     * Jumps from 2131559256 to 2131559333, and the 76 numbers in between go to no field in this
     * class.
     */
    public static final int search_menu_title = 2131559333;
    public static final int status_bar_notification_info_overflow = 2131559338;

    static {
        // Assignments follow declaration order. Each blank final above needs exactly one line
        // here, or the class fails to compile.
        abc_action_bar_up_description = 2131559231;
        abc_menu_alt_shortcut_label = 2131559238;
        abc_menu_ctrl_shortcut_label = 2131559239;
        abc_menu_delete_shortcut_label = 2131559240;
        abc_menu_enter_shortcut_label = 2131559241;
        abc_menu_function_shortcut_label = 2131559242;
        abc_menu_meta_shortcut_label = 2131559243;
        abc_menu_shift_shortcut_label = 2131559244;
        abc_menu_space_shortcut_label = 2131559245;
        abc_menu_sym_shortcut_label = 2131559246;
        abc_prepend_shortcut_label = 2131559247;
        abc_searchview_description_search = 2131559251;
    }
}
