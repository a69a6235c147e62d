package com.calrilin.rog;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int fake_gameplay = 0x7f060089;
        public static final int scr_hub_highres = 0x7f0600a2;
    }
}
