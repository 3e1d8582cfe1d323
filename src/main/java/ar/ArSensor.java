package ar;

import app.geometry.Bounds;
import app.geometry.DistanceInfo;
import app.geometry.MapRect;

import com.meldetec.library.extensions.arrows.Projection;

/**
 * Camera state of the AR renderer for one frame, taken from the view's Projection on the GL thread
 * by applyTo. The change flags tell what differs from the frame before, so the renderer rebuilds
 * only what depends on it: markers when the camera point, range or field of view changed, the view
 * matrix when the attitude changed.
 */
public class ArSensor {
    /**
     * Equatorial radius of the spherical Mercator map, in metres.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * Camera point, in map units.
     */
    public DistanceInfo location = new DistanceInfo(0, 0);
    /**
     * Metres per map unit at the camera point.
     */
    public double scale = 1.0;

    private double radius;
    private Bounds bounds = new Bounds(0, 0, 0, 0);
    private MapRect tileKey = new MapRect(0, 0, -1, -1, 18);
    private float azimuth;
    private float tilt;
    private float rotation;
    private float fovX;
    private float fovY;
    private float offsetNorth;
    private float rate = 1.0f;
    /**
     * Makes the first applyTo set every flag, whatever the projection holds.
     */
    private boolean first = true;

    private boolean moving;
    private boolean fovChanged;
    private boolean attitudeChanged;
    private boolean orientationChanged;

    /**
     * Metres per map unit at a point of the spherical Mercator map: the cosine of its latitude.
     */
    public static double scaleAt(DistanceInfo point) {
        // In spherical Mercator cos φ = 1/cosh(y/R). E.g. y = 0 gives 1, and y ≈ 0.881·R (45°)
        // gives about 0.707.
        return 1.0 / Math.cosh(point.y / EARTH_RADIUS);
    }

    /**
     * Takes the camera of the projection into this state and sets the change flags. Heading and
     * pitch move toward the projection's by the rate set in setRate (1, the default, at once).
     */
    public void applyTo(Projection projection) {
        DistanceInfo pose = projection.getPose();
        // Exact comparison: any change of point or range, however small, rebuilds the bounds and
        // the tile rect.
        moving = first || pose.x != location.x || pose.y != location.y || projection.getRadius() != radius;
        if (moving) {
            location = new DistanceInfo(pose);
            scale = scaleAt(location);
            radius = projection.getRadius();
            // A square of side 2·radius. E.g. radius 500 at (1000, 2000) gives x 500..1500 and y
            // 1500..2500.
            bounds = new Bounds(location.x - radius, location.y - radius, location.x + radius, location.y + radius);
            tileKey = MapRect.create(bounds.minX, bounds.minY, bounds.maxX, bounds.maxY, 18);
        }

        fovChanged = first || projection.getFovX() != fovX || projection.getFovY() != fovY;
        fovX = projection.getFovX();
        fovY = projection.getFovY();

        orientationChanged = first || projection.getRotation() != rotation;
        rotation = projection.getRotation();

        // IEEEremainder takes the short way round: from 350° toward 10° the turn is +20°, not
        // −340°. At rate 0.5 the heading moves to 0°.
        float targetAzimuth = azimuth + rate * (float) Math.IEEEremainder(projection.getYaw() - azimuth, 2 * Math.PI);
        float targetTilt = tilt + rate * (projection.getPitch() - tilt);
        // orientationChanged implies attitudeChanged, so a screen rotation also rebuilds the view
        // matrix.
        attitudeChanged = first || orientationChanged || targetAzimuth != azimuth || targetTilt != tilt
                || projection.offsetX != offsetNorth;
        // Kept within −π..π, so the heading does not grow across full turns.
        azimuth = (float) Math.IEEEremainder(targetAzimuth, 2 * Math.PI);
        tilt = targetTilt;
        offsetNorth = projection.offsetX;
        first = false;
    }

    /**
     * Share of the remaining turn taken each frame, from 0 (frozen) to 1 (at once).
     */
    public void setRate(float rate) {
        // Clamped, e.g. 1.5 becomes 1 and −0.2 becomes 0, which freezes heading and pitch.
        this.rate = Math.max(0.0f, Math.min(1.0f, rate));
    }

    /**
     * Clears the flags that call for a marker rebuild.
     */
    public void resetChanges() {
        // Only the marker flags are cleared. The attitude and orientation flags stay as set until
        // the next applyTo sets them again.
        moving = false;
        fovChanged = false;
    }

    public boolean isMoving() {
        return moving;
    }

    public boolean isFovChanged() {
        return fovChanged;
    }

    /**
     * Heading, pitch, north offset or screen rotation changed.
     */
    public boolean isAttitudeChanged() {
        return attitudeChanged;
    }

    /**
     * Screen rotation changed.
     */
    public boolean isOrientationChanged() {
        return orientationChanged;
    }

    public boolean isPoseChanged() {
        return moving || fovChanged || attitudeChanged || orientationChanged;
    }

    /**
     * Range of vision, in map units.
     */
    public double getRadius() {
        return radius;
    }

    /**
     * The square of the range of vision around the camera point.
     */
    public Bounds getBounds() {
        return bounds;
    }

    /**
     * Reach of the view scaled by the distance of the bounds' far corner from the map origin; the
     * renderer divides it by that distance for its far plane.
     */
    public double getExtent() {
        // Takes minX as the corner's x. E.g. bounds x −300..300, y 400..1000 with radius 300 give
        // 300·√(300²+1000²) ≈ 313,200.
        return radius * new DistanceInfo(bounds.minX, Math.max(Math.abs(bounds.minY), Math.abs(bounds.maxY))).length();
    }

    /**
     * Tiles at zoom 18 that cover the range of vision.
     */
    public MapRect getTileKey() {
        return tileKey;
    }

    /**
     * Compass bearing of the view centre.
     */
    public float getAzimuth() {
        return azimuth;
    }

    /**
     * Pitch of the view centre, positive upwards.
     */
    public float getTilt() {
        return tilt;
    }

    /**
     * Screen rotation.
     */
    public float getRotation() {
        return rotation;
    }

    public float getOffsetNorth() {
        return offsetNorth;
    }

    public float getFovX() {
        return fovX;
    }

    public float getFovY() {
        return fovY;
    }

    /**
     * Cosine of the screen rotation.
     */
    public float getYaw() {
        return (float) Math.cos(rotation);
    }

    /**
     * Sine of the screen rotation.
     */
    public float getPitch() {
        return (float) Math.sin(rotation);
    }

    public double getSensorScale() {
        return scale;
    }

    /**
     * East component of the horizontal look direction (world x).
     */
    public double getOffsetX() {
        // Azimuth π/2 (east) gives 1 here and about 0 from getOffsetZ.
        return Math.sin(azimuth);
    }

    /**
     * Vertical component of the look direction (world y, up).
     */
    public double getOffsetY() {
        return Math.sin(tilt);
    }

    /**
     * Component of the horizontal look direction along world z, which points south.
     */
    public double getOffsetZ() {
        // Azimuth 0 (north) gives −1, so north is −z.
        return -Math.cos(azimuth);
    }

    /**
     * Share of the look direction that lies in the horizontal plane.
     */
    public double getZoomFactor() {
        return Math.cos(tilt);
    }
}
