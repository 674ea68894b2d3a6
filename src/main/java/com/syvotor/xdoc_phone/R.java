package com.syvotor.xdoc_phone;

public final class R {
  private R() {}

  public static final class anim {
    public static int rotate_anim = 0x7f020030;

    private anim() {}
  }

  public static final class color {
    public static int accent_primary = 0x7f05001b;
    public static int bg_normal = 0x7f050022;
    public static int bg_selected = 0x7f050023;
    public static int black = 0x7f050024;
    public static int blue = 0x7f050025;
    public static int buildstack_backcolor = 0x7f05002c;
    public static int card_bg = 0x7f050031;
    public static int colorAccent = 0x7f050036;
    public static int colorPrimary = 0x7f050037;
    public static int colorPrimaryDark = 0x7f050038;
    public static int color_apricot = 0x7f050039;
    public static int color_beige = 0x7f05003a;
    public static int color_black = 0x7f05003b;
    public static int color_charcoal = 0x7f05003c;
    public static int color_coffee = 0x7f05003d;
    public static int color_dark_brown = 0x7f05003e;
    public static int color_dark_cyan = 0x7f05003f;
    public static int color_dark_gray = 0x7f050040;
    public static int color_dark_green = 0x7f050041;
    public static int color_eye_green = 0x7f050042;
    public static int color_graphite = 0x7f050043;
    public static int color_light_blue = 0x7f050044;
    public static int color_light_gray = 0x7f050045;
    public static int color_light_pink = 0x7f050046;
    public static int color_light_yellow = 0x7f050047;
    public static int color_mint = 0x7f050048;
    public static int color_navy = 0x7f050049;
    public static int color_parchment = 0x7f05004a;
    public static int color_warm_black = 0x7f05004b;
    public static int color_white = 0x7f05004c;
    public static int colorblack = 0x7f05004d;
    public static int connect_blue = 0x7f05004e;
    public static int connect_blue_light = 0x7f05004f;
    public static int connected_green = 0x7f050050;
    public static int editxbg_color = 0x7f05007b;
    public static int purple_200 = 0x7f05031a;
    public static int purple_500 = 0x7f05031b;
    public static int purple_700 = 0x7f05031c;
    public static int shadow_light = 0x7f050323;
    public static int teal_200 = 0x7f05032a;
    public static int teal_700 = 0x7f05032b;
    public static int text1_color = 0x7f05032c;
    public static int text2_color = 0x7f05032d;
    public static int text_primary = 0x7f05032e;
    public static int text_secondary = 0x7f05032f;
    public static int text_tertiary = 0x7f050330;
    public static int white = 0x7f050333;

    private color() {}
  }

  public static final class dimen {
    public static int device_popup_width = 0x7f06008f;
    public static int dp_1 = 0x7f060092;
    public static int dp_12 = 0x7f060093;
    public static int dp_16 = 0x7f060094;
    public static int dp_2 = 0x7f060095;
    public static int dp_20 = 0x7f060096;
    public static int dp_24 = 0x7f060097;
    public static int dp_32 = 0x7f060098;
    public static int dp_35 = 0x7f060099;
    public static int dp_4 = 0x7f06009a;
    public static int dp_40 = 0x7f06009b;
    public static int dp_43 = 0x7f06009c;
    public static int dp_48 = 0x7f06009d;
    public static int dp_6 = 0x7f06009e;
    public static int dp_67 = 0x7f06009f;
    public static int dp_8 = 0x7f0600a0;
    public static int radius_12 = 0x7f06032c;
    public static int radius_24 = 0x7f06032d;
    public static int status_bar_height = 0x7f06032e;
    public static int text_12 = 0x7f06032f;
    public static int text_14 = 0x7f060330;
    public static int text_15 = 0x7f060331;
    public static int text_16 = 0x7f060332;
    public static int text_18 = 0x7f060333;
    public static int text_20 = 0x7f060334;
    public static int text_23 = 0x7f060335;

    private dimen() {}
  }

