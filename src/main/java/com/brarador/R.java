package com.brarador;

public final class R {
    public static final class anim {
        public static final int guidelayout_in=0x7f040000;
        public static final int guidelayout_out=0x7f040001;
        public static final int plane_move=0x7f040002;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bl=0x7f020000;
        public static final int box_icon=0x7f020001;
        public static final int br=0x7f020002;
        public static final int city_backgound=0x7f020003;
        public static final int city_change_loading=0x7f020004;
        public static final int city_item=0x7f020005;
        public static final int city_search=0x7f020006;
        public static final int city_title=0x7f020007;
        public static final int dialog_button_pause=0x7f020008;
        public static final int dialog_button_pause_down=0x7f020009;
        public static final int dialog_button_pause_focus=0x7f02000a;
        public static final int dialog_button_pauseed=0x7f02000b;
        public static final int dialog_button_play=0x7f02000c;
        public static final int dialog_button_play_down=0x7f02000d;
        public static final int dialog_button_play_focus=0x7f02000e;
        public static final int dialog_button_playeed=0x7f02000f;
        public static final int ic_action_search=0x7f020010;
        public static final int logo_page=0x7f020011;
        public static final int pause=0x7f020012;
        public static final int pbl=0x7f020013;
        public static final int pbr=0x7f020014;
        public static final int plane=0x7f020015;
        public static final int play=0x7f020016;
        public static final int search=0x7f020017;
    }
    public static final class id {
        public static final int GridView=0x7f090006;
        public static final int RelativeLayout1=0x7f09000c;
        public static final int RightTextView=0x7f090024;
        public static final int Title=0x7f090000;
        public static final int cityBack=0x7f090002;
        public static final int cityBackground=0x7f09001c;
        public static final int cityChangeItem=0x7f09000b;
        public static final int cityChangeLoading=0x7f09001b;
        public static final int cityChangelev1=0x7f090007;
        public static final int cityChangelev2=0x7f090008;
        public static final int cityChangelev3=0x7f090009;
        public static final int cityEdit=0x7f090005;
        public static final int cityLoading=0x7f09000a;
        public static final int cityText=0x7f090003;
        public static final int cityTitle=0x7f090001;
        public static final int founction_display_item_background=0x7f09000d;
        public static final int founction_display_item_name=0x7f09000e;
        public static final int funtion_display_item=0x7f09000f;
        public static final int guide_layout=0x7f090010;
        public static final int hint=0x7f090011;
        public static final int hint1=0x7f090013;
        public static final int itemGallery=0x7f090025;
        public static final int itemGallery1=0x7f090012;
        public static final int leftHomeImageView=0x7f090018;
        public static final int leftImageView=0x7f090015;
        public static final int leftTextView=0x7f090026;
        public static final int loopPlay=0x7f09001a;
        public static final int menu_item=0x7f09001e;
        public static final int menu_settings=0x7f090027;
        public static final int plane=0x7f09001d;
        public static final int rightHomeImageView=0x7f090017;
        public static final int rightImageView=0x7f090014;
        public static final int search=0x7f090004;
        public static final int splash=0x7f090019;
        public static final int video_model_loading=0x7f090021;
        public static final int video_model_videoview=0x7f090020;
        public static final int braraDorViewPager=0x7f090016;
        public static final int web_model_loading=0x7f090023;
        public static final int web_model_webview=0x7f090022;
        public static final int web_model_webview_videoview=0x7f09001f;
    }
    public static final class layout {
        public static final int city_change=0x7f030000;
        public static final int city_change_item=0x7f030001;
        public static final int funtion_display_item=0x7f030002;
        public static final int funtion_display_layout=0x7f030003;
        public static final int guide=0x7f030004;
        public static final int main=0x7f030005;
        public static final int menu_item=0x7f030006;
        public static final int model_loading=0x7f030007;
        public static final int video_model=0x7f030008;
        public static final int web_model=0x7f030009;
        public static final int xiaomi_function_display=0x7f03000a;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int title_activity_main=0x7f060001;
    }
    public static final class style {
        public static final int AppTheme=0x7f070001;
        public static final int FullScreenDialog=0x7f070000;
    }
    public static final class xml {
        public static final int config=0x7f050000;
    }
}
