package com.dorsavik.sunflo;

/** Application-level resource IDs. */
public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static int in_activity = 2130772004;
        public static int out_activity = 2130772020;
        public static int protocol_shake = 2130772021;
    }

    public static final class color {
        private color() {}
        public static int Blue_700 = 2131034112;
        public static int Blue_800 = 2131034113;
        public static int GM2_grey_800 = 2131034114;
        public static int Indigo_700 = 2131034115;
        public static int Indigo_800 = 2131034116;
        public static int Pink_700 = 2131034117;
        public static int Pink_800 = 2131034118;
        public static int Purple_700 = 2131034119;
        public static int Purple_800 = 2131034120;
        public static int Red_700 = 2131034121;
        public static int Red_800 = 2131034122;
        public static int Teal_700 = 2131034123;
        public static int Teal_800 = 2131034124;
        public static int accent_device_default = 2131034150;
        public static int accent_material_light = 2131034152;
        public static int accessibility_focus_highlight = 2131034153;
        public static int autofill_background_material_dark = 2131034156;
        public static int autofill_background_material_light = 2131034157;
        public static int autofilled_highlight = 2131034158;
        public static int background_cache_hint_selector_device_default = 2131034159;
    }

    public static final class drawable {
        private drawable() {}
        public static int aliauth_agree = 2131165303;
        public static int aliauth_agree_not = 2131165304;
        public static int close_icon = 2131165328;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165437;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165438;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165439;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165440;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165441;
        public static int page_background_color = 2131165455;
        public static int rn_edit_text_material = 2131165460;
        public static int src_assets_images_back = 2131165462;
        public static int src_assets_images_camera_camera_album = 2131165463;
        public static int src_assets_images_camera_camera_flash_auto = 2131165464;
        public static int src_assets_images_camera_camera_flash_off = 2131165465;
        public static int src_assets_images_camera_camera_flash_on = 2131165466;
        public static int src_assets_images_camera_camera_switch = 2131165467;
        public static int src_assets_images_checkbox_on = 2131165468;
        public static int src_assets_images_close = 2131165469;
        public static int src_assets_images_eye_close = 2131165470;
        public static int src_assets_images_eye_open = 2131165471;
        public static int src_assets_images_guide = 2131165472;
        public static int src_assets_images_history_arrow_down = 2131165473;
        public static int src_assets_images_home_empty = 2131165474;
        public static int src_assets_images_home_vip = 2131165475;
        public static int src_assets_images_indicatordetail_lower_limit = 2131165476;
        public static int src_assets_images_indicatordetail_upper_limit = 2131165477;
        public static int src_assets_images_launcher_app_logo = 2131165478;
        public static int src_assets_images_magnify = 2131165479;
        public static int src_assets_images_main_camera = 2131165480;
        public static int src_assets_images_main_history_sel = 2131165481;
        public static int src_assets_images_main_history_unsel = 2131165482;
        public static int src_assets_images_main_home_selected = 2131165483;
        public static int src_assets_images_main_home_unselect = 2131165484;
        public static int src_assets_images_main_search_select = 2131165485;
        public static int src_assets_images_main_search_unsel = 2131165486;
        public static int src_assets_images_main_wo_selected = 2131165487;
        public static int src_assets_images_main_wo_unselect = 2131165488;
        public static int src_assets_images_me_cellphone = 2131165489;
        public static int src_assets_images_me_customer_service = 2131165490;
        public static int src_assets_images_me_management = 2131165491;
        public static int src_assets_images_me_more = 2131165492;
        public static int src_assets_images_me_psw = 2131165493;
        public static int src_assets_images_me_report_sort = 2131165494;
        public static int src_assets_images_me_switch_patient = 2131165495;
        public static int src_assets_images_member_ai = 2131165496;
        public static int src_assets_images_member_alipay = 2131165497;
        public static int src_assets_images_member_close = 2131165498;
        public static int src_assets_images_member_explain = 2131165499;
        public static int src_assets_images_member_ocr = 2131165500;
        public static int src_assets_images_member_privacy = 2131165501;
        public static int src_assets_images_member_search = 2131165502;
        public static int src_assets_images_member_wechat = 2131165503;
        public static int src_assets_images_more = 2131165504;
        public static int src_assets_images_next = 2131165505;
        public static int src_assets_images_picedit_return = 2131165506;
        public static int src_assets_images_plus = 2131165507;
        public static int src_assets_images_refresh = 2131165508;
        public static int src_assets_images_search = 2131165509;
        public static int src_assets_images_search_calendar = 2131165510;
        public static int src_assets_images_search_empty = 2131165511;
        public static int src_assets_images_search_filter = 2131165512;
        public static int src_assets_images_send = 2131165513;
        public static int src_assets_images_set_agreement = 2131165514;
        public static int src_assets_images_set_bug_report = 2131165515;
        public static int src_assets_images_set_check_update = 2131165516;
        public static int src_assets_images_set_privacy = 2131165517;
        public static int src_assets_images_set_seal = 2131165518;
        public static int src_assets_images_sort_manage_edit = 2131165519;
        public static int src_assets_images_warning_close = 2131165520;
    }

    public static final class id {
        private id() {}
        public static int iv_back = 2131231004;
        public static int iv_icon = 2131231005;
        public static int ll_back = 2131231020;
        public static int rl_title = 2131231160;
        public static int tv_slogan = 2131231289;
        public static int tv_title = 2131231290;
        public static int v_status = 2131231297;
        public static int wv_content = 2131231319;
    }

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 2131296326;
    }

    public static final class layout {
        private layout() {}
        public static int activity_privacy = 2131427356;
        public static int aliauth_custom_layout = 2131427359;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int aliauth_agree = 2131558400;
        public static int aliauth_agree_not = 2131558401;
        public static int close = 2131558402;
        public static int ic_launcher = 2131558403;
        public static int ic_launcher_round = 2131558404;
    }

    public static final class raw {
        private raw() {}
        public static int keep = 2131689472;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755037;
        public static int react_native_dev_server_ip = 2131755240;
        public static int send_log = 2131755247;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131820557;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951616;
        public static int shortcuts = 2131951625;
    }
}
