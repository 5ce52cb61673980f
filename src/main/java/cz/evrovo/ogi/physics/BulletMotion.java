package cz.evrovo.ogi.physics;

/** The game's bullet rules as functions of the bullet power. */
public final class BulletMotion {

    private BulletMotion() {
    }

    public static double speed(double power) {
        return 20 - 3 * power;
    }

    /** Damage done to the robot hit. */
    public static double damage(double power) {
        return 4 * power + 2 * Math.max(power - 1, 0);
    }

    /** Energy the shooter gets back for a hit. */
    public static double hitBonus(double power) {
        return 3 * power;
    }
}
