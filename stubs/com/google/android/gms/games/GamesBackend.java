package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Games back end (not served here): the game's achievements, as its console
 * would define them, and each player's achievements and best scores, kept in memory.
 */
public final class GamesBackend {
    private static final Map<String, Achievement> definitions = new LinkedHashMap<>();
    private static final Map<String, Map<String, Achievement>> achievements = new HashMap<>();
    private static final Map<String, Map<String, Long>> scores = new HashMap<>();

    /** Defines an achievement of the game, as its console would; totalSteps counts for incremental ones. */
    public static synchronized void define(String id, int type, int initialState, long xp, int totalSteps) {
        definitions.put(id, new Achievement(id, type, initialState, xp, 0, totalSteps));
    }

    /** The player's achievements, in the order they were defined. */
    public static synchronized List<Achievement> achievements(String playerId) {
        List<Achievement> list = new ArrayList<>();
        for (String id : definitions.keySet()) list.add(achievement(playerId, id));
        return list;
    }

    /** The player's achievement, or null when the game defines none of that id. */
    public static synchronized Achievement achievement(String playerId, String id) {
        Achievement own = achievements.getOrDefault(playerId, Map.of()).get(id);
        return own != null ? own : definitions.get(id);
    }

    static synchronized void update(String playerId, Achievement achievement) {
        achievements.computeIfAbsent(playerId, p -> new HashMap<>()).put(achievement.getAchievementId(), achievement);
    }

    /** The player's best score on the leaderboard, or null when none was submitted. */
    public static synchronized Long bestScore(String playerId, String leaderboardId) {
        return scores.getOrDefault(playerId, Map.of()).get(leaderboardId);
    }

    static synchronized void submit(String playerId, String leaderboardId, long score) {
        scores.computeIfAbsent(playerId, p -> new HashMap<>()).merge(leaderboardId, score, Math::max);
    }
}
