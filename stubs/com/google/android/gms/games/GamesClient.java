package com.google.android.gms.games;

import android.view.View;

/** Stand-in for the Play Games client (not served here): it shows no pop-ups, so it keeps no place for them. */
public class GamesClient {
    public void setViewForPopups(View view) {
    }

    public void setGravityForPopups(int gravity) {
    }
}
