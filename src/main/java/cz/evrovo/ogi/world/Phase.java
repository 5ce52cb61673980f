/*
 * Maps counts of remaining enemies and teammates to a phase; a single enemy while teammates remain
 * is TEAM_ENDGAME.
 */
package cz.evrovo.ogi.world;

public enum Phase {
    DUEL,
    MELEE,
    TEAM_ENDGAME,
    NO_ENEMY;

    public static Phase of(int enemies, int teammates) {
        if (enemies > 1) return MELEE;
        if (enemies == 1) return teammates > 0 ? TEAM_ENDGAME : DUEL;
        return NO_ENEMY;
    }
}
