/*
 * Declares integer identifier constants, grouped in the nested StringIds class, for interface
 * text, preference titles, preference summaries and preference keys. Most fields are compile-time
 * constants set where they are declared. Seven are blank finals filled in by the static
 * initializer, which makes them ordinary runtime fields rather than inlined constants. Nothing
 * here turns an identifier into text, so callers must hand these values to whatever does.
 */
package com.bravovio.player;

/**
 * The outer class declares nothing of its own; all values live in the nested class.
 */
public final class ResourceIds {
    /**
     * Every field is public static final int, so it is read as StringIds.field and cannot be
     * reassigned once the class has been initialized.
     */
    public static final class StringIds {
        /**
         * Declaration order does not follow numeric order: this first field holds a larger value
         * than abc_action_mode_done on the next line, so code must never assume that neighbouring
         * fields hold consecutive values.
         */
        public static final int abc_search_hint = 2131558421;
        public static final int abc_action_mode_done = 2131558404;
        public static final int abc_activity_chooser_view_see_all = 2131558405;
        public static final int abc_activitychooserview_choose_application = 2131558406;
        public static final int abc_capital_off = 2131558407;
        public static final int abc_capital_on = 2131558408;
        public static final int abc_action_bar_home_description = 2131558401;
        public static final int abc_action_bar_up_description = 2131558402;
        public static final int abc_action_menu_overflow_description = 2131558403;
        public static final int abc_toolbar_collapse_description = 2131558429;
        public static final int abc_font_family_subhead_material = 2131558419;
        public static final int abc_font_family_title_material = 2131558420;
        public static final int abc_searchview_description_clear = 2131558422;
        public static final int abc_searchview_description_query = 2131558423;
        public static final int abc_searchview_description_search = 2131558424;
        public static final int abc_searchview_description_submit = 2131558425;
        public static final int abc_searchview_description_voice = 2131558426;
        public static final int abc_shareactionprovider_share_with = 2131558427;
        public static final int abc_shareactionprovider_share_with_application = 2131558428;
        public static final int status_bar_notification_info_overflow = 2131558980;

        /**
         * Unlike the first group, these font family values rise by one in declaration order and
         * continue into abc_font_family_subhead_material and abc_font_family_title_material above.
         */
        public static final int abc_font_family_body_1_material = 2131558409;
        public static final int abc_font_family_body_2_material = 2131558410;
        public static final int abc_font_family_button_material = 2131558411;
        public static final int abc_font_family_caption_material = 2131558412;
        public static final int abc_font_family_display_1_material = 2131558413;
        public static final int abc_font_family_display_2_material = 2131558414;
        public static final int abc_font_family_display_3_material = 2131558415;
        public static final int abc_font_family_display_4_material = 2131558416;
        public static final int abc_font_family_headline_material = 2131558417;
        public static final int abc_font_family_menu_material = 2131558418;

