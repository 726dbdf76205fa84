package expo.modules.meetingrecordingservice;

public final class R {
  private R() {}

  public static final class layout {
    public static int meeting_recording_notification = 2131558498;

    private layout() {}
  }

  public static final class id {
    public static int meeting_recording_notification_chronometer = 2131362172;
    public static int meeting_recording_notification_duration_group = 2131362173;
    public static int meeting_recording_notification_status = 2131362174;
    public static int meeting_recording_notification_title = 2131362175;

    private id() {}
  }
}
