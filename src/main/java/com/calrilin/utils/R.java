package com.calrilin.utils;

public final class R {
    private R() {
    }
}