        /**
         * Titles and summaries that belong to the same option share a suffix, for example
         * pref_title_decoder_type_auto and pref_summary_decoder_type_auto. When one of them is
         * renamed or removed, find its partner by that suffix.
         */
        public static final int pref_player_root_key = 2131558860;
        public static final int pref_title_volume = 2131558891;
        public static final int pref_title_brightness = 2131558873;
        public static final int pref_title_audio_output = 2131558870;
        public static final int pref_title_definition = 2131558879;
        public static final int title_settings_dialog = 2131558995;
        public static final int video_title_episode = 2131559049;
        public static final int pref_title_player_software = 2131558887;
        public static final int pref_title_player_hardware = 2131558886;
        public static final int pref_summary_player_software = 2131558868;
        public static final int pref_summary_player_hardware = 2131558867;
        public static final int pref_title_aspect_ratio = 2131558869;
        public static final int pref_title_playing = 2131558888;
        public static final int pref_title_player_decoder = 2131558885;
        public static final int pref_title_player_advanced = 2131558884;
        public static final int pref_title_software_decoder = 2131558890;
        public static final int pref_title_is_soft_high_performance = 2131558880;
        /**
         * Each of the four decoder type choices (auto, hardware, software, mediacodec) has a title
         * here, a summary further down and a key in the pref_key group.
         */
        public static final int pref_title_decoder_type = 2131558874;
        public static final int pref_title_decoder_type_auto = 2131558875;
        public static final int pref_title_decoder_type_hardware = 2131558876;
        public static final int pref_title_decoder_type_software = 2131558878;
        public static final int pref_title_decoder_type_mediacodec = 2131558877;
        public static final int pref_title_opensl_es = 2131558882;
        public static final int pref_title_loop_filter = 2131558881;
        public static final int pref_title_pixel_format = 2131558883;
        public static final int pref_title_reset_initial = 2131558889;
        public static final int pref_title_auto_volume = 2131558872;
        public static final int pref_title_auto_brightness = 2131558871;
        public static final int pref_summary_is_soft_high_performance = 2131558865;
        public static final int pref_summary_decoder_type_auto = 2131558861;
        public static final int pref_summary_decoder_type_hardware = 2131558862;
        public static final int pref_summary_decoder_type_software = 2131558864;
        public static final int pref_summary_decoder_type_mediacodec = 2131558863;
        public static final int pref_summary_opensl_es = 2131558866;
        public static final int rationale_ask_again = 2131558910;
        public static final int app_name = 2131558468;
        public static final int error_confirm = 2131558616;
        public static final int rationale_ask = 2131558909;
        public static final int search_menu_title = 2131558936;
        public static final int shipped_ffmpeg_version = 2131558957;
        /**
         * Most key fields have initializers, but seven are declared blank and assigned in the
         * static block below. Both kinds must be assigned exactly once, or the class does not
         * compile.
         */
        public static final int pref_key_player_volume = 2131558858;
        public static final int pref_key_player_brightness = 2131558852;
        /**
         * Because this blank final is not a compile-time constant, it cannot be used as a switch
         * case label. Other classes read its value at run time instead of copying it into their
         * own code when they are compiled.
         */
        public static final int pref_key_player_definition;
        public static final int pref_key_player_aspect_ratio = 2131558849;
        public static final int pref_key_player_auto_volume = 2131558851;
        public static final int pref_key_player_auto_brightness = 2131558850;
        public static final int pref_key_reset_initial = 2131558859;
        public static final int pref_key_player_is_support_gapless;
        public static final int pref_key_is_soft_high_performance;
        public static final int pref_key_decoder_type_auto = 2131558843;
        public static final int pref_key_decoder_type_hardware = 2131558844;
        public static final int pref_key_decoder_type_software = 2131558846;
        /**
         * The sw_first and hw_first keys have no matching pref_title or pref_summary entry in this
         * class.
         */
        public static final int pref_key_player_decoder_sw_first = 2131558854;
        public static final int pref_key_player_decoder_hw_first = 2131558853;
        public static final int pref_key_decoder_type_mediacodec = 2131558845;
        public static final int pref_key_is_audio_output_opensl_es;
        public static final int pref_key_decoder_loop_filter;
        public static final int pref_key_decoder_pixel_format;
        public static final int pref_key_player_decoder_type;

        static {
            // Runs once, when StringIds is first initialized. Java requires each blank final above
            // to be assigned here exactly once, so adding a blank key also means adding its
            // assignment here.
            pref_key_decoder_loop_filter = 2131558841;
            pref_key_decoder_pixel_format = 2131558842;
            pref_key_is_audio_output_opensl_es = 2131558847;
            pref_key_is_soft_high_performance = 2131558848;
            pref_key_player_decoder_type = 2131558855;
            pref_key_player_definition = 2131558856;
            pref_key_player_is_support_gapless = 2131558857;
        }
    }
}
