package me.vellelix.hub;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int webViewMain        = 0x7f0901e4;
        public static int swipeRefresh       = 0x7f0901a5;
        public static int topBar             = 0x7f0901ca;
        public static int txtCurrentService  = 0x7f0901d5;
        public static int txtCurrentUrl      = 0x7f0901d6;
        public static int txtLockError       = 0x7f0901d7;
        public static int progressBar        = 0x7f090160;
        public static int btnRefresh         = 0x7f090068;
        public static int btnMenu            = 0x7f090067;
        public static int btnLock            = 0x7f090066;
        public static int btnFleetSettings   = 0x7f090059;
        public static int lockOverlay        = 0x7f0900ef;
        public static int bottomNavContainer = 0x7f090057;
        public static int navHub             = 0x7f09012c;
        public static int navMusic           = 0x7f09012e;
        public static int navJellyfin        = 0x7f09012d;
        public static int navPortfolio       = 0x7f09012f;
        public static int navAI              = 0x7f09012b;
        public static int customViewContainer = 0x7f090087;
        public static int drawerLayout       = 0x7f0900a5;
        public static int drawerPane         = 0x7f0900a6;
        public static int drawerServicesList = 0x7f0900a7;

        public static int pinDotsContainer   = 0x7f09015c;
        public static int dot1               = 0x7f09009b;
        public static int dot2               = 0x7f09009c;
        public static int dot3               = 0x7f09009d;
        public static int dot4               = 0x7f09009e;
        public static int btnKey0            = 0x7f09005a;
        public static int btnKey1            = 0x7f09005b;
        public static int btnKey2            = 0x7f09005c;
        public static int btnKey3            = 0x7f09005d;
        public static int btnKey4            = 0x7f09005e;
        public static int btnKey5            = 0x7f09005f;
        public static int btnKey6            = 0x7f090060;
        public static int btnKey7            = 0x7f090061;
        public static int btnKey8            = 0x7f090062;
        public static int btnKey9            = 0x7f090063;
        public static int btnKeyBiometric    = 0x7f090064;
        public static int btnKeyDelete       = 0x7f090065;
    }

    public static final class drawable {
        private drawable() {}
        public static int pin_dot_bg          = 0x7f0800db;
        public static int pin_dot_filled_bg   = 0x7f0800dc;
        public static int pin_key_bg          = 0x7f0800dd;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
    }

    public static final class string {
        private string() {}
        public static int app_name                 = 0x7f0f001c;
        public static int cancel                   = 0x7f0f0026;
        public static int settings_title           = 0x7f0f00b6;
        public static int settings_email_hint      = 0x7f0f00b2;
        public static int settings_pass_hint       = 0x7f0f00b3;
        public static int settings_user_hint       = 0x7f0f00b7;
        public static int settings_save            = 0x7f0f00b4;
        public static int settings_saved_toast     = 0x7f0f00b5;
        public static int settings_clear_cookies   = 0x7f0f00b0;
        public static int settings_cookies_cleared = 0x7f0f00b1;
        public static int master_pin_title         = 0x7f0f0052;
        public static int master_pin_subtitle      = 0x7f0f0051;
        public static int enter_pin                = 0x7f0f002d;
        public static int invalid_pin              = 0x7f0f003f;
        public static int biometric_title          = 0x7f0f001f;
        public static int biometric_subtitle       = 0x7f0f001e;
        public static int use_biometrics           = 0x7f0f00bc;
        public static int unlock                   = 0x7f0f00bb;
    }

    public static final class style {
        private style() {}
        public static int AppTheme           = 0x7f10000b;
        public static int PinKeySpecialStyle = 0x7f100137;
        public static int PinKeyStyle        = 0x7f100138;
    }

    public static final class color {
        private color() {}
        public static int bg_dark        = 0x7f060022;
        public static int bg_nav         = 0x7f060023;
        public static int bg_card        = 0x7f060021;
        public static int cyan           = 0x7f060035;
        public static int purple         = 0x7f0602fe;
        public static int emerald        = 0x7f060060;
        public static int border_cyan    = 0x7f060025;
        public static int text_primary   = 0x7f06030b;
        public static int text_secondary = 0x7f06030c;
        public static int colorPrimary   = 0x7f060033;
        public static int colorPrimaryDark = 0x7f060034;
        public static int colorAccent    = 0x7f060032;
        public static int pin_dot_filled = 0x7f0602f5;
        public static int pin_dot_empty  = 0x7f0602f4;
    }
}
