package net.velnovan.audiostudio;

public final class R {
	private R() {
		// Prevent instantiation
	}

	public static final class drawable {
		private drawable() {
		}

		public static int ic_default_action_icon = 0x7f080142;
		public static int ic_microphone = 0x7f080149;
		public static int ic_pause = 0x7f08014e;
		public static int ic_play = 0x7f08014f;
		public static int ic_stop = 0x7f080154;
	}

	public static final class id {
		private id() {
		}

		public static int notification_duration = 0x7f0a01b0;
		public static int notification_layout = 0x7f0a01b1;
		public static int notification_text = 0x7f0a01b4;
		public static int notification_title = 0x7f0a01b5;
		public static int notification_waveform = 0x7f0a01b6;
	}

	public static final class layout {
		private layout() {
		}

		public static int notification_recording = 0x7f0d0087;
	}
}
