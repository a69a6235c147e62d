package com.calrilin.googleplaygames;

/**
 * The signed-in Play Games player, kept while signed in.
 */
class Player
{
    /**
     * Static, so there is one player for the whole process. signOut drops the reference.
     */
    private static com.google.android.gms.games.Player m_Player;

    static void signIn(com.google.android.gms.games.Player player)
    {
        m_Player = player;
    }

    static void signOut()
    {
        m_Player = null;
    }
}
