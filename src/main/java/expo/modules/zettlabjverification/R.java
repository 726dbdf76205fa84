package expo.modules.zettlabjverification;

// 极光插件需要的资源ID定义
public final class R {
    private R() {}

    public static final class drawable {
        public static int jverify_btn_bg = 2131231070;
        public static int jverify_btn_bg_brand = 2131231071;
        public static int jverify_checkbox_unchecked = 2131231073;
        public static int jverify_checkbox_checked = 2131231072;
        public static int jverify_back_arrow = 2131231069;
        public static int jverify_logo = 2131231075;
        public static int jverify_sheet_bg_dark = 2131231076;

        private drawable() {}
    }
}
