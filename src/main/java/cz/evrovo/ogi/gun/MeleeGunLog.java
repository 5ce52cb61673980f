package cz.evrovo.ogi.gun;

/// Line codecs for the melee gun's log records.
public final class MeleeGunLog {
    public static final String SCAN = "meleescan";
    public static final String DEATH = "meleedeath";
    public static final String AIM = "meleeaim";
    public static final String FIRE = "meleefire";
    public static final String END = "meleeend";

    /// One enemy sighting: where it was, what it was doing, and where the nearest neighbour stood.
    public record Scan(String name, long time, double x, double y, double heading, double velocity,
                       double closestX, double closestY, int enemies) {
    }

    /// One aim call: the shooter's position, the bullet speed, the resulting heading and the enemy aimed at.
    public record Aim(long fireTime, double x, double y, double speed, double heading, String aimedAt) {
    }

    /// One fire order: heading, power and the shooter's position.
    public record Fire(long planTime, double heading, double power, double x, double y) {
    }

    /// How a fired bullet ended, as `h`, `m` or `b`, and the robot involved.
    public record End(long planTime, char how, String robot) {
    }

    private MeleeGunLog() {
    }

    public static String scanLine(String name, long time, double x, double y, double heading,
                                  double velocity, double closestX, double closestY, int enemies) {
        // The name goes last, so a name containing commas still parses, because split stops at
        // nine fields.
        return time + "," + x + "," + y + "," + heading + "," + velocity
                + "," + closestX + "," + closestY + "," + enemies + "," + name;
    }

    public static String aimLine(long fireTime, double x, double y, double speed, double heading,
                                 String aimedAt) {
        // A null target is written as empty and read back as null, so an empty name cannot be told
        // from none.
        return fireTime + "," + x + "," + y + "," + speed + "," + heading + ","
                + (aimedAt == null ? "" : aimedAt);
    }

    public static String fireLine(long planTime, double heading, double power, double x, double y) {
        return planTime + "," + heading + "," + power + "," + x + "," + y;
    }

    public static String endLine(long planTime, char how, String robot) {
        return planTime + "," + how + "," + (robot == null ? "" : robot);
    }

    public static Scan scan(String line) {
        var f = split(line, 9);
        // Double.toString output parses back to the identical value, so logged scans replay
        // exactly.
        return new Scan(f[8], Long.parseLong(f[0]), d(f[1]), d(f[2]), d(f[3]), d(f[4]),
                d(f[5]), d(f[6]), Integer.parseInt(f[7]));
    }

    public static Aim aim(String line) {
        var f = split(line, 6);
        return new Aim(Long.parseLong(f[0]), d(f[1]), d(f[2]), d(f[3]), d(f[4]),
                f[5].isEmpty() ? null : f[5]);
    }

    public static Fire fire(String line) {
        var f = split(line, 5);
        return new Fire(Long.parseLong(f[0]), d(f[1]), d(f[2]), d(f[3]), d(f[4]));
    }

    public static End end(String line) {
        var f = split(line, 3);
        // The outcome must be exactly one character, one of h, m or b.
        if (f[1].length() != 1 || "hmb".indexOf(f[1].charAt(0)) < 0)
            throw new IllegalArgumentException("not h, m or b: " + line);
        return new End(Long.parseLong(f[0]), f[1].charAt(0), f[2].isEmpty() ? null : f[2]);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static String[] split(String line, int fields) {
        // A positive limit keeps trailing empty fields, which the empty-name encoding relies on.
        // Fewer fields than expected throws.
        var f = line.split(",", fields);
        if (f.length != fields) throw new IllegalArgumentException("expected " + fields + " fields: " + line);
        return f;
    }
}
