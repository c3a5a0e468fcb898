package ir.valvaro.cowboys;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
    }
    public static final class id {
        public static final int __arcore_cancelButton = 0x7f020000;
        public static final int __arcore_continueButton = 0x7f020001;
        public static final int __arcore_messageText = 0x7f020002;
    }
    public static final class layout {
        public static final int __arcore_education = 0x7f030000;
    }
    public static final class raw {
        public static final int keep_arcore = 0x7f040000;
    }
    public static final class string {
        public static final int __arcore_cancel = 0x7f050000;
        public static final int __arcore_continue = 0x7f050001;
        public static final int __arcore_install_app = 0x7f050002;
        public static final int __arcore_install_feature = 0x7f050003;
        public static final int __arcore_installing = 0x7f050004;
    }
    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }
}
