package jalraria;

public final class R {

    public static final class style {

        public static final int AppTheme = 0x7f13000b;
        public static final int Theme_Transparent = 0x7f1302bd;

        private style() {
        }
    }

    public static final class xml {

        public static final int provider_paths = 0x7f150002;

        private xml() {
        }
    }

    private R() {
    }
}
