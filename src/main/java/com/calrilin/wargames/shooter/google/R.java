package com.calrilin.wargames.shooter.google;

public final class R {
    private R() {
    }
}
