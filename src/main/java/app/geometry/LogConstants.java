package app.geometry;

/**
 * Numeric constants shared by the map and panorama code. Angles are in radians.
 */
public final class LogConstants {
    /**
     * 1 / ln 2: multiplying a natural logarithm by it gives the base-2 logarithm.
     */
    public static final double LOG2_FACTOR = 1.0 / Math.log(2.0);
    /**
     * Full, half and quarter turns: 360, 180 and 90 degrees.
     */
    public static final double FULL_TURN = 2.0 * Math.PI;
    public static final double HALF_TURN = Math.PI;
    public static final double QUARTER_TURN = Math.PI / 2.0;
    /**
     * Field of view the panorama opens with: 60 degrees.
     */
    public static final double DEFAULT_FOV = Math.PI / 3.0;
    /**
     * Half of the default field of view: the angle from the view axis to the view's edge.
     */
    public static final double VIEW_ANGLE = DEFAULT_FOV / 2.0;

    private LogConstants() {
    }
}
