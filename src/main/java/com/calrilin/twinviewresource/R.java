package com.calrilin.twinviewresource;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int fake_gameplay = 2131099785;
        public static final int scr_hub_highres = 2131099810;
        public static final int scr_other_fullres = 2131099835;

        private drawable() {
        }
    }
}
