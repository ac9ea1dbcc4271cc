package com.lorlavex.android;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int imv_logo=0x7f050000;
        public static final int rl_footer=0x7f050001;
        public static final int text_view=0x7f050002;
        public static final int tv_content=0x7f050003;
    }
    public static final class layout {
        public static final int activity_auto_main=0x7f030000;
        public static final int notification_custom_remote=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
    }
}
