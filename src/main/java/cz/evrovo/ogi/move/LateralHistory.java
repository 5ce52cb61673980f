package cz.evrovo.ogi.move;

import java.util.Arrays;

/**
 * A history of one opponent's signed lateral velocities, sampled once per tick.
 *
 * <p>It answers two lookups into that series: {@link #average(long, int)} and
 * {@link #replay(long, int, int)}. A sample whose time is not after the previous one starts a
 * new round; lookups never reach back to samples before the current round.
 */
public final class LateralHistory {

    private static final int MIN_MATCH = 3;

    private double[] values = new double[1024];

    /** rounded, clamped to ±8 — the matching alphabet */
    private byte[] symbols = new byte[1024];

    /** truncated, clamped to ±8 */
    private byte[] truncated = new byte[1024];

    private int size;

    /** index of the first sample of the current round */
    private int roundStart;

    private long lastTime = Long.MIN_VALUE;

    /** Records one sample. A time not after the previous one starts a new round. */
    public void add(long time, double lateral) {
        // A time equal to the previous one also starts a new round, so a replayed or reset tick
        // never continues the old series. The new sample becomes the first of the round.
        if (time <= lastTime) {
            roundStart = size;
        }
        lastTime = time;
        // All three arrays grow together and stay the same length, so one index addresses the same
        // sample in each.
        if (size == values.length) {
            values = Arrays.copyOf(values, 2 * size);
            symbols = Arrays.copyOf(symbols, 2 * size);
            truncated = Arrays.copyOf(truncated, 2 * size);
        }
        values[size] = lateral;
        // Rounds to the nearest value, then clamps: 3.6 becomes 4 and -12.2 becomes -8.
        symbols[size] = (byte) Math.max(-8, Math.min(8, Math.round(lateral)));
        // The cast truncates towards zero: 3.6 becomes 3 and -3.6 becomes -3, so this alphabet
        // differs from the rounded one near zero.
        truncated[size] = (byte) Math.max(-8, Math.min(8, (long) lateral));
        size++;
    }

    /**
     * Index of the sample at the given tick, the newest one for later ticks, or -1 when there
     * is no sample or it lies before the current round.
     */
    private int indexAt(long time) {
        if (size == 0) {
            return -1;
        }
        long back = lastTime - time;
        // Assumes exactly one sample per tick with no gaps. With size 10 and lastTime 100, tick 97
        // maps to index 6. A tick after lastTime gives a negative back, which clamps to the newest
        // sample.
        int index = (int) (size - 1 - Math.max(0, back));
        return index >= roundStart ? index : -1;
    }

    /** Average of the last {@code window} samples ending at the given tick; 0 before any sample. */
    public double average(long time, int window) {
        int end = indexAt(time);
        if (end < 0) {
            return 0;
        }
        // The window is clipped at the round start, so the divisor can be smaller than window.
        int from = Math.max(roundStart, end - window + 1);
        double sum = 0;
        for (int i = from; i <= end; i++) {
            sum += values[i];
        }
        return sum / (end - from + 1);
    }

    /**
     * The sum of the {@code turns} symbols that followed the longest earlier match (at least
     * {@link #MIN_MATCH}, at most {@code maxLength} long) of the symbols ending at the given
     * tick, or {@code NaN} when no such match exists.
     */
    public double replay(long time, int maxLength, int turns) {
        return replay(symbols, time, maxLength, turns);
    }

    /** The same replay over the truncated values. */
    public double replayTruncated(long time, int maxLength, int turns) {
        return replay(truncated, time, maxLength, turns);
    }

    private double replay(byte[] symbols, long time, int maxLength, int turns) {
        int end = indexAt(time);
        if (end < 0) {
            return Double.NaN;
        }
        int best = -1;
        // Starting just below MIN_MATCH means a match of 2 or fewer symbols never wins.
        int bestLength = MIN_MATCH - 1;
        // j never exceeds end - turns, so the turns symbols after any match are all recorded. The
        // search stops once a match of maxLength is found.
        for (int j = end - turns; j >= roundStart && bestLength < maxLength; j--) {
            int n = 0;
            while (n < maxLength && j - n >= roundStart && symbols[j - n] == symbols[end - n]) {
                n++;
            }
            // The strict comparison keeps the most recent start among matches of equal length.
            if (n > bestLength) {
                bestLength = n;
                best = j;
            }
        }
        if (best < 0) {
            return Double.NaN;
        }
        double sum = 0;
        for (int i = best + 1; i <= best + turns; i++) {
            sum += symbols[i];
        }
        return sum;
    }
}