  public static final class drawable {
    public static int arrow_right = 0x7f070078;
    public static int button_agree_shape = 0x7f070083;
    public static int button_disagree_shape = 0x7f070084;
    public static int card_bg = 0x7f070085;
    public static int check_small = 0x7f070086;
    public static int circle_bg_accent = 0x7f070087;
    public static int circle_bg_accent1 = 0x7f070088;
    public static int closebtn = 0x7f070089;
    public static int connect_state_bg = 0x7f07008a;
    public static int connected_bg = 0x7f07008b;
    public static int delete = 0x7f07008c;
    public static int device_reflesh = 0x7f070092;
    public static int device_watch = 0x7f070093;
    public static int dialog_privacy_shape = 0x7f070094;
    public static int document = 0x7f070095;
    public static int file_plus = 0x7f070096;
    public static int file_powerpoint_icon = 0x7f070097;
    public static int file_save = 0x7f070098;
    public static int file_word_icon = 0x7f070099;
    public static int fileearmarktext = 0x7f07009a;
    public static int fileearmarktextfill = 0x7f07009b;
    public static int folder = 0x7f07009c;
    public static int folder_plus = 0x7f07009d;
    public static int gear = 0x7f07009e;
    public static int gearfill = 0x7f07009f;
    public static int ic_arrow_down = 0x7f0700a1;
    public static int ic_edit = 0x7f0700aa;
    public static int ic_info = 0x7f0700ab;
    public static int ic_launcher_background = 0x7f0700ad;
    public static int ic_launcher_foreground = 0x7f0700ae;
    public static int ic_left = 0x7f0700af;
    public static int ic_save = 0x7f0700b7;
    public static int ic_wifi = 0x7f0700b9;
    public static int icon_fileearmarktextfill_tinted = 0x7f0700ba;
    public static int import_file = 0x7f0700bb;
    public static int item_floder_type = 0x7f0700bd;
    public static int item_image_type = 0x7f0700be;
    public static int item_option = 0x7f0700bf;
    public static int item_selected = 0x7f0700c0;
    public static int item_txt_type = 0x7f0700c1;
    public static int layoutbackground = 0x7f0700c2;
    public static int lefts = 0x7f0700c3;
    public static int move = 0x7f0700d9;
    public static int nav_document_selected = 0x7f0700ff;
    public static int nav_document_selector = 0x7f070100;
    public static int nav_document_unselect = 0x7f070101;
    public static int nav_settings_selected = 0x7f070102;
    public static int nav_settings_selector = 0x7f070103;
    public static int nav_settings_unselect = 0x7f070104;
    public static int nav_transfer_selected = 0x7f070105;
    public static int nav_transfer_selector = 0x7f070106;
    public static int nav_transfer_unselect = 0x7f070107;
    public static int new_file = 0x7f070109;
    public static int new_floder = 0x7f07010a;
    public static int ourter_document = 0x7f070118;
    public static int photos = 0x7f070119;
    public static int popup_bg = 0x7f07011a;
    public static int progress_background = 0x7f07011b;
    public static int qrcode = 0x7f07011c;
    public static int radius_shape = 0x7f07011d;
    public static int rename = 0x7f07011e;
    public static int selectionmenu = 0x7f07011f;
    public static int send = 0x7f070120;
    public static int settings = 0x7f070121;
    public static int settings_vip = 0x7f070122;
    public static int synresourcecicon = 0x7f070123;
    public static int synresourcecicon2 = 0x7f070124;
    public static int toast_background = 0x7f070126;
    public static int unknown = 0x7f070129;
    public static int upload = 0x7f07012a;
    public static int uploadfill = 0x7f07012b;
    public static int watch = 0x7f07012c;
    public static int zip = 0x7f07012d;

    private drawable() {}
  }

