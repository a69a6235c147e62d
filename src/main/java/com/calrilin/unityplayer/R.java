package com.calrilin.unityplayer;

public final class R {
    private R() {
    }
}
