package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the achievements client (not served here): it reads and changes the player's
 * achievements in GamesBackend. An id that the game does not define fails, and so do steps on an
 * achievement that is not incremental.
 */
public class AchievementsClient {
    private static final int ACHIEVEMENT_UNKNOWN = 3001;
    private static final int ACHIEVEMENT_NOT_INCREMENTAL = 3002;

    private final String playerId;

    AchievementsClient(String playerId) {
        this.playerId = playerId;
    }

    /**
     * forceReload is ignored and GamesBackend is always read, whereas the library may answer from
     * its cache when the flag is false.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(GamesBackend.achievements(playerId))));
    }

    public Task<Void> revealImmediate(String id) {
        Achievement a = GamesBackend.achievement(playerId, id);
        if (a == null) return failure(ACHIEVEMENT_UNKNOWN, id);
        if (a.getState() == Achievement.STATE_HIDDEN) store(a, Achievement.STATE_REVEALED, a.getCurrentSteps());
        return Tasks.forResult(null);
    }

    public Task<Void> unlockImmediate(String id) {
        Achievement a = GamesBackend.achievement(playerId, id);
        if (a == null) return failure(ACHIEVEMENT_UNKNOWN, id);
        store(a, Achievement.STATE_UNLOCKED, a.getTotalSteps());
        return Tasks.forResult(null);
    }

    /** The answer is whether the achievement is unlocked now. */
    public Task<Boolean> setStepsImmediate(String id, int steps) {
        Achievement a = GamesBackend.achievement(playerId, id);
        if (a == null) return failure(ACHIEVEMENT_UNKNOWN, id);
        if (a.getType() != Achievement.TYPE_INCREMENTAL) return failure(ACHIEVEMENT_NOT_INCREMENTAL, id);
        int current = Math.min(Math.max(a.getCurrentSteps(), steps), a.getTotalSteps());
        boolean unlocked = current == a.getTotalSteps();
        store(a, unlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED, current);
        return Tasks.forResult(unlocked);
    }

    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        Achievement a = GamesBackend.achievement(playerId, id);
        return setStepsImmediate(id, a == null ? numSteps : a.getCurrentSteps() + numSteps);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    private void store(Achievement a, int state, int steps) {
        GamesBackend.update(playerId, new Achievement(a.getAchievementId(), a.getType(), state, a.getXpValue(), steps, a.getTotalSteps()));
    }

    private static <T> Task<T> failure(int code, String id) {
        return Tasks.forException(new ApiException(new Status(code, "achievement " + id)));
    }
}
