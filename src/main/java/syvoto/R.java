package syvoto;

public final class R {

    public static final class integer {

        public static final int google_play_services_version = 0x7f0a0008;

        private integer() {
        }
    }

    public static final class string {

        public static final int common_google_play_services_unknown_issue = 0x7f120062;

        private string() {
        }
    }

    private R() {
    }
}
