package cz.evrovo.ogi.move;

import java.util.List;

/**
 * Watches whether we and our teammates are often found with two or more enemies near.
 */
public final class GangWatch {

    /** This share of the robot-turns must have two or more enemies near. */
    static final double SHARE = 0.04;
    /** ... over at least this many robot-turns. */
    static final long MIN_TURNS = 200;

    private long robotTurns;
    private long gangedTurns;

    /**
     * Counts this turn for us and for each teammate.
     *
     * @return whether being ganged on has been sustained
     */
    public boolean turn(double x, double y, List<MeleeMovement.Robot> robots) {
        // One robot-turn for us, plus one for each teammate in the list.
        count(MeleeMovement.enemiesNear(x, y, robots));
        for (MeleeMovement.Robot r : robots) {
            if (!r.enemy()) {
                count(MeleeMovement.enemiesNear(r.x(), r.y(), robots));
            }
        }
        // The counts run from creation and are never reset. At 200 robot-turns, at least 8 of them
        // must have been ganged.
        return robotTurns >= MIN_TURNS && gangedTurns >= SHARE * robotTurns;
    }

    private void count(int enemiesNear) {
        robotTurns++;
        gangedTurns += enemiesNear >= MeleeMovement.GANG_SIZE ? 1 : 0;
    }
}
