package com.calrilin.billing.googleplay.v3;

public final class R
{
    private R() {
    }
}
