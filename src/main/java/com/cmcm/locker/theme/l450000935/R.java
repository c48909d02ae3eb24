package com.cmcm.locker.theme.l450000935;

public final class R {
    public static final class attr {
        public static final int icon_name = 0x7f010001;
        public static final int icon = 0x7f010002;
        public static final int icon_type = 0x7f010003;
        public static final int windowSize = 0x7f010004;
        public static final int font = 0x7f010005;
        public static final int showType = 0x7f010006;
        public static final int boxImage = 0x7f010007;
        public static final int coverImage = 0x7f010008;
        public static final int hourImage = 0x7f010009;
        public static final int minuteImage = 0x7f01000a;
        public static final int secondImage = 0x7f01000b;
        public static final int smoothRotate = 0x7f01000c;
        public static final int config_name = 0x7f01000d;
        public static final int config_drawable = 0x7f01000e;
        public static final int config_value = 0x7f01000f;
        public static final int id = 0x7f010010;
        public static final int uptime = 0x7f010013;
        public static final int versionName = 0x7f010014;
        public static final int version = 0x7f010015;
        public static final int themeVersion = 0x7f010017;
        public static final int author = 0x7f010011;
        public static final int src = 0x7f010016;
        public static final int name = 0x7f010012;
        public static final int fontPath = 0x7f010000;
        public static final int edgeColor = 0x7f010031;
        public static final int vertical = 0x7f010032;
        public static final int fixAlign = 0x7f010033;
        public static final int iconSet = 0x7f010036;
        public static final int showDesc = 0x7f010037;
        public static final int type = 0x7f010026;
        public static final int button0 = 0x7f010018;
        public static final int button1 = 0x7f010019;
        public static final int button2 = 0x7f01001a;
        public static final int button3 = 0x7f01001b;
        public static final int button4 = 0x7f01001c;
        public static final int button5 = 0x7f01001d;
        public static final int button6 = 0x7f01001e;
        public static final int button7 = 0x7f01001f;
        public static final int button8 = 0x7f010020;
        public static final int button9 = 0x7f010021;
        public static final int buttonBack = 0x7f010022;
        public static final int buttonDel = 0x7f010023;
        public static final int buttonBackground = 0x7f010024;
        public static final int numStyle = 0x7f010025;
        public static final int dot0 = 0x7f010027;
        public static final int dot1 = 0x7f010028;
        public static final int dot2 = 0x7f010029;
        public static final int dot3 = 0x7f01002a;
        public static final int dot4 = 0x7f01002b;
        public static final int dot5 = 0x7f01002c;
        public static final int dot6 = 0x7f01002d;
        public static final int dot7 = 0x7f01002e;
        public static final int dot8 = 0x7f01002f;
        public static final int lineColor = 0x7f010030;
        public static final int horizontalImage = 0x7f010034;
        public static final int verticalImage = 0x7f010035;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int battery=0x7f020001;
        public static final int battery_0=0x7f020002;
        public static final int battery_100=0x7f020003;
        public static final int battery_20=0x7f020004;
        public static final int battery_40=0x7f020005;
        public static final int battery_60=0x7f020006;
        public static final int battery_80=0x7f020007;
        public static final int battery_charging=0x7f020008;
        public static final int blur_wallpaper=0x7f020009;
        public static final int bottom_style_dialog_btn_selector=0x7f02000a;
        public static final int box=0x7f02000b;
        public static final int button_high_light=0x7f02000c;
        public static final int camera=0x7f02000d;
        public static final int circle_66_black=0x7f02000e;
        public static final int cm_locker_logo=0x7f02000f;
        public static final int crop_bg=0x7f020010;
        public static final int delete=0x7f020011;
        public static final int gp_pic1=0x7f020012;
        public static final int gp_pic2=0x7f020013;
        public static final int gp_pic3=0x7f020014;
        public static final int hour_hand=0x7f020015;
        public static final int ic_pageindicator_current=0x7f020016;
        public static final int ic_pageindicator_default=0x7f020017;
        public static final int loading_circle_big=0x7f020018;
        public static final int locker_main_icon=0x7f020019;
        public static final int locker_notification_push=0x7f02001a;
        public static final int main_icon=0x7f02001b;
        public static final int mine_bg_selector=0x7f02001c;
        public static final int minute_hand=0x7f02001d;
        public static final int number_0=0x7f02001e;
        public static final int number_1=0x7f02001f;
        public static final int number_2=0x7f020020;
        public static final int number_3=0x7f020021;
        public static final int number_4=0x7f020022;
        public static final int number_5=0x7f020023;
        public static final int number_6=0x7f020024;
        public static final int number_7=0x7f020025;
        public static final int number_8=0x7f020026;
        public static final int number_9=0x7f020027;
        public static final int pattern_1=0x7f020028;
        public static final int pattern_2=0x7f020029;
        public static final int pattern_3=0x7f02002a;
        public static final int pattern_4=0x7f02002b;
        public static final int pattern_5=0x7f02002c;
        public static final int pattern_6=0x7f02002d;
        public static final int pattern_7=0x7f02002e;
        public static final int pattern_8=0x7f02002f;
        public static final int pattern_9=0x7f020030;
        public static final int personal_indicator_bottom_divider=0x7f020031;
        public static final int phone_bg=0x7f020032;
        public static final int second_hand=0x7f020033;
        public static final int share_icon=0x7f020034;
        public static final int theme_bg=0x7f020035;
        public static final int theme_btn_bg=0x7f020036;
        public static final int theme_btn_bg_progress=0x7f020037;
        public static final int theme_btn_bg_selected=0x7f020038;
        public static final int theme_btn_selector=0x7f020039;
        public static final int theme_preview_quit_dialog_img=0x7f02003a;
        public static final int theme_title_delete=0x7f02003b;
        public static final int wallpaper=0x7f02003c;
        public static final int weather=0x7f02003d;
        public static final int weather_cloud=0x7f02003e;
        public static final int weather_dust=0x7f02003f;
        public static final int weather_ice=0x7f020040;
        public static final int weather_no_data=0x7f020041;
        public static final int weather_rainy=0x7f020042;
        public static final int weather_snow=0x7f020043;
        public static final int weather_sun=0x7f020044;
        public static final int weather_wind=0x7f020045;
        public static final int bottom_dialog_btn_color=0x7f020046;
        public static final int k_actionbar_press_bg=0x7f020047;
        public static final int transparent_drawable=0x7f020048;
    }
    public static final class dimen  {
        public static final int date_text_size=0x7f070000;
        public static final int time_style2_size=0x7f070001;
        public static final int time_style5_size=0x7f070002;
        public static final int time_text_size=0x7f070003;
        public static final int weather_style1_icon_size=0x7f070004;
        public static final int weather_style2_icon_size=0x7f070005;
        public static final int weather_style4_icon_size=0x7f070006;
        public static final int weather_style5_icon_size=0x7f070007;
        public static final int weather_time_zone_icon_size=0x7f070008;
        public static final int dialog_choice_item_height=0x7f070009;
        public static final int weather_style2_size=0x7f07000a;
        public static final int workspace_margin_top=0x7f07000b;
    }
    public static final class color  {
        public static final int dialog_divider_color=0x7f080002;
        public static final int style_white=0x7f080006;
        public static final int white=0x7f080008;
        public static final int darker_gray=0x7f080001;
        public static final int message_background=0x7f080004;
        public static final int locker_guide_word_color=0x7f080003;
        public static final int personal_text_color=0x7f080005;
        public static final int theme_bg=0x7f080007;
        public static final int black=0x7f080000;
    }
    public static final class style  {
        public static final int SmartDialogStyle=0x7f0b0001;
        public static final int AppTheme=0x7f0b0000;
        public static final int dialogWindowAnim=0x7f0b0002;
        public static final int divider_line_horizontal=0x7f0b0003;
        public static final int divider_line_vertical=0x7f0b0004;
    }
    public static final class anim  {
        public static final int dialog_exit_anim=0x7f040000;
    }
    public static final class animator  {
        public static final int info_aside=0x7f050000;
    }
    public static final class string {
        public static final int theme_detail_btn_apply=0x7f060002;
        public static final int theme_detail_btn_download=0x7f060003;
        public static final int theme_detail_btn_update=0x7f060004;
        public static final int theme_preview_quit_dialog_exit_text=0x7f060005;
        public static final int theme_preview_quit_dialog_installed_theme_description=0x7f060006;
        public static final int theme_preview_quit_dialog_installed_theme_ok_btn_text=0x7f060007;
        public static final int theme_preview_quit_dialog_uninstalled_theme_description=0x7f060008;
        public static final int theme_preview_quit_dialog_uninstalled_theme_ok_btn_text=0x7f060009;
        public static final int theme_push_locker_notification_message1_content=0x7f06000a;
        public static final int theme_push_locker_notification_message1_title=0x7f06000b;
        public static final int theme_push_locker_notification_message2_content=0x7f06000c;
        public static final int theme_push_locker_notification_message2_title=0x7f06000d;
        public static final int app_version_name=0x7f06000f;
        public static final int app_name=0x7f06000e;
        public static final int courier_font=0x7f060010;
        public static final int custom_font=0x7f060011;
        public static final int theme_author=0x7f060012;
        public static final int theme_title=0x7f060013;
        public static final int thin_font=0x7f060014;
        public static final int locker_guide_content_word=0x7f060000;
        public static final int locker_guide_uninstall_word=0x7f060001;
    }
    public static final class id {
        public static final int loading_text=0x7f090027;
        public static final int loading_view=0x7f090026;
        public static final int container=0x7f090028;
        public static final int theme_detail=0x7f090029;
        public static final int image_theme_preview=0x7f09002a;
        public static final int unlock_number_view=0x7f09002b;
        public static final int unlock_pattern_view=0x7f09002c;
        public static final int indicator_view=0x7f090023;
        public static final int theme_preview_pager=0x7f090022;
        public static final int preview_content=0x7f090021;
        public static final int theme_controll=0x7f090025;
        public static final int theme_tips=0x7f090024;
        public static final int active=0x7f090020;
        public static final int inactive=0x7f09001f;
        public static final int date=0x7f09001d;
        public static final int weather=0x7f09001e;
        public static final int info=0x7f09001c;
        public static final int guide_word_title=0x7f09001a;
        public static final int guide_word_content=0x7f09001b;
        public static final int content=0x7f090013;
        public static final int cancel_btn=0x7f090014;
        public static final int ok_btn=0x7f090015;
        public static final int dialog_theme_preview_quit_bg_img=0x7f090016;
        public static final int dialog_theme_preview_quit_describe_text=0x7f090017;
        public static final int dialog_theme_preview_quit_cancel_btn=0x7f090018;
        public static final int dialog_theme_preview_quit_ok_btn=0x7f090019;
        public static final int theme_clock=0x7f090004;
        public static final int theme_time=0x7f09000f;
        public static final int theme_temperature=0x7f09000e;
        public static final int theme_power=0x7f09000d;
        public static final int theme_music=0x7f09000c;
        public static final int theme_date=0x7f090005;
        public static final int theme_datew=0x7f090006;
        public static final int theme_week=0x7f090012;
        public static final int theme_camera=0x7f090003;
        public static final int theme_battery=0x7f090002;
        public static final int theme_messages=0x7f090009;
        public static final int theme_alarm=0x7f090000;
        public static final int theme_unlock=0x7f090010;
        public static final int theme_weather=0x7f090011;
        public static final int theme_am_pm=0x7f090001;
        public static final int theme_hour=0x7f090008;
        public static final int theme_minute=0x7f09000a;
        public static final int theme_month=0x7f09000b;
        public static final int theme_day=0x7f090007;
    }
    public static final class integer {
        public static final int theme_tag=0x7f0a0000;
    }
    public static final class layout {
        public static final int bottom_style_dialog = 0x7f030000;
        public static final int dialog_theme_preview_quit = 0x7f030001;
        public static final int layout_expend = 0x7f030002;
        public static final int locker_guide_install_layout = 0x7f030003;
        public static final int theme_detail = 0x7f030006;
        public static final int theme_loading_dialog = 0x7f030007;
        public static final int theme_main_activity = 0x7f030008;
        public static final int theme_viewpager_item = 0x7f030009;
        public static final int unlock_pattern = 0x7f03000b;
        public static final int unlock_tips = 0x7f03000c;
        public static final int page_indicator_marker = 0x7f030005;
        public static final int unlock_number = 0x7f03000a;
        public static final int main = 0x7f030004;
    }
    public static final class styleable {
        public static final int[] Icons = {
            0x7f010001, 0x7f010002, 0x7f010003
        };
        public static final int[] PageIndicator = {
            0x7f010004
        };
        public static final int[] StyleTextView = {
            0x7f010005
        };
        public static final int[] ThemeAlarmView = {
            0x7f010006
        };
        public static final int[] ThemeClockView = {
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a,
            0x7f01000b, 0x7f01000c
        };
        public static final int[] ThemeConfigs = {
            0x7f01000d, 0x7f01000e, 0x7f01000f
        };
        public static final int[] ThemeInfo = {
        	0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013,
            0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017
        };
        public static final int[] ThemeNumberUnlockView = {
            0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b,
            0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f,
            0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023,
            0x7f010024, 0x7f010025
        };
        public static final int[] ThemePatternUnlockView = {
        	0x7f010026, 0x7f010027, 0x7f010028, 0x7f010029,
            0x7f01002a, 0x7f01002b, 0x7f01002c, 0x7f01002d,
            0x7f01002e, 0x7f01002f, 0x7f010030
        };
        public static final int[] ThemeShaderView = {
            0x7f010000, 0x7f010031, 0x7f010032
        };
        public static final int[] ThemeTextView = {
            0x7f010000, 0x7f010033
        };
        public static final int[] ThemeUnlockTip = {
            0x7f010034, 0x7f010035
        };
        public static final int[] ThemeWeatherIconView = {
            0x7f010036
        };
        public static final int[] ThemeWeatherTextView = {
            0x7f010000, 0x7f010037
        };
        public static final int Icons_icon = 1;
        public static final int Icons_icon_name = 0;
        public static final int Icons_icon_type = 2;
        public static final int PageIndicator_windowSize = 0;
        public static final int StyleTextView_font = 0;
        public static final int ThemeAlarmView_showType = 0;
        public static final int ThemeClockView_boxImage = 0;
        public static final int ThemeClockView_coverImage = 1;
        public static final int ThemeClockView_hourImage = 2;
        public static final int ThemeClockView_minuteImage = 3;
        public static final int ThemeClockView_secondImage = 4;
        public static final int ThemeClockView_smoothRotate = 5;
        public static final int ThemeConfigs_config_drawable = 1;
        public static final int ThemeConfigs_config_name = 0;
        public static final int ThemeConfigs_config_value = 2;

