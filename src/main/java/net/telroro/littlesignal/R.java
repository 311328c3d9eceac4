package net.telroro.littlesignal;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_signal = 2130771968;
    }

    public static final class xml {

        private xml() {
        }

        public static int data_extraction_rules = 2130837504;
    }
}
