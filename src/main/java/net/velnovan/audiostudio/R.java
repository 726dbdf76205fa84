package net.velnovan.audiostudio;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_default_action_icon = 2131231038;
        public static int ic_microphone = 2131231045;
        public static int ic_pause = 2131231050;
        public static int ic_play = 2131231051;
        public static int ic_stop = 2131231056;

        private drawable() {}
    }

    public static final class id {
        public static int notification_duration = 2131362224;
        public static int notification_layout = 2131362225;
        public static int notification_text = 2131362228;
        public static int notification_title = 2131362229;
        public static int notification_waveform = 2131362230;

        private id() {}
    }

    public static final class layout {
        public static int notification_recording = 2131558535;

        private layout() {}
    }
}
