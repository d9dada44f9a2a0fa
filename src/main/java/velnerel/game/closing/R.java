package velnerel.game.closing;

public final class R {
    public static final class attr {
        public static final int metaButtonBarButtonStyle=0x7f010001;
        public static final int metaButtonBarStyle=0x7f010000;
    }
    public static final class color {
        public static final int black_overlay=0x7f050000;
    }
    public static final class drawable {
        public static final int box=0x7f020001;
        public static final int box_pressed=0x7f020002;
        public static final int btnbox=0x7f020005;
        public static final int icon_card_sam=0x7f020039;
        public static final int icon_mahjong=0x7f02003a;
        public static final int icon_mc=0x7f02003b;
        public static final int icon_puzzle=0x7f02003c;
        public static final int icon_reversi=0x7f02003d;
        public static final int icon_speed=0x7f02003e;
        public static final int icon_spot=0x7f02003f;
        public static final int icon_taxi2=0x7f020040;
        public static final int icon_td=0x7f020041;
        public static final int icon_tkg=0x7f020042;
        public static final int icon_wcc=0x7f020043;
        public static final int icon_zombie=0x7f020044;
    }
    public static final class id {
        public static final int Cancel=0x7f080035;
        public static final int OK=0x7f080034;
        public static final int app1=0x7f08002a;
        public static final int app2=0x7f08002b;
        public static final int app3=0x7f08002c;
        public static final int app4=0x7f08002d;
        public static final int app5=0x7f08002e;
        public static final int app6=0x7f08002f;
        public static final int app7=0x7f080030;
        public static final int app8=0x7f080031;
        public static final int app9=0x7f080032;
        public static final int fullscreen_content_controls=0x7f080033;
    }
    public static final class layout {
        public static final int ms_quit_dialog=0x7f030001;
    }
    public static final class string {
        public static final int InAppResult0=0x7f060002;
        public static final int InAppResult1=0x7f060003;
        public static final int InAppResult2=0x7f060004;
        public static final int InAppResult3=0x7f060005;
        public static final int InAppResult4=0x7f060006;
        public static final int mcl_Quit=0x7f060000;
        public static final int mcl_Resume=0x7f060001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int ButtonBar=0x7f070003;
        public static final int ButtonBarButton=0x7f070004;
        public static final int FullscreenActionBarStyle=0x7f070007;
        public static final int FullscreenTheme=0x7f070002;
        public static final int QuitTheme=0x7f070005;
        public static final int TransparentDialog=0x7f070006;
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = {
            0x7f010000, 0x7f010001
        };
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
    }
}