  public static final class id {
    public static int agreement = 0x7f080044;
    public static int back_contact = 0x7f080054;
    public static int btnEdit = 0x7f08005c;
    public static int btn_agree = 0x7f08005d;
    public static int btn_back = 0x7f08005e;
    public static int btn_cancel = 0x7f08005f;
    public static int btn_clear_files = 0x7f080060;
    public static int btn_confirm = 0x7f080061;
    public static int btn_copy_qq = 0x7f080062;
    public static int btn_disagree = 0x7f080063;
    public static int btn_next_page = 0x7f080064;
    public static int btn_prev_page = 0x7f080065;
    public static int btn_select_file = 0x7f080066;
    public static int btn_start = 0x7f080067;
    public static int contectUS = 0x7f08007d;
    public static int cv_uncheck = 0x7f080088;
    public static int device_name = 0x7f080094;
    public static int device_reflesh = 0x7f080095;
    public static int doc_popup_item_delete = 0x7f08009d;
    public static int doc_popup_item_move = 0x7f08009e;
    public static int doc_popup_item_rename = 0x7f08009f;
    public static int doc_popup_item_transfer = 0x7f0800a0;
    public static int document = 0x7f0800a1;
    public static int edit_text = 0x7f0800ae;
    public static int empty_view = 0x7f0800b2;
    public static int et_filename = 0x7f0800b8;
    public static int imageView = 0x7f0800e0;
    public static int imageView2 = 0x7f0800e1;
    public static int importFile = 0x7f0800e2;
    public static int itemImage = 0x7f0800e8;
    public static int itemProgressText = 0x7f0800e9;
    public static int itemSettings = 0x7f0800ea;
    public static int itemText = 0x7f0800eb;
    public static int itemTime = 0x7f0800ec;
    public static int iv_check = 0x7f0800ee;
    public static int iv_check_color10 = 0x7f0800ef;
    public static int iv_check_color11 = 0x7f0800f0;
    public static int iv_check_color12 = 0x7f0800f1;
    public static int iv_check_color13 = 0x7f0800f2;
    public static int iv_check_color14 = 0x7f0800f3;
    public static int iv_check_color15 = 0x7f0800f4;
    public static int iv_check_color16 = 0x7f0800f5;
    public static int iv_check_color17 = 0x7f0800f6;
    public static int iv_check_color18 = 0x7f0800f7;
    public static int iv_check_color19 = 0x7f0800f8;
    public static int iv_check_color20 = 0x7f0800f9;
    public static int iv_check_color3 = 0x7f0800fa;
    public static int iv_check_color4 = 0x7f0800fb;
    public static int iv_check_color5 = 0x7f0800fc;
    public static int iv_check_color6 = 0x7f0800fd;
    public static int iv_check_color7 = 0x7f0800fe;
    public static int iv_check_color8 = 0x7f0800ff;
    public static int iv_check_color9 = 0x7f080100;
    public static int iv_check_green = 0x7f080101;
    public static int iv_check_white = 0x7f080102;
    public static int iv_delete_file = 0x7f080103;
    public static int iv_file_icon = 0x7f080104;
    public static int iv_qrcode = 0x7f080105;
    public static int iv_selected_file_icon = 0x7f080106;
    public static int layout_check = 0x7f08010b;
    public static int list_view_ducument = 0x7f080114;
    public static int list_view_moving_file = 0x7f080115;
    public static int ll_btn_bottom = 0x7f080116;
    public static int ll_cancel_device = 0x7f080117;
    public static int ll_connect_state = 0x7f080118;
    public static int ll_device_popup_mask = 0x7f080119;
    public static int ll_empty = 0x7f08011a;
    public static int ll_file_select_dialog = 0x7f08011b;
    public static int ll_font_minus = 0x7f08011c;
    public static int ll_font_plus = 0x7f08011d;
    public static int ll_loading = 0x7f08011e;
    public static int ll_local_file = 0x7f08011f;
    public static int ll_mask = 0x7f080120;
    public static int ll_no_device = 0x7f080121;
    public static int ll_selected_files = 0x7f080122;
    public static int ll_wifi_transfer = 0x7f080123;
    public static int lv_devices = 0x7f080124;
    public static int nav_graph = 0x7f080161;
    public static int nav_host_fragment = 0x7f080162;
    public static int nav_view = 0x7f080164;
    public static int newFile = 0x7f08016d;
    public static int newFolder = 0x7f08016e;
    public static int page_buttons_container = 0x7f080188;
    public static int privacyPolicy = 0x7f080197;
    public static int progressBar = 0x7f080198;
    public static int progress_container = 0x7f08019a;
    public static int progress_text = 0x7f08019c;
    public static int rv_file_list = 0x7f0801a8;
    public static int rv_selected_files = 0x7f0801a9;
    public static int rv_transfer_logs = 0x7f0801aa;
    public static int scroll_view_edit = 0x7f0801b4;
    public static int scroll_view_read = 0x7f0801b5;
    public static int settings = 0x7f0801c4;
    public static int settings_recycler_item = 0x7f0801c5;
    public static int stackedSmallImage = 0x7f0801db;
    public static int textFileName = 0x7f0801f8;
    public static int text_content = 0x7f0801fd;
    public static int title = 0x7f080208;
    public static int toast_icon = 0x7f08020b;
    public static int toast_text = 0x7f08020c;
    public static int toolbar = 0x7f08020e;
    public static int transfer = 0x7f080212;
    public static int tv_close = 0x7f08021e;
    public static int tv_content = 0x7f08021f;
    public static int tv_device_name = 0x7f080220;
    public static int tv_file_name = 0x7f080221;
    public static int tv_file_size = 0x7f080222;
    public static int tv_font_size = 0x7f080223;
    public static int tv_ip_port = 0x7f080224;
    public static int tv_log_content = 0x7f080225;
    public static int tv_no_file = 0x7f080226;
    public static int tv_qq_group = 0x7f080227;
    public static int tv_qr_tip1 = 0x7f080228;
    public static int tv_qr_tip2 = 0x7f080229;
    public static int tv_selected_count = 0x7f08022a;
    public static int tv_selected_file_name = 0x7f08022b;
    public static int tv_selected_file_size = 0x7f08022c;
    public static int tv_status = 0x7f08022d;
    public static int tv_title = 0x7f08022e;
    public static int tv_title1 = 0x7f08022f;
    public static int tv_title2 = 0x7f080230;
    public static int tv_version = 0x7f080231;
    public static int tv_white_color = 0x7f080232;
    public static int tv_white_color10 = 0x7f080233;
    public static int tv_white_color11 = 0x7f080234;
    public static int tv_white_color12 = 0x7f080235;
    public static int tv_white_color13 = 0x7f080236;
    public static int tv_white_color14 = 0x7f080237;
    public static int tv_white_color16 = 0x7f080238;
    public static int tv_white_color17 = 0x7f080239;
    public static int tv_white_color18 = 0x7f08023a;
    public static int tv_white_color19 = 0x7f08023b;
    public static int tv_white_color2 = 0x7f08023c;
    public static int tv_white_color20 = 0x7f08023d;
    public static int tv_white_color21 = 0x7f08023e;
    public static int tv_white_color3 = 0x7f08023f;
    public static int tv_white_color4 = 0x7f080240;
    public static int tv_white_color5 = 0x7f080241;
    public static int tv_white_color6 = 0x7f080242;
    public static int tv_white_color7 = 0x7f080243;
    public static int tv_white_color8 = 0x7f080244;
    public static int tv_white_color9 = 0x7f080245;
    public static int tv_wifi_tip = 0x7f080246;
    public static int view_colo10_circle = 0x7f08024d;
    public static int view_colo11_circle = 0x7f08024e;
    public static int view_colo12_circle = 0x7f08024f;
    public static int view_colo13_circle = 0x7f080250;
    public static int view_colo14_circle = 0x7f080251;
    public static int view_colo15_circle = 0x7f080252;
    public static int view_colo16_circle = 0x7f080253;
    public static int view_colo17_circle = 0x7f080254;
    public static int view_colo18_circle = 0x7f080255;
    public static int view_colo19_circle = 0x7f080256;
    public static int view_colo20_circle = 0x7f080257;
    public static int view_colo9_circle = 0x7f080258;
    public static int view_color3_circle = 0x7f080259;
    public static int view_color4_circle = 0x7f08025a;
    public static int view_color5_circle = 0x7f08025b;
    public static int view_color6_circle = 0x7f08025c;
    public static int view_color7_circle = 0x7f08025d;
    public static int view_color8_circle = 0x7f08025e;
    public static int view_green_circle = 0x7f08025f;
    public static int view_white_circle = 0x7f080265;

