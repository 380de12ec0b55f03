package hubx.speak.now;

public final class R {
    private R() {}
    public static final class color {
        public static int colorPrimary=0x7f060036;
        public static int colorPrimaryDark=0x7f060037;
        public static int iconBackground=0x7f060097;
        public static int splashscreen_background=0x7f060337;
        private color() {}
    }
    public static final class drawable {
        public static int assets_images_activestreak=0x7f080078;
        public static int assets_images_bluravatar=0x7f080079;
        public static int assets_images_charmask=0x7f08007a;
        public static int assets_images_charmask3=0x7f08007b;
        public static int assets_images_charmaskbg=0x7f08007c;
        public static int assets_images_enflag=0x7f08007d;
        public static int assets_images_facetimeavtar=0x7f08007e;
        public static int assets_images_fastloginreminder=0x7f08007f;
        public static int assets_images_getstarted1=0x7f080080;
        public static int assets_images_getstartedlayoutbg=0x7f080081;
        public static int assets_images_icon=0x7f080082;
        public static int assets_images_logo=0x7f080083;
        public static int assets_images_onboarding_analyzingquote=0x7f080084;
        public static int assets_images_onboarding_analyzingstars=0x7f080085;
        public static int assets_images_onboarding_analyzingstatlightning=0x7f080086;
        public static int assets_images_onboarding_analyzingstatnote=0x7f080087;
        public static int assets_images_onboarding_analyzingtestimonials=0x7f080088;
        public static int assets_images_onboarding_analyzingusercount=0x7f080089;
        public static int assets_images_onboarding_getstartedstep1laurelleft=0x7f08008a;
        public static int assets_images_onboarding_nosearchresult=0x7f08008b;
        public static int assets_images_onboarding_welcome=0x7f08008c;
        public static int assets_images_onboardingtargetlanguageenglish=0x7f08008d;
        public static int assets_images_onboardingtargetlanguagefrench=0x7f08008e;
        public static int assets_images_onboardingtargetlanguagespanish=0x7f08008f;
        public static int assets_images_passwordlessmail=0x7f080090;
        public static int assets_images_paywall_paywallbgshadow=0x7f080091;
        public static int assets_images_paywall_paywallringsbg=0x7f080092;
        public static int assets_images_paywall_paywallv4bg=0x7f080093;
        public static int assets_images_profile_badge_laurel=0x7f080094;
        public static int assets_images_profile_interest_selector=0x7f080095;
        public static int assets_images_rateuscomments=0x7f080096;
        public static int assets_images_sheets_connectionlostplug=0x7f080097;
        public static int assets_images_sheets_exitlessondoor=0x7f080098;
        public static int assets_images_sheets_goalarcher=0x7f080099;
        public static int assets_images_sheets_ratepopper=0x7f08009a;
        public static int assets_images_sheets_ratestarempty=0x7f08009b;
        public static int assets_images_sheets_ratestarfilled=0x7f08009c;
        public static int assets_images_sheets_ratewiltedflower=0x7f08009d;
        public static int assets_images_sheets_readytodivemask=0x7f08009e;
        public static int assets_images_sheets_thankyoustar=0x7f08009f;
        public static int assets_images_splashbg=0x7f0800a0;
        public static int assets_images_splashlogo=0x7f0800a1;
        public static int assets_images_tutorselection_chloe_3d_transparent=0x7f0800a2;
        public static int assets_images_tutorselection_chloe_realistic_transparent=0x7f0800a3;
        public static int assets_images_tutorselection_emma_3d_transparent=0x7f0800a4;
        public static int assets_images_tutorselection_emma_realistic_transparent=0x7f0800a5;
        public static int assets_images_tutorselection_scarlet_3d_transparent=0x7f0800a6;
        public static int assets_images_tutorselection_scarlet_realistic_transparent=0x7f0800a7;
        public static int assets_images_w2w_clipboardavatarbadge=0x7f0800a8;
        public static int assets_images_w2w_clipboardplan=0x7f0800a9;
        public static int assets_tutors_blonde_animated=0x7f0800aa;
        public static int assets_tutors_blonde_realistic=0x7f0800ab;
        public static int assets_tutors_chloe_animated=0x7f0800ac;
        public static int assets_tutors_chloe_realistic=0x7f0800ad;
        public static int assets_tutors_redhead_animated=0x7f0800ae;
        public static int assets_tutors_redhead_realistic=0x7f0800af;
        public static int ic_launcher_background=0x7f08016c;
        public static int node_modules_exporouter_assets_arrow_down=0x7f0801c4;
        public static int node_modules_exporouter_assets_error=0x7f0801c5;
        public static int node_modules_exporouter_assets_file=0x7f0801c6;
        public static int node_modules_exporouter_assets_forward=0x7f0801c7;
        public static int node_modules_exporouter_assets_pkg=0x7f0801c8;
        public static int node_modules_exporouter_assets_sitemap=0x7f0801c9;
        public static int node_modules_exporouter_assets_unmatched=0x7f0801ca;
        public static int node_modules_lokaldev_reactnativebugbubble_lib_module_assets_lokal_logo=0x7f0801cb;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f0801cc;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f0801cd;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f0801ce;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f0801cf;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f0801d0;
        public static int rn_edit_text_material=0x7f0801e6;
        public static int splashscreen_logo=0x7f0801eb;
        private drawable() {}
    }
    public static final class integer {
        public static int react_native_dev_server_port=0x7f0b0048;
        private integer() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f100000;
        public static int ic_launcher_foreground=0x7f100001;
        public static int ic_launcher_round=0x7f100002;
        private mipmap() {}
    }
    public static final class raw {
        public static int assets_audio_silence=0x7f120000;
        public static int assets_videos_analyzing_analizing_video_stopped=0x7f120001;
        public static int assets_videos_analyzing_chat_onboarding_intro_hi=0x7f120002;
        public static int assets_videos_analyzing_chat_onboarding_loop_static=0x7f120003;
        public static int assets_videos_getstarted_get_started_1=0x7f120004;
        public static int assets_videos_getstarted_get_started_1_1=0x7f120005;
        public static int assets_videos_getstarted_get_started_2=0x7f120006;
        public static int assets_videos_getstarted_get_started_3=0x7f120007;
        public static int assets_videos_getstarted_get_started_4=0x7f120008;
        public static int assets_videos_tutors_chloe_animated_idle=0x7f120009;
        public static int assets_videos_tutors_chloe_realistic_idle=0x7f12000a;
        public static int assets_videos_tutors_emma_animated_idle=0x7f12000b;
        public static int assets_videos_tutors_emma_realistic_idle=0x7f12000c;
        public static int assets_videos_tutors_scarlet_animated_idle=0x7f12000d;
        public static int assets_videos_tutors_scarlet_realistic_idle=0x7f12000e;
        public static int keep=0x7f120014;
        private raw() {}
    }
    public static final class string {
        public static int app_name=0x7f130021;
        public static int com_google_firebase_crashlytics_mapping_file_id=0x7f130056;
        public static int com_google_firebase_crashlytics_version_control_info=0x7f130057;
        public static int expo_splash_screen_resize_mode=0x7f1300c9;
        public static int expo_splash_screen_status_bar_translucent=0x7f1300ca;
        public static int facebook_app_id=0x7f1300ce;
        public static int facebook_client_token=0x7f1300cf;
        public static int fb_login_protocol_scheme=0x7f1300d3;
        public static int firebase_database_url=0x7f1300dc;
        public static int gcm_defaultSenderId=0x7f1300dd;
        public static int google_api_key=0x7f1300e1;
        public static int google_app_id=0x7f1300e2;
        public static int google_crash_reporting_api_key=0x7f1300e3;
        public static int google_storage_bucket=0x7f1300e4;
        public static int project_id=0x7f1301a8;
        public static int react_native_dev_server_ip=0x7f1301ac;
        private string() {}
    }
    public static final class style {
        public static int AppTheme=0x7f140010;
        public static int Theme_App_SplashScreen=0x7f140257;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules=0x7f160005;
        public static int data_extraction_rules=0x7f160008;
        private xml() {}
    }
}
