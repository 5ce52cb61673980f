/*
 * Any teammates give TEAM; otherwise more than one other robot gives MELEE, else DUEL.
 */
package cz.evrovo.ogi.world;

public enum BattleKind {
    DUEL,
    MELEE,
    TEAM;

    public static BattleKind of(boolean teammates, int others) {
        return teammates ? TEAM
            : others > 1 ? MELEE
            : DUEL;
    }
}
