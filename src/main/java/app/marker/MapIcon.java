package app.marker;

import android.graphics.Bitmap;

import app.geometry.DistanceInfo;

/**
 * A single bitmap drawn at a map point, above the overlays (such as the user's location).
 */
public class MapIcon {
    private DistanceInfo position;
    private Bitmap bitmap;

    public MapIcon(DistanceInfo position, Bitmap bitmap) {
        // Position and bitmap are held as given. A later change to the passed DistanceInfo moves
        // the icon.
        this.position = position;
        this.bitmap = bitmap;
    }

    public DistanceInfo getPosition() {
        return position;
    }

    public void setPosition(DistanceInfo position) {
        this.position = position;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
