package com.calrilin.pushnotifications;

public final class R {
    private R() {}
}
