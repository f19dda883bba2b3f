package com.dalsalin.mobile;

public final class R {
    private R() {}

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 2131361859;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131886111;
        public static int expo_splash_screen_resize_mode = 2131886187;
        public static int expo_splash_screen_status_bar_translucent = 2131886188;
        public static int gcm_defaultSenderId = 2131886205;
        public static int google_api_key = 2131886209;
        public static int google_app_id = 2131886210;
        public static int google_crash_reporting_api_key = 2131886211;
        public static int google_storage_bucket = 2131886212;
        public static int project_id = 2131886337;
        public static int react_native_dev_server_ip = 2131886339;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131951629;
        public static int Theme_App_SplashScreen = 2131952155;
    }

    public static final class drawable {
        private drawable() {}
        public static int assets_favicon = 2131230839;
        public static int assets_flag_standard_108 = 2131230840;
        public static int assets_icon = 2131230841;
        public static int assets_project_dawn = 2131230842;
        public static int assets_project_dawn_wordmark = 2131230843;
        public static int assets_temple_nodeicon = 2131230844;
        public static int ic_launcher_background = 2131230896;
        public static int node_modules_exporouter_assets_arrow_down = 2131230971;
        public static int node_modules_exporouter_assets_error = 2131230972;
        public static int node_modules_exporouter_assets_file = 2131230973;
        public static int node_modules_exporouter_assets_forward = 2131230974;
        public static int node_modules_exporouter_assets_pkg = 2131230975;
        public static int node_modules_exporouter_assets_sitemap = 2131230976;
        public static int node_modules_exporouter_assets_unmatched = 2131230977;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230978;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230979;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230980;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230981;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230982;
        public static int rn_edit_text_material = 2131231000;
        public static int splashscreen_logo = 2131231002;
    }

    public static final class color {
        private color() {}
        public static int colorPrimary = 2131099714;
        public static int colorPrimaryDark = 2131099715;
        public static int iconBackground = 2131099819;
        public static int splashscreen_background = 2131100563;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class raw {
        private raw() {}
        public static int keep = 2131820545;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131820546;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131820547;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131820548;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820549;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131820550;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131820551;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131820552;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131820553;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131820554;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131820555;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131820556;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131820557;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131820558;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820559;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820560;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820561;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131820562;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131820563;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131820564;
    }
}
