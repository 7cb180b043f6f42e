package com.telmelio.ai;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int slide_in_bottom = 2130772016;
        public static int slide_out_bottom = 2130772017;
        public static int stay = 2130772018;
    }

    public static final class array {
        private array() {}

        public static int com_google_android_gms_fonts_certs = 2130903041;
        public static int com_google_android_gms_fonts_certs_dev = 2130903042;
        public static int com_google_android_gms_fonts_certs_prod = 2130903043;
        public static int preloaded_fonts = 2130903049;
    }

    public static final class color {
        private color() {}

        public static int background = 2131099677;
        public static int black = 2131099683;
        public static int blue_200 = 2131099684;
        public static int blue_500 = 2131099685;
        public static int blue_700 = 2131099686;
        public static int colorAccent = 2131099705;
        public static int colorBackground = 2131099706;
        public static int colorError = 2131099707;
        public static int colorPrimary = 2131099708;
        public static int colorPrimaryDark = 2131099709;
        public static int colorText = 2131099710;
        public static int custom_chatbox_color = 2131099722;
        public static int green = 2131099769;
        public static int grey = 2131099770;
        public static int ic_launcher_background = 2131099773;
        public static int inputbox_background = 2131099774;
        public static int light_bg = 2131099775;
        public static int primary_dark_blue = 2131100434;
        public static int purple_200 = 2131100443;
        public static int teal_200 = 2131100456;
        public static int teal_700 = 2131100457;
        public static int text_black = 2131100458;
        public static int white = 2131100463;
    }

    public static final class dimen {
        private dimen() {}

        public static int keyboard_action_key_margin = 2131165346;
        public static int keyboard_action_text_size = 2131165347;
        public static int keyboard_function_key_margin = 2131165348;
        public static int keyboard_key_height = 2131165349;
        public static int keyboard_key_margin = 2131165350;
        public static int keyboard_key_text_size = 2131165351;
        public static int keyboard_min_key_width = 2131165352;
        public static int keyboard_padding_horizontal = 2131165353;
        public static int keyboard_row_margin_bottom = 2131165354;
        public static int keyboard_row_padding_top = 2131165355;
    }

    public static final class drawable {
        private drawable() {}

        public static int adaptive_rainbow_border_button_bg = 2131230843;
        public static int ai_command_button_bg = 2131230844;
        public static int arrow_back = 2131230845;
        public static int arrow_down = 2131230846;
        public static int arrow_next = 2131230847;
        public static int arrow_rise = 2131230848;
        public static int arrow_up = 2131230849;
        public static int bg_blue = 2131230852;
        public static int bg_data = 2131230853;
        public static int bg_gradient_round_blue = 2131230854;
        public static int bg_main_dashboard = 2131230855;
        public static int bg_me = 2131230856;
        public static int bg_send_message = 2131230857;
        public static int bg_status_bar = 2131230858;
        public static int bot_message = 2131230859;
        public static int bot_svgrepo_com = 2131230860;
        public static int button_copy = 2131230870;
        public static int button_mic_black = 2131230871;
        public static int button_mic_white = 2131230872;
        public static int button_more = 2131230873;
        public static int button_share = 2131230874;
        public static int campaign_logo = 2131230875;
        public static int center_image = 2131230876;
        public static int circle_button = 2131230877;
        public static int circular_close_button = 2131230878;
        public static int circular_white_button = 2131230879;
        public static int claim_screenshot1 = 2131230880;
        public static int clipboard_preview_bg = 2131230881;
        public static int cloud_model_icon = 2131230882;
        public static int command_button_bg = 2131230883;
        public static int command_confirm_button_bg = 2131230884;
        public static int command_message_card_bg = 2131230885;
        public static int connect_bg = 2131230905;
        public static int dc_facebook = 2131230907;
        public static int dc_gogole = 2131230908;
        public static int dc_google_calendar = 2131230909;
        public static int dc_instagram = 2131230910;
        public static int dc_metamask = 2131230911;
        public static int dc_twitter = 2131230912;
        public static int dc_youtube = 2131230913;
        public static int delete_account = 2131230916;
        public static int delete_account_alert = 2131230917;
        public static int delete_button_bg = 2131230918;
        public static int delete_data = 2131230919;
        public static int enter_button_selector = 2131230925;
        public static int exclamation = 2131230927;
        public static int fingerprint = 2131230928;
        public static int gem_ai_credits = 2131230931;
        public static int gem_bonus = 2131230932;
        public static int glassmorphism_background = 2131230933;
        public static int glassmorphism_key_button = 2131230934;
        public static int glassmorphism_mic_button = 2131230935;
        public static int glow_ring = 2131230936;
        public static int gradient_background = 2131230939;
        public static int green_check = 2131230940;
        public static int ic_arrow_next = 2131230944;
        public static int ic_bitcoin = 2131230945;
        public static int ic_camera = 2131230953;
        public static int ic_check = 2131230954;
        public static int ic_chevron_right = 2131230956;
        public static int ic_close = 2131230959;
        public static int ic_close_share = 2131230960;
        public static int ic_close_wallet = 2131230961;
        public static int ic_edit = 2131230965;
        public static int ic_emoji = 2131230967;
        public static int ic_error = 2131230968;
        public static int ic_expand = 2131230969;
        public static int ic_eye_off = 2131230971;
        public static int ic_eye_open = 2131230972;
        public static int ic_gallery = 2131230974;
        public static int ic_gmail = 2131230975;
        public static int ic_google_calendar = 2131230976;
        public static int ic_keyboard = 2131230979;
        public static int ic_keyboard_capslock = 2131230981;
        public static int ic_launcher_background = 2131230982;
        public static int ic_launcher_foreground = 2131230983;
        public static int ic_menu = 2131230987;
        public static int ic_menu_v1 = 2131230988;
        public static int ic_movie = 2131230990;
        public static int ic_redo = 2131230998;
        /**
         * 精炼按钮图标
         */
        public static int ic_refine_button = 2131230999;
        /**
         * 重新确定大小的图标
         */
        public static int ic_refine_button_sized = 2131231000;
        public static int ic_reward_points = 2131231002;
        /**
         * 发送图标
         */
        public static int ic_send = 2131231008;
        public static int ic_summary = 2131231015;
        /**
         * 翻译图标资源
         */
        public static int ic_translate = 2131231017;
        public static int ic_undo = 2131231018;
        public static int ic_voice_delete = 2131231019;
        public static int ic_wallet = 2131231020;
        public static int ic_wallet_active = 2131231021;
        public static int icon_camera = 2131231025;
        public static int icon_level_free = 2131231026;
        public static int icon_level_premium = 2131231027;
        public static int icon_level_pro = 2131231028;
        public static int icon_thunder = 2131231029;
        public static int ime_btn_back = 2131231030;
        /**
         * 精炼按钮图标资源
         */
        public static int ime_btn_refine = 2131231031;
        /**
         * 复制按钮图标资源
         */
        public static int ime_button_copy = 2131231032;
        public static int ime_carton_logo = 2131231033;
        public static int ime_carton_logo_right = 2131231034;
        public static int ime_keyboard = 2131231035;
        public static int ime_process_animation = 2131231036;
        public static int ime_process_check = 2131231037;
        public static int ime_process_close = 2131231038;
        public static int ime_recommand_btn_icon = 2131231039;
        public static int ime_voice_input = 2131231040;
        public static int input_text_box = 2131231042;
        public static int key_button_background = 2131231043;
        public static int keyboard_bg_glassmorphism = 2131231044;
        public static int keyboard_function_key_bg = 2131231045;
        public static int keyboard_gradient_background = 2131231046;
        public static int keyboard_letter_key_bg = 2131231047;
        public static int local_model_icon = 2131231049;
        public static int login_logo = 2131231052;
        public static int logo_calendar = 2131231053;
        public static int logo_hipin = 2131231054;
        public static int logo_location = 2131231055;
        public static int me_dashboard = 2131231077;
        public static int me_hipin_points = 2131231078;
        public static int me_myearning = 2131231079;
        public static int me_refer_reward = 2131231080;
        public static int me_referral = 2131231081;
        public static int me_settings = 2131231082;
        public static int me_stake = 2131231083;
        public static int me_survey = 2131231084;
        public static int me_task = 2131231085;
        public static int me_test_points = 2131231086;
        public static int me_wallet = 2131231087;
        public static int menu_aiapp = 2131231088;
        public static int menu_aiapp_active = 2131231089;
        public static int menu_askai = 2131231090;
        public static int menu_askai_active = 2131231091;
        public static int menu_data = 2131231092;
        public static int menu_data_active = 2131231093;
        public static int menu_input = 2131231094;
        public static int menu_input_active = 2131231095;
        public static int menu_me = 2131231096;
        public static int menu_me_active = 2131231097;
        public static int menu_mining = 2131231098;
        public static int menu_mining_active = 2131231099;
        public static int menu_my_ai = 2131231100;
        public static int menu_my_ai_active = 2131231101;
        public static int menu_news = 2131231102;
        public static int menu_news_active = 2131231103;
        public static int menu_stake = 2131231104;
        public static int menu_stake_active = 2131231105;
        public static int mic_button_background = 2131231106;
        public static int mic_button_gradient = 2131231107;
        public static int myai_pink_cicle = 2131231145;
        public static int octopus_background = 2131231163;
        public static int octopus_menu_send = 2131231164;
        public static int personal_data1 = 2131231165;
        public static int personal_data2 = 2131231166;
        public static int personal_data_1 = 2131231167;
        public static int personal_data_2 = 2131231168;
        public static int personal_data_3 = 2131231169;
        public static int pig_mic = 2131231170;
        public static int pin_logo = 2131231171;
        public static int pinailogo = 2131231172;
        public static int plan_type_free = 2131231173;
        public static int play = 2131231174;
        public static int profile_summary = 2131231177;
        public static int rainbow_border_button_bg = 2131231178;
        public static int recommendation_button_bg = 2131231179;
        public static int reminder_icon = 2131231180;
        public static int ripple_circle = 2131231181;
        public static int rounded_corner = 2131231182;
        public static int rounded_corner2 = 2131231183;
        public static int score_summary = 2131231184;
        public static int share_app_store_icon = 2131231185;
        public static int share_background_voice = 2131231186;
        public static int share_background_voice1 = 2131231187;
        public static int share_button = 2131231188;
        public static int share_download_icon = 2131231189;
        public static int share_google_play_icon = 2131231190;
        public static int share_logo = 2131231191;
        public static int share_more_icon = 2131231192;
        public static int share_qr_code = 2131231193;
        public static int share_telegram_icon = 2131231194;
        public static int share_twitter_icon = 2131231195;
        public static int shield = 2131231196;
        public static int stake_coin = 2131231197;
        public static int task_arrow_logo = 2131231199;
        public static int toolbar_button_bg = 2131231201;
        public static int toolbar_glassmorphism_button = 2131231202;
        public static int toolbar_mic_button_blue = 2131231203;
        public static int user_icon = 2131231206;
        public static int user_svgrepo_com = 2131231207;
        public static int wc_coinbase = 2131231211;
        public static int wc_metamask = 2131231212;
        public static int wc_okxwallet = 2131231213;
        public static int wc_trustwallet = 2131231214;
        public static int wc_walletconnect = 2131231215;
        public static int zoom_in = 2131231216;
    }

    public static final class font {
        private font() {}

        public static int abhaya_libre_bold = 2131296256;
        public static int alegreya_sans_sc_extrabold = 2131296257;
        public static int sf_pro_display_bold = 2131296258;
        public static int sf_pro_display_medium = 2131296259;
    }

    public static final class id {
        private id() {}

        public static int action_buttons = 2131361857;
        public static int action_close = 2131361858;
        public static int ai_command_text = 2131361875;
        public static int appIconsImage = 2131361889;
        public static int backgroundVideo = 2131361898;
        public static int bottom_action_area = 2131361907;
        public static int btn_ai_command = 2131361917;
        public static int btn_cancel = 2131361918;
        public static int btn_confirm = 2131361919;
        public static int btn_delete = 2131361920;
        public static int btn_delete_top = 2131361921;
        public static int btn_enter = 2131361922;
        public static int btn_enter_top = 2131361923;
        public static int btn_keyboard_mode = 2131361924;
        public static int btn_microphone = 2131361925;
        public static int btn_vallanix_settings = 2131361926;
        public static int btn_realtime_vioce = 2131361927;
        /**
         * 重做
         */
        public static int btn_redo = 2131361928;
        public static int btn_settings = 2131361929;
        public static int btn_space = 2131361930;
        public static int btn_switch_ime = 2131361931;
        public static int btn_undo = 2131361932;
        public static int btn_voice_mode = 2131361933;
        public static int buttons_center_animation = 2131361936;
        public static int cartoon_logo = 2131361942;
        public static int centerAnimation = 2131361944;
        public static int center_content_area = 2131361947;
        public static int clipboard_header_container = 2131361960;
        public static int default_recommendation_container = 2131361990;
        public static int draggable_area = 2131362015;
        public static int header = 2131362069;
        public static int hidden_controls = 2131362071;
        public static int historical_transcription_text = 2131362076;
        public static int key_0 = 2131362101;
        public static int key_1 = 2131362102;
        public static int key_123 = 2131362103;
        public static int key_123_back = 2131362104;
        public static int key_2 = 2131362105;
        public static int key_3 = 2131362106;
        public static int key_4 = 2131362107;
        public static int key_5 = 2131362108;
        public static int key_6 = 2131362109;
        public static int key_7 = 2131362110;
        public static int key_8 = 2131362111;
        public static int key_9 = 2131362112;
        public static int key_a = 2131362113;
        /**
         * ABC/符号切换
         */
        public static int key_abc = 2131362114;
        public static int key_ampersand = 2131362115;
        public static int key_apostrophe = 2131362116;
        public static int key_arrow_right = 2131362117;
        public static int key_at = 2131362118;
        public static int key_b = 2131362119;
        public static int key_backslash = 2131362120;
        public static int key_bitcoin = 2131362121;
        public static int key_c = 2131362122;
        public static int key_cent = 2131362123;
        public static int key_close_paren = 2131362124;
        public static int key_colon = 2131362125;
        public static int key_comma = 2131362126;
        public static int key_d = 2131362127;
        public static int key_dash = 2131362128;
        public static int key_delete = 2131362129;
        public static int key_divide = 2131362130;
        public static int key_dollar = 2131362131;
        public static int key_dollar_ext = 2131362132;
        public static int key_e = 2131362133;
        public static int key_equals = 2131362134;
        public static int key_euro = 2131362135;
        public static int key_exclamation = 2131362136;
        public static int key_f = 2131362137;
        public static int key_female = 2131362138;
        public static int key_g = 2131362139;
        public static int key_greater_than = 2131362140;
        public static int key_h = 2131362141;
        public static int key_i = 2131362142;
        public static int key_j = 2131362143;
        public static int key_k = 2131362144;
        public static int key_l = 2131362145;
        public static int key_left_brace = 2131362146;
        public static int key_left_bracket = 2131362147;
        public static int key_less_than = 2131362148;
        public static int key_m = 2131362149;
        public static int key_male = 2131362150;
        public static int key_more_symbols = 2131362151;
        public static int key_multiply = 2131362152;
        public static int key_n = 2131362153;
        public static int key_o = 2131362154;
        public static int key_omega = 2131362155;
        public static int key_open_paren = 2131362156;
        public static int key_p = 2131362157;
        public static int key_percent = 2131362158;
        public static int key_period = 2131362159;
        public static int key_pipe = 2131362160;
        public static int key_plus = 2131362161;
        public static int key_pound = 2131362162;
        public static int key_power = 2131362163;
        public static int key_q = 2131362164;
        public static int key_question = 2131362165;
        public static int key_quote = 2131362166;
        public static int key_r = 2131362167;
        public static int key_return = 2131362168;
        public static int key_right_brace = 2131362169;
        public static int key_right_bracket = 2131362170;
        public static int key_s = 2131362171;
        public static int key_semicolon = 2131362172;
        public static int key_semicolon_ext = 2131362173;
        public static int key_shift = 2131362174;
        public static int key_slash = 2131362175;
        public static int key_space = 2131362176;
        public static int key_t = 2131362177;
        public static int key_tilde = 2131362178;
        public static int key_u = 2131362179;
        public static int key_underscore = 2131362180;
        public static int key_v = 2131362181;
        public static int key_w = 2131362182;
        public static int key_x = 2131362183;
        public static int key_y = 2131362184;
        public static int key_yen = 2131362185;
        public static int key_z = 2131362186;
        public static int layeredContainer = 2131362188;
        public static int listening_animation = 2131362199;
        public static int menuButton = 2131362231;
        public static int messageText1 = 2131362233;
        public static int messageText2 = 2131362234;
        public static int message_card = 2131362235;
        public static int message_text = 2131362236;
        public static int mic_button_container = 2131362237;
        public static int original_toolbar = 2131362308;
        public static int processing_animation = 2131362332;
        public static int processing_container = 2131362333;
        public static int profileImageView = 2131362334;
        public static int progress_bar = 2131362336;
        public static int recommendation_row_1 = 2131362341;
        public static int recommendation_row_1_container = 2131362342;
        public static int recommendation_row_2 = 2131362343;
        public static int recommendation_row_2_container = 2131362344;
        public static int ripple_layer_1 = 2131362355;
        public static int ripple_layer_2 = 2131362356;
        public static int ripple_layer_3 = 2131362357;
        public static int ripple_layer_4 = 2131362358;
        public static int speakButton = 2131362407;
        public static int statusText = 2131362426;
        public static int status_text = 2131362428;
        public static int toolbar = 2131362470;
        public static int toolbar_btn_clipboard_close = 2131362471;
        public static int toolbar_btn_clipboard_copy = 2131362472;
        /**
         * 剪贴板工具栏功能ID
         */
        public static int toolbar_clipboard_preview_container = 2131362473;
        public static int toolbar_clipboard_preview_text = 2131362474;
        public static int toolbar_title = 2131362475;
        public static int top_buttons_container = 2131362479;
        public static int top_header_container = 2131362480;
        public static int transcription_animation = 2131362482;
        public static int transcription_container = 2131362483;
        public static int transcription_scroll = 2131362484;
        public static int transcription_text = 2131362485;
        public static int txt_cancel_hint = 2131362497;
        public static int txt_status = 2131362498;
        public static int wallet_webview = 2131362517;
        public static int working_text = 2131362525;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;
        public static int activity_wallet_webview = 2131558429;
        public static int bidding = 2131558430;
        public static int chat_item = 2131558433;
        public static int keyboard_toolbar_with_clipboard = 2131558455;
        public static int pin_command_keyboard = 2131558522;
        public static int pin_numbers_keyboard = 2131558523;
        public static int pin_qwerty_keyboard = 2131558524;
        public static int pin_symbols_keyboard = 2131558525;
        public static int pin_voice_keyboard = 2131558526;
        public static int processing_overlay = 2131558543;
    }

    public static final class menu {
        private menu() {}

        public static int menu_wallet_webview = 2131689472;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;
        public static int octopus = 2131755010;
        public static int octopus_foreground = 2131755011;
        public static int octopus_round = 2131755012;
    }

    public static final class raw {
        private raw() {}

        public static int ime_lisenting_animation = 2131951618;
        public static int ime_recoding_animation = 2131951619;
        public static int ime_stop_animation = 2131951620;
        public static int ime_working_animation = 2131951621;
        public static int main_ai_speaking = 2131951622;
        public static int main_ai_speaking1 = 2131951623;
        public static int main_ai_speaking2 = 2131951624;
        public static int main_ai_speaking3 = 2131951625;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2132017180;
        public static int biometric_error = 2132017182;
        public static int biometric_not_available = 2132017183;
        public static int biometric_not_enrolled = 2132017184;
        public static int biometric_prompt_cancel = 2132017186;
        public static int biometric_prompt_description = 2132017187;
        public static int biometric_prompt_subtitle = 2132017189;
        public static int biometric_prompt_title = 2132017190;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2132017210;
        public static int gcm_defaultSenderId = 2132017270;
        public static int google_api_key = 2132017274;
        public static int google_app_id = 2132017275;
        public static int google_crash_reporting_api_key = 2132017276;
        public static int google_storage_bucket = 2132017277;
        public static int project_id = 2132017454;
    }

    public static final class style {
        private style() {}

        public static int KeyboardActionKey = 2132082984;
        public static int KeyboardFunctionKey = 2132082985;
        public static int KeyboardIconKey = 2132082986;
        public static int KeyboardLetterKey = 2132082987;
        public static int KeyboardLetterKeyTopRow = 2132082988;
        public static int KeyboardSpaceKey = 2132082989;
        public static int Theme_LayoutTest = 2132083287;
        /**
         * 主题样式
         */
        public static int Theme_ORTGenAIDemo = 2132083365;
        public static int ToolbarGlassButton = 2132083480;
        public static int ToolbarMicButton = 2132083481;
        /**
         * 工具栏样式
         */
        public static int ToolbarTitleTextAppearance = 2132083482;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132213761;
        public static int data_extraction_rules = 2132213762;
        public static int file_paths = 2132213763;
        /**
         * 输入法配置XML资源ID
         */
        public static int input_method = 2132213766;
    }
}
