package com.calrilin.crashreporter;

public final class R
{
    private R() {
    }
}
