package cz.evrovo.ogi.physics;

/**
 * A robot's state as the engine keeps it, stepped one turn at a time by {@link RobotMotion}.
 * Headings are Robocode radians (clockwise from north); right turns are positive.
 */
public final class EngineRobot {

    public double x;
    public double y;
    public double velocity;
    public double bodyHeading;
    public double gunHeading;
    public double radarHeading;
    public double gunHeat;
    public double energy;
    public double distanceRemaining;
    public double bodyTurnRemaining;
    public double gunTurnRemaining;
    public double radarTurnRemaining;
    public boolean adjustGunForBodyTurn;
    public boolean adjustRadarForGunTurn;
    public boolean adjustRadarForBodyTurn;

    /** An independent copy; stepping it leaves this robot as it is. */
    public EngineRobot copy() {
        EngineRobot c = new EngineRobot();
        c.x = x;
        c.y = y;
        c.velocity = velocity;
        c.bodyHeading = bodyHeading;
        c.gunHeading = gunHeading;
        c.radarHeading = radarHeading;
        c.gunHeat = gunHeat;
        c.energy = energy;
        c.distanceRemaining = distanceRemaining;
        c.bodyTurnRemaining = bodyTurnRemaining;
        c.gunTurnRemaining = gunTurnRemaining;
        c.radarTurnRemaining = radarTurnRemaining;
        c.adjustGunForBodyTurn = adjustGunForBodyTurn;
        c.adjustRadarForGunTurn = adjustRadarForGunTurn;
        c.adjustRadarForBodyTurn = adjustRadarForBodyTurn;
        return c;
    }
}
