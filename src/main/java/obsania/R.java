package obsania;

public final class R {

    public static final class id {

        public static final int jc_cnlc_background = 0x7f09018f;
        public static final int jc_cnlc_image_1 = 0x7f090190;
        public static final int jc_cnlc_text_1 = 0x7f090191;
        public static final int jc_cnlc_text_2 = 0x7f090192;
        public static final int jc_cnle_background = 0x7f090193;
        public static final int jc_cnle_image_1 = 0x7f090194;
        public static final int jc_cnle_text_1 = 0x7f090195;
        public static final int jc_cnle_text_2 = 0x7f090196;

        private id() {
        }
    }

    public static final class layout {

        public static final int jc_cnlc = 0x7f0c007e;
        public static final int jc_cnle = 0x7f0c007f;

        private layout() {
        }
    }

    private R() {
    }
}