    private id() {}
  }

  public static final class layout {
    public static int activity_contact_us = 0x7f0b001c;
    public static int activity_edit_file = 0x7f0b001d;
    public static int activity_main_phone = 0x7f0b001e;
    public static int activity_wifi_transfer = 0x7f0b001f;
    public static int circle_blue = 0x7f0b0020;
    public static int circle_stroke_gray = 0x7f0b0021;
    public static int custom_toast = 0x7f0b0023;
    public static int dialog_new_file = 0x7f0b0033;
    public static int dialog_privacy_show = 0x7f0b0034;
    public static int documimport = 0x7f0b0035;
    public static int file_select = 0x7f0b0036;
    public static int fragment_document = 0x7f0b0037;
    public static int fragment_settings = 0x7f0b0038;
    public static int fragment_transfer = 0x7f0b0039;
    public static int item_file_select = 0x7f0b003c;
    public static int item_selected = 0x7f0b003d;
    public static int item_transfer_log = 0x7f0b003e;
    public static int list_item_view = 0x7f0b003f;
    public static int list_item_viewspace = 0x7f0b0040;
    public static int moving_file = 0x7f0b0054;
    public static int moving_file_item_view = 0x7f0b0055;
    public static int settings_recycler_item = 0x7f0b007f;

    private layout() {}
  }

  public static final class menu {
    public static int bottom_nav_menu = 0x7f0d0000;
    public static int document_popup_menu = 0x7f0d0001;
    public static int transfer_popup_menu = 0x7f0d0002;

    private menu() {}
  }

  public static final class mipmap {
    public static int appicon = 0x7f0e0000;
    public static int ic_launcher = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class navigation {
    public static int nav_graph = 0x7f0f0000;

    private navigation() {}
  }

  public static final class string {
    public static int app_name = 0x7f12001c;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f13000b;
    public static int Button = 0x7f130120;
    public static int Button_ColorPrimary = 0x7f130121;
    public static int MaterialButtonTheme = 0x7f130139;
    public static int Theme_Xdoc_phone = 0x7f130278;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f150000;
    public static int data_extraction_rules = 0x7f150001;
    public static int file_paths = 0x7f150002;

    private xml() {}
  }
}
