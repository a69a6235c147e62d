package com.google.android.gms.games.achievement;

/** Stand-in for one player's achievement (not served here). */
public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String id;
    private final int type;
    private final int state;
    private final long xp;
    private final int currentSteps;
    private final int totalSteps;

    /**
     * In the library Achievement is an interface, so callers cannot build one as they can here.
     */
    public Achievement(String id, int type, int state, long xp, int currentSteps, int totalSteps) {
        this.id = id;
        this.type = type;
        this.state = state;
        this.xp = xp;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() { return id; }
    public int getType() { return type; }
    public int getState() { return state; }
    public long getXpValue() { return xp; }
    public int getCurrentSteps() { return currentSteps; }
    public int getTotalSteps() { return totalSteps; }
}
