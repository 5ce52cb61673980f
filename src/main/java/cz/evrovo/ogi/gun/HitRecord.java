package cz.evrovo.ogi.gun;

/** Hit ratio of finished waves. */
public final class HitRecord {

    private int ended;
    private int hits;

    public void ended(boolean hit) {
        ended++;
        if (hit) {
            hits++;
        }
    }

    public int ended() {
        return ended;
    }

    public int hits() {
        return hits;
    }

    /** Hit ratio over finished waves, NaN before the first one. */
    public double rate() {
        // The result is NaN before the first finished wave.
        return ended == 0 ? Double.NaN : (double) hits / ended;
    }
}
