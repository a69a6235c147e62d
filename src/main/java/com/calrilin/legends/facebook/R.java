package com.calrilin.legends.facebook;

public final class R {
    private R() {}
}
