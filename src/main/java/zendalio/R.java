package zendalio;

public final class R {

    public static final class string {

        public static final int fcm_fallback_notification_channel_label = 0x7f120083;

        private string() {
        }
    }

    private R() {
    }
}
