package com.dorsavik.sunflo;

public final class R {
  private R() {}

  public static final class anim {
    public static int in_activity = 2130772004;

    public static int out_activity = 2130772020;

    public static int protocol_shake = 2130772021;

    private anim() {}
  }

  public static final class color {
    public static int Blue_700 = 2131099648;

    public static int Blue_800 = 2131099649;

    public static int GM2_grey_800 = 2131099650;

    public static int Indigo_700 = 2131099651;

    public static int Indigo_800 = 2131099652;

    public static int Pink_700 = 2131099653;

    public static int Pink_800 = 2131099654;

    public static int Purple_700 = 2131099655;

    public static int Purple_800 = 2131099656;

    public static int Red_700 = 2131099657;

    public static int Red_800 = 2131099658;

    public static int Teal_700 = 2131099659;

    public static int Teal_800 = 2131099660;

    public static int accent_device_default = 2131099686;

    public static int accent_material_light = 2131099688;

    public static int accessibility_focus_highlight = 2131099689;

    public static int autofill_background_material_dark = 2131099692;

    public static int autofill_background_material_light = 2131099693;

    public static int autofilled_highlight = 2131099694;

    public static int background_cache_hint_selector_device_default = 2131099695;

    private color() {}
  }

  public static final class drawable {
    public static int aliauth_agree = 2131230839;

    public static int aliauth_agree_not = 2131230840;

    public static int close_icon = 2131230866;

    public static int ic_pdf_preview_back = 2131230979;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231120;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231121;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231122;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231123;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231124;

    public static int page_background_color = 2131231138;

    public static int pdf_preview_action_background = 2131231142;

    public static int rn_edit_text_material = 2131231145;

    public static int src_assets_images_back = 2131231149;

    public static int src_assets_images_camera_camera_album = 2131231150;

    public static int src_assets_images_camera_camera_auto_close = 2131231151;

    public static int src_assets_images_camera_camera_auto_open = 2131231152;

    public static int src_assets_images_camera_camera_flash_auto = 2131231153;

    public static int src_assets_images_camera_camera_flash_off = 2131231154;

    public static int src_assets_images_camera_camera_flash_on = 2131231155;

    public static int src_assets_images_camera_camera_guide = 2131231156;

    public static int src_assets_images_camera_camera_pdf = 2131231157;

    public static int src_assets_images_camera_camera_switch = 2131231158;

    public static int src_assets_images_checkbox_on = 2131231159;

    public static int src_assets_images_close = 2131231160;

    public static int src_assets_images_eye_close = 2131231161;

    public static int src_assets_images_eye_open = 2131231162;

    public static int src_assets_images_guide = 2131231163;

    public static int src_assets_images_handle_cut = 2131231164;

    public static int src_assets_images_handle_delete = 2131231165;

    public static int src_assets_images_handle_ok = 2131231166;

    public static int src_assets_images_handle_return = 2131231167;

    public static int src_assets_images_handle_rotate = 2131231168;

    public static int src_assets_images_history_arrow_down = 2131231169;

    public static int src_assets_images_home_empty = 2131231170;

    public static int src_assets_images_home_vip = 2131231171;

    public static int src_assets_images_indicatordetail_lower_limit = 2131231172;

    public static int src_assets_images_indicatordetail_upper_limit = 2131231173;

    public static int src_assets_images_launcher_app_logo = 2131231174;

    public static int src_assets_images_main_camera = 2131231175;

    public static int src_assets_images_main_history_sel = 2131231176;

    public static int src_assets_images_main_history_unsel = 2131231177;

    public static int src_assets_images_main_home_selected = 2131231178;

    public static int src_assets_images_main_home_unselect = 2131231179;

    public static int src_assets_images_main_search_select = 2131231180;

    public static int src_assets_images_main_search_unsel = 2131231181;

    public static int src_assets_images_main_wo_selected = 2131231182;

    public static int src_assets_images_main_wo_unselect = 2131231183;

    public static int src_assets_images_me_cellphone = 2131231184;

