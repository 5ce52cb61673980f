/*
 * Checks that LateralHistory replays a recent pattern only within its own round, where times that
 * start again at 1 begin a new round.
 */
package cz.evrovo.ogi.move;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LateralHistoryTest {

    /**
     * Adds the values at consecutive times, starting at from.
     */
    private static void add(LateralHistory history, long from, double... laterals) {
        for (double lateral : laterals) {
            history.add(from++, lateral);
        }
    }

    @Test
    void replayMatchesWithinTheRoundAndNeverIntoAnEarlierOne() {
        LateralHistory history = new LateralHistory();
        add(history, 1, 1, 2, 3, 7);
        // a new round: 1 2 3 matches only the last round's 1 2 3, followed by 7
        add(history, 1, 1, 2, 3);
        // Just after the new round, 1 2 3 has no continuation in that round, so both replays give
        // NaN and not the old round's 7.
        assertEquals(Double.NaN, history.replay(3, 5, 1));
        assertEquals(Double.NaN, history.replayTruncated(3, 5, 1));
        add(history, 4, 5, 1, 2, 3);
        assertEquals(5, history.replay(7, 5, 1));
    }
}
