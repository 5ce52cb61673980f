package cz.evrovo.ogi.gun;

/**
 * The comma-separated line formats of logged shots ({@link #SHOT}) with their chosen aim, passes
 * ({@link #PASS}) and shield records ({@link #SHIELD}).
 */
public final class GunLog {

    public static final String SHOT = "gunshot";
    public static final String PASS = "gunpass";
    /** A shield record: a planning time and the shooter. */
    public static final String SHIELD = "gunshield";

    /**
     * Twenty-four fields: six shot fields, ten features, guess factor and gun, three random
     * fields, the mirror aim, the alone flag and the target.
     */
    private static final int SHOT_FIELDS = 24;
    private static final int NO_ALONE_SHOT_FIELDS = 23;
    private static final int NO_MIRROR_SHOT_FIELDS = 22;
    /**
     * Nineteen fields: six shot fields, ten features, guess factor, gun and target.
     */
    private static final int OLD_SHOT_FIELDS = 19;
    private static final int PASS_FIELDS = 8;

    /** Rebuilt shot, its chosen guess factor, the gun that was used and whether its alone flag was logged. */
    public record LoggedShot(GunModel.Shot shot, double guessFactor, int gun, boolean aloneLogged) {
    }

    private GunLog() {
    }

    /** The shot fields then its aim fields, comma separated. */
    public static String line(GunModel.Shot s, GunModel.Aim a) {
        StringBuilder b = new StringBuilder(400);
        // The field order must match the indices read back in shot(); the target goes last so it
        // may hold commas.
        b.append(s.time()).append(',').append(s.search() ? 1 : 0)
                .append(',').append(s.direction()).append(',').append(s.reference())
                .append(',').append(s.escape()).append(',').append(s.circularAim());
        for (double f : s.features()) {
            b.append(',').append(f);
        }
        // A missing aim is written as "NaN", which Double.parseDouble reads back, so it still
        // counts as numeric for format detection.
        return b.append(',').append(a.guessFactor()).append(',').append(a.gun())
                .append(',').append(s.randomLow()).append(',').append(s.randomHigh())
                .append(',').append(s.randomDraw()).append(',').append(s.mirrorAim())
                .append(',').append(s.alone() ? 1 : 0)
                .append(',').append(s.target())
                .toString();
    }

    /** The pass fields, comma separated. */
    public static String line(GunModel.Pass p) {
        return p.time() + "," + (p.real() ? 1 : 0) + "," + p.reference() + "," + p.escape()
                + "," + (p.hits() ? 1 : 0) + "," + p.minOffset() + "," + p.maxOffset()
                + "," + p.target();
    }

    /** The shield line: the planning time and the shooter. */
    public static String shieldLine(long planTime, String shooter) {
        return planTime + "," + shooter;
    }

    /**
     * The time is the text before the first comma; a line without a comma makes substring throw.
     */
    public static long shieldTime(String line) {
        return Long.parseLong(line.substring(0, line.indexOf(',')));
    }

    /**
     * Rebuilds a logged shot. Older lines without the random, mirror or alone fields are accepted:
     * missing random and mirror values read as NaN, and a missing alone flag reads as true.
     */
    public static LoggedShot shot(String line) {
        int k = 16; // index of the guess factor field, after six shot fields and ten features
        // The limit keeps any commas after the 23rd separator inside the last field.
        String[] f = line.split(",", SHOT_FIELDS);
        // A non-numeric field where the random low would be is taken as the target, which marks
        // the oldest format.
        boolean old = f.length < NO_MIRROR_SHOT_FIELDS || !isNumber(f[k + 2]);
        boolean noMirror = !old && (f.length < NO_ALONE_SHOT_FIELDS
                || !isNumber(f[k + 5]));
        boolean noAlone = !old && !noMirror && (f.length < SHOT_FIELDS
                || !isNumber(f[k + 6]));
        // Re-split with the detected format's limit so the target, always the last field, keeps
        // its commas and the field count is checked.
        if (old) {
            f = split(line, OLD_SHOT_FIELDS);
        } else if (noMirror) {
            f = split(line, NO_MIRROR_SHOT_FIELDS);
        } else if (noAlone) {
            f = split(line, NO_ALONE_SHOT_FIELDS);
        }
        double[] features = new double[10];
        for (int i = 0; i < features.length; i++) {
            features[i] = Double.parseDouble(f[6 + i]);
        }
        double low = old ? Double.NaN : Double.parseDouble(f[k + 2]);
        double high = old ? Double.NaN : Double.parseDouble(f[k + 3]);
        double draw = old ? Double.NaN : Double.parseDouble(f[k + 4]);
        double mirror = old || noMirror ? Double.NaN : Double.parseDouble(f[k + 5]);
        boolean alone = old || noMirror || noAlone || flag(f[k + 6]);
        // The target index shifts with the format: 18, 21, 22 or 23.
        GunModel.Shot shot = new GunModel.Shot(f[old ? k + 2 : noMirror ? k + 5
                        : noAlone ? k + 6 : k + 7],
                Long.parseLong(f[0]), features,
                Integer.parseInt(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]),
                flag(f[1]), Double.parseDouble(f[5]), low, high, draw, mirror, alone);
        double guessFactor = Double.parseDouble(f[k]);
        int gun = Integer.parseInt(f[k + 1]);
        // True only for full 24-field lines; otherwise the alone value is the default and not a
        // logged flag.
        boolean aloneLogged = !old && !noMirror && !noAlone;
        return new LoggedShot(shot, guessFactor, gun, aloneLogged);
    }

    /**
     * Accepts "NaN" and "Infinity", as Double.parseDouble does.
     */
    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static GunModel.Pass pass(String line) {
        String[] f = split(line, PASS_FIELDS);
        return new GunModel.Pass(f[7], Long.parseLong(f[0]), flag(f[1]),
                Double.parseDouble(f[2]), Double.parseDouble(f[3]), flag(f[4]),
                Double.parseDouble(f[5]), Double.parseDouble(f[6]));
    }

    /**
     * The limit stops a line from splitting into more fields, so only a line with too few fields
     * throws.
     */
    private static String[] split(String line, int fields) {
        String[] f = line.split(",", fields);
        if (f.length != fields) {
            throw new IllegalArgumentException("expected " + fields + " fields: " + line);
        }
        return f;
    }

    /**
     * Only "1" and "0" are accepted; anything else, such as "true", throws.
     */
    private static boolean flag(String s) {
        return switch (s) {
            case "1" -> true;
            case "0" -> false;
            default -> throw new IllegalArgumentException("not 1 or 0: " + s);
        };
    }
}