    public static int src_assets_images_me_customer_service = 2131231185;

    public static int src_assets_images_me_management = 2131231186;

    public static int src_assets_images_me_more = 2131231187;

    public static int src_assets_images_me_psw = 2131231188;

    public static int src_assets_images_me_report_sort = 2131231189;

    public static int src_assets_images_me_switch_patient = 2131231190;

    public static int src_assets_images_member_ai = 2131231191;

    public static int src_assets_images_member_alipay = 2131231192;

    public static int src_assets_images_member_close = 2131231193;

    public static int src_assets_images_member_explain = 2131231194;

    public static int src_assets_images_member_ocr = 2131231195;

    public static int src_assets_images_member_privacy = 2131231196;

    public static int src_assets_images_member_search = 2131231197;

    public static int src_assets_images_member_wechat = 2131231198;

    public static int src_assets_images_more = 2131231199;

    public static int src_assets_images_next = 2131231200;

    public static int src_assets_images_picedit_return = 2131231201;

    public static int src_assets_images_plus = 2131231202;

    public static int src_assets_images_refresh = 2131231203;

    public static int src_assets_images_search = 2131231204;

    public static int src_assets_images_search_calendar = 2131231205;

    public static int src_assets_images_search_empty = 2131231206;

    public static int src_assets_images_search_filter = 2131231207;

    public static int src_assets_images_send = 2131231208;

    public static int src_assets_images_set_agreement = 2131231209;

    public static int src_assets_images_set_bug_report = 2131231210;

    public static int src_assets_images_set_check_update = 2131231211;

    public static int src_assets_images_set_privacy = 2131231212;

    public static int src_assets_images_set_seal = 2131231213;

    public static int src_assets_images_sort_manage_edit = 2131231214;

    public static int src_assets_images_test_cbcesr20260501 = 2131231215;

    public static int src_assets_images_test_cbchscrpesr20260301 = 2131231216;

    public static int src_assets_images_test_gastroscopy20250501 = 2131231217;

    public static int src_assets_images_test_gastroscopy20250916 = 2131231218;

    public static int src_assets_images_test_gastroscopy20260501 = 2131231219;

    public static int src_assets_images_test_liverrenallipid20260301 = 2131231220;

    public static int src_assets_images_test_liverrenallipidhscrp20260201 = 2131231221;

    public static int src_assets_images_test_liverrenalmyocardialenzymescrp20260501 = 2131231222;

    public static int src_assets_images_warning_close = 2131231223;

    private drawable() {}
  }

  public static final class id {
    public static int iv_back = 2131362148;

    public static int iv_icon = 2131362149;

    public static int ll_back = 2131362165;

    public static int pdf_preview_back = 2131362287;

    public static int pdf_preview_convert = 2131362288;

    public static int pdf_preview_footer = 2131362289;

    public static int pdf_preview_header = 2131362290;

    public static int pdf_preview_page = 2131362291;

    public static int pdf_preview_title = 2131362292;

    public static int pdf_preview_view = 2131362293;

    public static int rl_title = 2131362321;

    public static int tv_slogan = 2131362461;

    public static int tv_title = 2131362462;

    public static int v_status = 2131362469;

    public static int wv_content = 2131362492;

    private id() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427399;

    private integer() {}
  }

  public static final class layout {
    public static int activity_pdf_preview = 2131558428;

    public static int activity_privacy = 2131558429;

    public static int aliauth_custom_layout = 2131558432;

    private layout() {}
  }

  public static final class mipmap {
    public static int aliauth_agree = 2131755008;

    public static int aliauth_agree_not = 2131755009;

    public static int close = 2131755010;

    public static int ic_launcher = 2131755011;

    public static int ic_launcher_round = 2131755012;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131886080;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131951645;

    public static int react_native_dev_server_ip = 2131951924;

    public static int send_log = 2131951934;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2132017165;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2132148224;

    public static int shortcuts = 2132148233;

    private xml() {}
  }
}
