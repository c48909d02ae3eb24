package com.cmcm.locker.theme.base;

public final class R {
	public static final class anim {
		public static final int dialog_exit_anim = 0x7f040000;
	}

	public static final class attr {
		public static final int author = 0x7f010011;
		public static final int config_drawable = 0x7f01000e;
		public static final int config_name = 0x7f01000d;
		public static final int config_value = 0x7f01000f;
		public static final int icon = 0x7f010002;
		public static final int icon_name = 0x7f010001;
		public static final int icon_type = 0x7f010003;
		public static final int id = 0x7f010010;
		public static final int name = 0x7f010012;
		public static final int src = 0x7f010016;
		public static final int themeVersion = 0x7f010017;
		public static final int uptime = 0x7f010013;
		public static final int version = 0x7f010015;
		public static final int versionName = 0x7f010014;
		public static final int windowSize = 0x7f010004;
	}

	public static final class color {
		public static final int darker_gray = 0x7f080001;
		public static final int dialog_divider_color = 0x7f080002;
		public static final int locker_guide_word_color = 0x7f080003;
		public static final int personal_text_color = 0x7f080005;
		public static final int theme_bg = 0x7f080007;
		public static final int white = 0x7f080008;
	}

	public static final class dimen {
		public static final int dialog_choice_item_height = 0x7f070009;
		public static final int workspace_margin_top = 0x7f07000b;
	}

	public static final class drawable {
		public static final int bottom_dialog_btn_color = 0x7f020046;
		public static final int bottom_style_dialog_btn_selector = 0x7f02000a;
		public static final int button_high_light = 0x7f02000c;
		public static final int cm_locker_logo = 0x7f02000f;
		public static final int crop_bg = 0x7f020010;
		public static final int ic_pageindicator_current = 0x7f020016;
		public static final int ic_pageindicator_default = 0x7f020017;
		public static final int k_actionbar_press_bg = 0x7f020047;
		public static final int loading_circle_big = 0x7f020018;
		public static final int locker_main_icon = 0x7f020019;
		public static final int locker_notification_push = 0x7f02001a;
		public static final int mine_bg_selector = 0x7f02001c;
		public static final int personal_indicator_bottom_divider = 0x7f020031;
		public static final int phone_bg = 0x7f020032;
		public static final int share_icon = 0x7f020034;
		public static final int theme_bg = 0x7f020035;
		public static final int theme_btn_bg = 0x7f020036;
		public static final int theme_btn_bg_progress = 0x7f020037;
		public static final int theme_btn_bg_selected = 0x7f020038;
		public static final int theme_btn_selector = 0x7f020039;
		public static final int theme_preview_quit_dialog_img = 0x7f02003a;
		public static final int theme_title_delete = 0x7f02003b;
		public static final int transparent_drawable = 0x7f020048;
	}

	public static final class id {
		public static final int active = 0x7f090020;
		public static final int cancel_btn = 0x7f090014;
		public static final int container = 0x7f090028;
		public static final int content = 0x7f090013;
		public static final int dialog_theme_preview_quit_bg_img = 0x7f090016;
		public static final int dialog_theme_preview_quit_cancel_btn = 0x7f090018;
		public static final int dialog_theme_preview_quit_describe_text = 0x7f090017;
		public static final int dialog_theme_preview_quit_ok_btn = 0x7f090019;
		public static final int guide_word_content = 0x7f09001b;
		public static final int guide_word_title = 0x7f09001a;
		public static final int image_theme_preview = 0x7f09002a;
		public static final int inactive = 0x7f09001f;
		public static final int indicator_view = 0x7f090023;
		public static final int loading_text = 0x7f090027;
		public static final int loading_view = 0x7f090026;
		public static final int ok_btn = 0x7f090015;
		public static final int preview_content = 0x7f090021;
		public static final int theme_controll = 0x7f090025;
		public static final int theme_detail = 0x7f090029;
		public static final int theme_preview_pager = 0x7f090022;
		public static final int theme_tips = 0x7f090024;
	}

	public static final class layout {
		public static final int bottom_style_dialog = 0x7f030000;
		public static final int dialog_theme_preview_quit = 0x7f030001;
		public static final int locker_guide_install_layout = 0x7f030003;
		public static final int page_indicator_marker = 0x7f030005;
		public static final int theme_detail = 0x7f030006;
		public static final int theme_loading_dialog = 0x7f030007;
		public static final int theme_main_activity = 0x7f030008;
		public static final int theme_viewpager_item = 0x7f030009;
	}

	public static final class string {
		public static final int locker_guide_content_word = 0x7f060000;
		public static final int locker_guide_uninstall_word = 0x7f060001;
		public static final int theme_detail_btn_apply = 0x7f060002;
		public static final int theme_detail_btn_download = 0x7f060003;
		public static final int theme_detail_btn_update = 0x7f060004;
		public static final int theme_preview_quit_dialog_exit_text = 0x7f060005;
		public static final int theme_preview_quit_dialog_installed_theme_description = 0x7f060006;
		public static final int theme_preview_quit_dialog_installed_theme_ok_btn_text = 0x7f060007;
		public static final int theme_preview_quit_dialog_uninstalled_theme_description = 0x7f060008;
		public static final int theme_preview_quit_dialog_uninstalled_theme_ok_btn_text = 0x7f060009;
		public static final int theme_push_locker_notification_message1_content = 0x7f06000a;
		public static final int theme_push_locker_notification_message1_title = 0x7f06000b;
		public static final int theme_push_locker_notification_message2_content = 0x7f06000c;
		public static final int theme_push_locker_notification_message2_title = 0x7f06000d;
	}

	public static final class style {
		public static final int AppTheme = 0x7f0b0000;
		public static final int SmartDialogStyle = 0x7f0b0001;
		public static final int dialogWindowAnim = 0x7f0b0002;
		public static final int divider_line_horizontal = 0x7f0b0003;
		public static final int divider_line_vertical = 0x7f0b0004;
	}

	public static final class styleable {
		public static final int[] Icons = { 0x7f010001, 0x7f010002, 0x7f010003 };
		public static final int Icons_icon = 0x00000001;
		public static final int Icons_icon_name = 0x00000000;
		public static final int Icons_icon_type = 0x00000002;
		public static final int[] PageIndicator = { 0x7f010004 };
		public static final int PageIndicator_windowSize = 0x00000000;
		public static final int[] ThemeConfigs = { 0x7f01000d, 0x7f01000e,
				0x7f01000f };
		public static final int ThemeConfigs_config_drawable = 0x00000001;
		public static final int ThemeConfigs_config_name = 0x00000000;
		public static final int ThemeConfigs_config_value = 0x00000002;
		public static final int[] ThemeInfo = { 0x7f010010, 0x7f010011,
				0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016,
				0x7f010017 };
		public static final int ThemeInfo_author = 0x00000001;
		public static final int ThemeInfo_id = 0x00000000;
		public static final int ThemeInfo_name = 0x00000002;
		public static final int ThemeInfo_src = 0x00000006;
		public static final int ThemeInfo_themeVersion = 0x00000007;
		public static final int ThemeInfo_uptime = 0x00000003;
		public static final int ThemeInfo_version = 0x00000005;
		public static final int ThemeInfo_versionName = 0x00000004;
	}
}
