package com.dalnenor.fontchooser;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f040000;
        public static final int activity_vertical_margin = 0x7f040001;
    }
    public static final class drawable {
        public static final int but = 0x7f020000;
        public static final int button_selector = 0x7f020001;
        public static final int ic_launcher = 0x7f020002;
    }
    public static final class id {
        public static final int button1 = 0x7f070006;
        public static final int button2 = 0x7f070007;
        public static final int button3 = 0x7f070008;
        public static final int layout = 0x7f070001;
        public static final int radio = 0x7f070002;
        public static final int sampleRG = 0x7f070003;
        public static final int scaleLabel = 0x7f070005;
        public static final int scrollView1 = 0x7f070000;
        public static final int seekBar1 = 0x7f070004;
    }
    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int btn_close = 0x7f050006;
        public static final int btn_reboot = 0x7f050005;
        public static final int btn_set = 0x7f050004;
        public static final int msg_nosdcard = 0x7f050002;
        public static final int msg_set = 0x7f050003;
        public static final int scale_string = 0x7f050007;
        public static final int try_string = 0x7f050001;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f060000;
        /** Application theme. 
         */
        public static final int AppTheme = 0x7f060001;
    }
}
