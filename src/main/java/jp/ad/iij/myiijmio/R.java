package jp.ad.iij.myiijmio;

public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f06006e;

    public static int iconBackground = 0x7f06006f;

    public static int splashprimary = 0x7f06031b;
  }
  public static final class drawable {
    private drawable() {}

    public static int app_icon = 0x7f080077;

    public static int bg_bottom_sheet_top_rounded = 0x7f08007b;

    public static int bg_sheet_card = 0x7f08007c;

    public static int ic_chevron_left = 0x7f0800a9;

    public static int ic_chevron_right = 0x7f0800aa;

    public static int icon_key = 0x7f0800ba;

    public static int node_modules_reactnativeelementdropdown_src_assets_close = 0x7f080105;

    public static int node_modules_reactnativeelementdropdown_src_assets_down = 0x7f080106;

    public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 0x7f080107;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080108;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080109;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08010a;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08010b;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08010c;

    public static int rn_edit_text_material = 0x7f08011e;

    public static int small_icon_myiijmio = 0x7f080121;

    public static int splash_image = 0x7f080122;

    public static int splashscreen = 0x7f080123;

    public static int src_assets_images_agreementplan = 0x7f080124;

    public static int src_assets_images_app_title = 0x7f080125;

    public static int src_assets_images_banner_common_arrow = 0x7f080126;

    public static int src_assets_images_banner_contract_only_page_icon = 0x7f080127;

    public static int src_assets_images_banner_guide_icon = 0x7f080128;

    public static int src_assets_images_bgplanwraptitle = 0x7f080129;

    public static int src_assets_images_caution_icon = 0x7f08012a;

    public static int src_assets_images_chargedetailicon = 0x7f08012b;

    public static int src_assets_images_chargeicon = 0x7f08012c;

    public static int src_assets_images_contractnav1 = 0x7f08012d;

    public static int src_assets_images_contractnav2 = 0x7f08012e;

    public static int src_assets_images_contractnav3 = 0x7f08012f;

    public static int src_assets_images_contractnav4 = 0x7f080130;

    public static int src_assets_images_contractnav5 = 0x7f080131;

    public static int src_assets_images_contractnav6 = 0x7f080132;

    public static int src_assets_images_edit = 0x7f080133;

    public static int src_assets_images_exit_icon = 0x7f080134;

    public static int src_assets_images_forget_icon = 0x7f080135;

    public static int src_assets_images_graf = 0x7f080136;

    public static int src_assets_images_icon_info_gray = 0x7f080137;

    public static int src_assets_images_icon_news = 0x7f080138;

    public static int src_assets_images_icon_sim = 0x7f080139;

    public static int src_assets_images_identity_verification = 0x7f08013a;

    public static int src_assets_images_left_mark = 0x7f08013b;

    public static int src_assets_images_m_close = 0x7f08013c;

    public static int src_assets_images_maintenance = 0x7f08013d;

    public static int src_assets_images_navi_bg_agreement = 0x7f08013e;

    public static int src_assets_images_navi_bg_agreement_on = 0x7f08013f;

    public static int src_assets_images_navi_bg_data = 0x7f080140;

    public static int src_assets_images_navi_bg_data_on = 0x7f080141;

    public static int src_assets_images_navi_bg_price = 0x7f080142;

    public static int src_assets_images_navi_bg_price_on = 0x7f080143;

    public static int src_assets_images_navi_bg_top = 0x7f080144;

    public static int src_assets_images_navi_bg_top_on = 0x7f080145;

    public static int src_assets_images_navi_bg_trouble = 0x7f080146;

    public static int src_assets_images_navi_bg_trouble_on = 0x7f080147;

    public static int src_assets_images_qafaq = 0x7f080148;

    public static int src_assets_images_qanav2 = 0x7f080149;

    public static int src_assets_images_qanav3 = 0x7f08014a;

    public static int src_assets_images_qanav4 = 0x7f08014b;

    public static int src_assets_images_qanav5 = 0x7f08014c;

    public static int src_assets_images_reload = 0x7f08014d;

    public static int src_assets_images_right_mark = 0x7f08014e;

    public static int src_assets_images_to_top = 0x7f08014f;

    public static int src_assets_images_walkthrough1 = 0x7f080150;

    public static int src_assets_images_walkthrough2 = 0x7f080151;

    public static int src_assets_images_walkthrough3 = 0x7f080152;

    public static int src_assets_images_yen = 0x7f080153;

    public static int widget_background = 0x7f080158;

    public static int widget_background_error = 0x7f080159;

    public static int widget_page_btn = 0x7f08015a;

    public static int widget_toggle_off = 0x7f08015b;

    public static int widget_toggle_on = 0x7f08015c;

    public static int widget_toggle_thumb_off = 0x7f08015d;

    public static int widget_toggle_thumb_on = 0x7f08015e;
  }
  public static final class id {
    private id() {}

    public static int block_info = 0x7f09006f;

    public static int body_container = 0x7f090071;

    public static int btn_debug_corrupt = 0x7f090077;

    public static int btn_next = 0x7f090078;

    public static int btn_prev = 0x7f090079;

    public static int content_container = 0x7f09009b;

    public static int error_container = 0x7f0900d1;

    public static int header_container = 0x7f0900f9;

    public static int iv_app_icon = 0x7f090111;

    public static int iv_error_lock = 0x7f090112;

    public static int line1_container = 0x7f09011d;

    public static int line1_row = 0x7f09011e;

    public static int line2_container = 0x7f09011f;

    public static int line2_row = 0x7f090120;

    public static int line3_container = 0x7f090122;

    public static int line3_row = 0x7f090123;

    public static int lineListView = 0x7f090124;

    public static int pagination_container = 0x7f0901b9;

    public static int progress_bar = 0x7f0901c9;

    public static int progress_bar1 = 0x7f0901ca;

    public static int progress_bar2 = 0x7f0901cb;

    public static int progress_bar3 = 0x7f0901cc;

    public static int rowSelectedLine = 0x7f0901e4;

    public static int row_remain = 0x7f0901e6;

    public static int toggle_row = 0x7f090249;

    public static int toggle_switch = 0x7f09024a;

    public static int toggle_thumb_off = 0x7f09024b;

    public static int toggle_thumb_on = 0x7f09024c;

    public static int tvCheck = 0x7f09025d;

    public static int tvDataInfo = 0x7f09025e;

    public static int tvSelectedLine = 0x7f09025f;

    public static int tvTelNo = 0x7f090260;

    public static int tv_amount = 0x7f090261;

    public static int tv_current_page = 0x7f090262;

    public static int tv_error_message = 0x7f090263;

    public static int tv_header_title = 0x7f090264;

    public static int tv_line1_amount = 0x7f090265;

    public static int tv_line1_label = 0x7f090266;

    public static int tv_line1_remain = 0x7f090267;

    public static int tv_line1_tel = 0x7f090268;

    public static int tv_line2_amount = 0x7f090269;

    public static int tv_line2_label = 0x7f09026a;

    public static int tv_line2_remain = 0x7f09026b;

    public static int tv_line2_tel = 0x7f09026c;

    public static int tv_line3_amount = 0x7f09026d;

    public static int tv_line3_label = 0x7f09026e;

    public static int tv_line3_remain = 0x7f09026f;

    public static int tv_line3_tel = 0x7f090270;

    public static int tv_page = 0x7f090271;

    public static int tv_remain = 0x7f090272;

    public static int tv_remain_label = 0x7f090273;

    public static int tv_tel = 0x7f090274;

    public static int tv_toggle_label = 0x7f090275;

    public static int tv_toggle_off_text = 0x7f090276;

    public static int tv_toggle_on_text = 0x7f090277;

    public static int tv_update_time = 0x7f090278;

    public static int widget_root = 0x7f09028e;
  }
  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0044;
  }
  public static final class layout {
    private layout() {}

    public static int activity_widget_config = 0x7f0c001c;

    public static int bottom_sheet_line_selection = 0x7f0c001f;

    public static int launch_screen = 0x7f0c0037;

    public static int widget_data_list = 0x7f0c0091;

    public static int widget_data_list_preview = 0x7f0c0092;

    public static int widget_list_item = 0x7f0c0093;

    public static int widget_single_line = 0x7f0c0094;

    public static int widget_single_line_preview = 0x7f0c0095;

    public static int widget_single_line_toggle = 0x7f0c0096;

    public static int widget_single_line_toggle_preview = 0x7f0c0097;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;
  }
  public static final class raw {
    private raw() {}

    public static int globalsign_root_r46 = 0x7f100001;

    public static int keep = 0x7f100002;
  }
  public static final class string {
    private string() {}

    public static int AGREEMENT_URL = 0x7f110000;

    public static int ANNOUNCE_JSON_URL = 0x7f110001;

    public static int AOSBOX_URL = 0x7f110002;

    public static int API_DOMAIN = 0x7f110003;

    public static int APP_USE_GUIDE_URL = 0x7f110004;

    public static int AUTH_FORGET_URL = 0x7f110005;

    public static int CALL_FLAT_RATE_OFFER_ENDPOINT = 0x7f110006;

    public static int CAMPAIGN_INFO_ENDPOINT = 0x7f110007;

    public static int CAUTION_5G_OPTION_EXTERNAL_URL = 0x7f110008;

    public static int CHANGE_ACCOUNT_INFO_ENDPOINT = 0x7f110009;

    public static int CHANGE_CREDIT_CARD_ENDPOINT = 0x7f11000a;

    public static int CHANGE_INFORMATION_MAIL_SETTING_ENDPOINT = 0x7f11000b;

    public static int CHANGE_SIM_CARD_IDENTIFICATION_EXTERNAL_URL = 0x7f11000c;

    public static int CONTRACTOR_ONLY_PAGE_ENDPOINT = 0x7f11000d;

    public static int CONTRACT_API_ENDPOINT = 0x7f11000e;

    public static int CONTRACT_PROVISIONS_EXTERNAL_URL = 0x7f11000f;

    public static int COUPON_STATUS_API_ENDPOINT = 0x7f110010;

    public static int CUSTOMER_BILLING_ENDPOINT = 0x7f110011;

    public static int CUSTOMER_IDENTIFICATION_ENDPOINT = 0x7f110012;

    public static int DATA_CHARGE_URL = 0x7f110013;

    public static int DATA_TRAFFIC_API_ENDPOINT = 0x7f110014;

    public static int DETECT_REPLACE_API_ENDPOINT = 0x7f110015;

    public static int DISABILITY_INFORMATION_URL = 0x7f110016;

    public static int DNS_FILTERING_ENDPOINT = 0x7f110017;

    public static int ESIM_ACTIVATE_CONFIRM_ENDPOINT = 0x7f110018;

    public static int FAMILY_DISCOUNT_ENDPOINT = 0x7f110019;

    public static int FAMILY_DISCOUNT_INFO_ENDPOINT = 0x7f11001a;

    public static int FAQ_URL = 0x7f11001b;

    public static int FEE_API_ENDPOINT = 0x7f11001c;

    public static int FILTER_SUPPORT_URL = 0x7f11001d;

    public static int FIVEG_SWITCH_ENDPOINT = 0x7f11001e;

    public static int FRONT_DOMAIN = 0x7f11001f;

    public static int FRONT_OPEN_EXTERNAL_URL_PREFIX = 0x7f110020;

    public static int FRONT_SIGN_ON_ENDPOINT = 0x7f110021;

    public static int FRONT_TOKEN_ENDPOINT = 0x7f110022;

    public static int HDC_CHANGE_PLAN_ENDPOINT = 0x7f110023;

    public static int HDC_CHANGE_SIM_SIZE_ENDPOINT = 0x7f110024;

    public static int HDC_DATA_CHARGE_LOG_ENDPOINT = 0x7f110025;

    public static int HDC_DATA_PRESENT_ENDPOINT = 0x7f110026;

    public static int HDC_DATA_SHARE_OPTION_ENDPOINT = 0x7f110027;

    public static int HDC_MOBILE_OPTION_FROM_CONTRACT_ENDPOINT = 0x7f110028;

    public static int HDC_OPTION_ENDPOINT = 0x7f110029;

    public static int HDC_SHARE_OPTION_ENDPOINT = 0x7f11002a;

    public static int HDC_SIM_CHANGE_ENDPOINT = 0x7f11002b;

    public static int HDC_SIM_INFO_ENDPOINT = 0x7f11002c;

    public static int HDC_VICE_OPTION_ENDPOINT = 0x7f11002d;

    public static int HDD_CHANGE_PLAN_ENDPOINT = 0x7f11002e;

    public static int HDD_CHANGE_SIM_SIZE_ENDPOINT = 0x7f11002f;

    public static int HDD_DATA_CHARGE_LOG_ENDPOINT = 0x7f110030;

    public static int HDD_DATA_CHARGE_URL = 0x7f110031;

    public static int HDD_FIVEG_SWITCH_ENDPOINT = 0x7f110032;

    public static int HDD_MOBILE_OPTION_FROM_CONTRACT_ENDPOINT = 0x7f110033;

    public static int HDD_OPTION_ENDPOINT = 0x7f110034;

    public static int HDD_SIM_CHANGE_ENDPOINT = 0x7f110035;

    public static int HDD_SIM_INFO_ENDPOINT = 0x7f110036;

    public static int HDD_VICE_OPTION_ENDPOINT = 0x7f110037;

    public static int IDENTITY_STATUS_API_ENDPOINT = 0x7f110038;

    public static int IFILTER_URL = 0x7f110039;

    public static int IIJMIOWIFI_URL = 0x7f11003a;

    public static int IMPORTANT_EXPLANATION_EXTERNAL_URL = 0x7f11003b;

    public static int INFORMATION_DESK_URL = 0x7f11003c;

    public static int KARAKURI_URL = 0x7f11003d;

    public static int LINE_INFO_API_ENDPOINT = 0x7f11003e;

    public static int LINE_SUSPENDED_ENDPOINT = 0x7f11003f;

    public static int L_TIKE_URL = 0x7f110040;

    public static int MAINTENANCE_INFORMATION_URL = 0x7f110041;

    public static int MCAFEE_URL = 0x7f110042;

    public static int MIMAMORI_URL = 0x7f110043;

    public static int MYPERMI_URL = 0x7f110044;

    public static int NEWS_URL = 0x7f110045;

    public static int OPERATION_URL = 0x7f110046;

    public static int PAST_DATA_TRAFFIC_API_ENDPOINT = 0x7f110047;

    public static int PRIVACY_POLICY_AGREEMENT_URL = 0x7f110048;

    public static int PRIVACY_POLICY_URL = 0x7f110049;

    public static int PROFILE_DOWNLOAD_URL = 0x7f11004a;

    public static int RUSUDEN_URL = 0x7f11004b;

    public static int TABUHO_URL = 0x7f11004c;

    public static int TOKEN_API_ENDPOINT = 0x7f11004d;

    public static int TREND_URL = 0x7f11004e;

    public static int USEN_URL = 0x7f11004f;

    public static int VOICE_OPTION_ANSWER_EXTERNAL_URL = 0x7f110050;

    public static int VOICE_OPTION_CATCH_EXTERNAL_URL = 0x7f110051;

    public static int app_name = 0x7f11006f;

    public static int gcm_defaultSenderId = 0x7f1100c8;

    public static int google_api_key = 0x7f1100cc;

    public static int google_app_id = 0x7f1100cd;

    public static int google_crash_reporting_api_key = 0x7f1100ce;

    public static int google_storage_bucket = 0x7f1100cf;

    public static int project_id = 0x7f11014d;

    public static int react_native_dev_server_ip = 0x7f11014f;

    public static int widget_description = 0x7f110165;

    public static int widget_single_description = 0x7f110166;

    public static int widget_single_toggle_description = 0x7f110167;
  }
  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;

    public static int SplashScreenTheme = 0x7f1201c2;

    public static int WidgetConfigDialogTheme = 0x7f1204af;
  }
  public static final class xml {
    private xml() {}

    public static int data_list_widget_info = 0x7f140000;

    public static int network_security_config = 0x7f140002;

    public static int single_line_widget_info = 0x7f140004;

    public static int single_line_widget_toggle_info = 0x7f140005;
  }
}