        public static final int ThemeInfo_id = 0;
        public static final int ThemeInfo_uptime = 3;
        public static final int ThemeInfo_versionName  = 4;
        public static final int ThemeInfo_version = 5;
        public static final int ThemeInfo_themeVersion  = 7;
        public static final int ThemeInfo_author = 1;
        public static final int ThemeInfo_src = 6;
        public static final int ThemeInfo_name = 2;

        public static final int ThemeNumberUnlockView_button0 = 0;
        public static final int ThemeNumberUnlockView_button1 = 1;
        public static final int ThemeNumberUnlockView_button2 = 2;
        public static final int ThemeNumberUnlockView_button3 = 3;
        public static final int ThemeNumberUnlockView_button4 = 4;
        public static final int ThemeNumberUnlockView_button5 = 5;
        public static final int ThemeNumberUnlockView_button6 = 6;
        public static final int ThemeNumberUnlockView_button7 = 7;
        public static final int ThemeNumberUnlockView_button8 = 8;
        public static final int ThemeNumberUnlockView_button9 = 9;
        public static final int ThemeNumberUnlockView_buttonBack = 10;
        public static final int ThemeNumberUnlockView_buttonDel = 11;
        public static final int ThemeNumberUnlockView_buttonBackground = 12;
        public static final int ThemeNumberUnlockView_numStyle = 13;

