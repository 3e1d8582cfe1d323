package com.meldetec.library.extensions.arrows;

import app.geometry.DistanceInfo;

/**
 * The camera that the AR view asks for: point, heading, pitch, screen rotation, field of view and
 * range of vision. The view thread writes it through the renderer; the GL thread reads it into
 * ArSensor once a frame, and hit tests from other threads read it under its own lock. Angles are in
 * radians; the heading is a compass bearing, 0 to the north (map y) and growing to the east.
 */
public class Projection {
    public float fovY;
    /**
     * North offset of the panorama faces.
     */
    public float offsetX;
    private float fovX;
    private float yaw;
    private float pitch;
    private float rotation;
    private float zoom = 1.0f;
    /**
     * As far as the renderer's first far plane until the view sets its range.
     */
    private float radius = 10000.0f;
    private DistanceInfo pose = new DistanceInfo(0, 0);

    /**
     * Whether the direction (heading, pitch) lies inside the field of view around the camera's.
     */
    public boolean contains(float heading, float elevation) {
        // The heading difference is wrapped to −π..π, so 350° and 10° are 20° apart, not 340°.
        // Pitch is compared directly.
        double dh = Math.IEEEremainder(heading - yaw, 2 * Math.PI);
        // Half the field on each side: with fovX of 60°, headings up to 30° off count.
        return Math.abs(dh) <= fovX * 0.5 && Math.abs(elevation - pitch) <= fovY * 0.5;
    }

    public float getFovX() {
        return fovX;
    }

    public float getFovY() {
        return fovY;
    }

    public void setFov(float fovX, float fovY) {
        this.fovX = fovX;
        this.fovY = fovY;
    }

    /**
     * Diagonal field of view.
     */
    public double getViewAngle() {
        // Combines the half-angle tangents, not the angles. E.g. 60° by 45° gives
        // 2·atan(√(0.577²+0.414²)) ≈ 70.8°.
        return 2 * Math.atan(Math.hypot(Math.tan(fovX * 0.5), Math.tan(fovY * 0.5)));
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public DistanceInfo getPose() {
        return pose;
    }

    public void setPose(DistanceInfo pose) {
        // Stores a new DistanceInfo built from the argument, not the caller's object.
        this.pose = new DistanceInfo(pose);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Range of vision around the camera point, in map units.
     */
    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
