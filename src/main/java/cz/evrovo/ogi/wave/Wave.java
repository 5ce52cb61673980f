package cz.evrovo.ogi.wave;

import cz.evrovo.ogi.physics.BulletMotion;

/** A bullet travelling outward from where it was fired. */
public record Wave(String shooter, double x, double y, long fireTime, double power) {

    public double speed() {
        return BulletMotion.speed(power);
    }

    /** The distance the ring has travelled from its origin at the given time. */
    public double radius(long time) {
        // Zero at the fire time and negative before it.
        return (time - fireTime) * speed();
    }

    /**
     * The largest angle a robot moving at full speed (8 per turn) can move away from
     * the wave's original bearing before the wave reaches it.
     */
    public double maxEscapeAngle() {
        // NaN if speed() is below 8; e.g. speed 11 gives asin(0.727) ≈ 0.81 radians.
        return Math.asin(8.0 / speed());
    }
}
