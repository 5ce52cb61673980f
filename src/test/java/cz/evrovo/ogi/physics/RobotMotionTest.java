/*
 * Checks how RobotMotion advances an EngineRobot by one turn: speed, position, body, gun and radar
 * headings, wall stops and gun cooling. It also checks ram and the BulletMotion formulas. Each
 * test builds robots through robot(), runs one or more turns through move(), and asserts the
 * fields that the step writes back.
 */
package cz.evrovo.ogi.physics;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RobotMotionTest {

    private static final double EPS = 1e-12;

    /**
     * Places the robot in the middle of the 800 by 600 field that move() uses. Tests that leave
     * the heading untouched see travel as growth in y alone, as in 300 going to 301.
     */
    private static EngineRobot robot(double velocity, double distance) {
        EngineRobot r = new EngineRobot();
        r.x = 400;
        r.y = 300;
        r.velocity = velocity;
        r.distanceRemaining = distance;
        return r;
    }

    /**
     * Fixes the field at 800 by 600 and the gun cooling at 0.1 per turn, the rate that
     * gunHeatCoolsToExactlyZero traces from 0.15 to 0.05.
     */
    private static void move(EngineRobot r) {
        RobotMotion.move(r, 800, 600, 0.1);
    }

    @Test
    void velocitySpeedsUpByOneSlowsByTwoAndStopsExactlyAtTheDistance() {
        EngineRobot r = robot(0, 100);
        move(r);
        assertEquals(1, r.velocity, EPS);
        assertEquals(301, r.y, EPS);
        r.velocity = 8;
        move(r);
        assertEquals(8, r.velocity, EPS);
        // 5 left at speed 8: the fastest speed that still stops there is 3.5, braking gives 6
        r.distanceRemaining = 5;
        move(r);
        assertEquals(6, r.velocity, EPS);
        // From rest with 5 to go, speeds 1, 2, 2 cover 1, 2 and 2 units, since 3 at the third turn
        // would overshoot the 2 left, so the robot stops at y 305 with nothing remaining.
        EngineRobot s = robot(0, 5);
        double[] speeds = {1, 2, 2, 0};
        for (double v : speeds) {
            move(s);
            assertEquals(v, s.velocity, EPS);
        }
        assertEquals(305, s.y, EPS);
        assertEquals(0, s.distanceRemaining, EPS);
    }

    @Test
    void reversalBrakesForPartOfTheTurnAndSpeedsUpForTheRest() {
        EngineRobot r = robot(-1, 100);
        move(r);
        // Braking from -1 at 2 per turn reaches zero halfway through the turn, and the other half
        // at 1 per turn adds 0.5.
        assertEquals(0.5, r.velocity, EPS);
        EngineRobot back = robot(6, -100);
        move(back);
        // Distance -100 asks to go backwards, so speed 6 brakes by 2 to 4, the robot still travels
        // 4 forwards, and the remaining distance grows to -104.
        assertEquals(4, back.velocity, EPS);
        assertEquals(304, back.y, EPS);
        assertEquals(-104, back.distanceRemaining, EPS);
    }

    @Test
    void turnRatesAndAdjustFlags() {
        EngineRobot r = robot(8, 0);
        r.bodyTurnRemaining = 1;
        r.gunTurnRemaining = 1;
        r.radarTurnRemaining = 2;
        move(r);
        // the body turns by 10 - 0.75 * 8 = 4 degrees at the speed from before this turn
        assertEquals(Math.toRadians(4), r.bodyHeading, EPS);
        // The gun carries the body's 4 degrees and adds its own 20, and the radar carries those 24
        // and adds 45, since its 2 radians to go exceed one turn's rate.
        assertEquals(Math.toRadians(24), r.gunHeading, EPS);
        assertEquals(Math.toRadians(69), r.radarHeading, EPS);
        assertEquals(1 - Math.toRadians(4), r.bodyTurnRemaining, EPS);
        assertEquals(1 - Math.toRadians(20), r.gunTurnRemaining, EPS);

        EngineRobot a = robot(0, 0);
        a.bodyTurnRemaining = -1;
        a.adjustGunForBodyTurn = true;
        a.adjustRadarForGunTurn = true;
        a.adjustRadarForBodyTurn = true;
        move(a);
        // At speed zero the body turns its full rate, and a negative turn from zero wraps to just
        // under 2π.
        assertEquals(2 * Math.PI - RobotMotion.MAX_TURN_RATE, a.bodyHeading, EPS);
        // the gun keeps its aim, and the radar keeps its own
        assertEquals(0, a.gunHeading, EPS);
        assertEquals(0, a.gunTurnRemaining, EPS);
        assertEquals(0, a.radarHeading, EPS);

        // a body turn that ends a hair off a quarter turn ends on it; the gun it carries does not
        EngineRobot q = robot(0, 0);
        q.bodyHeading = Math.PI / 2 - 0.01;
        q.bodyTurnRemaining = 0.01 + 3e-6;
        move(q);
        // Asserted without a tolerance, so the heading must land exactly on π/2.
        assertEquals(Math.PI / 2, q.bodyHeading);
        assertEquals(0.01 + 3e-6, q.gunHeading, EPS);
        // passing by one mid-turn does not
        q.bodyHeading = Math.PI / 2 - RobotMotion.MAX_TURN_RATE + 3e-6;
        q.bodyTurnRemaining = 1;
        move(q);
        assertEquals(Math.PI / 2 + 3e-6, q.bodyHeading, EPS);
    }

    @Test
    void wallSetsTheRobotBackAlongItsHeadingAndStopsIt() {
        EngineRobot r = robot(8, 100);
        r.x = 780;
        r.bodyHeading = Math.PI / 4;
        r.energy = 50;
        move(r);
        // Speed 8 at 45 degrees moves about 5.66 along each axis. Setting the robot back along its
        // heading to x 782 undoes the same amount in y, which leaves y at 302.
        assertEquals(782, r.x, EPS);
        assertEquals(302, r.y, 1e-9);
        assertEquals(0, r.velocity, EPS);
        assertEquals(0, r.distanceRemaining, EPS);
        assertEquals(50 - RobotMotion.wallHitDamage(8), r.energy, EPS);
        // Only the size of the speed counts, and speed 1 does no damage.
        assertEquals(3, RobotMotion.wallHitDamage(-8), EPS);
        assertEquals(0, RobotMotion.wallHitDamage(1), EPS);
        // past both walls of a corner, the side wall sets it back, though the top one was passed farther
        EngineRobot c = robot(8, 100);
        c.x = 781;
        c.y = 581;
        c.bodyHeading = Math.toRadians(10);
        move(c);
        assertEquals(782, c.x, EPS);
        assertEquals(582, c.y, EPS);
    }

    @Test
    void gunHeatCoolsToExactlyZero() {
        EngineRobot r = robot(0, 0);
        r.gunHeat = 0.15;
        move(r);
        assertEquals(0.05, r.gunHeat, EPS);
        move(r);
        // Cooling by 0.1 from 0.05 would go below zero, and the exact comparison shows the heat
        // stops at 0.0.
        assertEquals(0.0, r.gunHeat);
    }

    @Test
    void ramGoesBackToWhereTheRobotStoodAndStopsIt() {
        EngineRobot r = robot(3, 100);
        r.energy = 10;
        move(r);
        // The move took the robot from speed 3 to 4 and to y 304. Ram returns it to 400, 300 and
        // takes 0.6 energy from 10.
        RobotMotion.ram(r);
        assertEquals(400, r.x, EPS);
        assertEquals(300, r.y, EPS);
        assertEquals(0, r.velocity, EPS);
        assertEquals(0, r.distanceRemaining, EPS);
        assertEquals(9.4, r.energy, EPS);
    }

    @Test
    void bulletFormulas() {
        assertEquals(11, BulletMotion.speed(3), EPS);
        assertEquals(16, BulletMotion.damage(3), EPS);
        assertEquals(2, BulletMotion.damage(0.5), EPS);
        assertEquals(6, BulletMotion.hitBonus(2), EPS);
    }
}