        public static final int ThemePatternUnlockView_type = 0;
        public static final int ThemePatternUnlockView_dot0 = 1;
        public static final int ThemePatternUnlockView_dot1 = 2;
        public static final int ThemePatternUnlockView_dot2 = 3;
        public static final int ThemePatternUnlockView_dot3 = 4;
        public static final int ThemePatternUnlockView_dot4 = 5;
        public static final int ThemePatternUnlockView_dot5 = 6;
        public static final int ThemePatternUnlockView_dot6 = 7;
        public static final int ThemePatternUnlockView_dot7 = 8;
        public static final int ThemePatternUnlockView_dot8 = 9;
        public static final int ThemePatternUnlockView_lineColor = 10;

        public static final int ThemeShaderView_edgeColor = 1;
        public static final int ThemeShaderView_fontPath = 0;
        public static final int ThemeShaderView_vertical = 2;
        public static final int ThemeTextView_fixAlign = 1;
        public static final int ThemeTextView_fontPath = 0;

        public static final int ThemeUnlockTip_horizontalImage = 0;
        public static final int ThemeUnlockTip_verticalImage = 1;
        public static final int ThemeWeatherIconView_iconSet = 0;

        public static final int ThemeWeatherTextView_fontPath = 0;
        public static final int ThemeWeatherTextView_showDesc = 1;
    }
}
