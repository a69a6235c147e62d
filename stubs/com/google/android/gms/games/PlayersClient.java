package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for the Play Games players client (not served here): the account's player. */
public class PlayersClient {
    private final String playerId;

    PlayersClient(String playerId) {
        this.playerId = playerId;
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(new Player(playerId));
    }
}
