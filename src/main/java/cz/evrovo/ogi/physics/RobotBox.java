package cz.evrovo.ogi.physics;

/** A robot's 36 by 36 bounding box around its centre, held in float as the engine holds it. */
public final class RobotBox {

    private static final double SIZE = 36;

    private final double x;
    private final double y;

    public RobotBox(double x, double y) {
        this.x = (float) (x - SIZE / 2);
        this.y = (float) (y - SIZE / 2);
    }

    /** The lower-left corner. */
    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double width() {
        return SIZE;
    }

    public double height() {
        return SIZE;
    }
}
