package com.meldetec.library.extensions.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.bitmap.BitmapLoaderListener;
import app.geo.GeoPoint;
import app.geometry.DistanceInfo;
import app.maparea.DrawableArea;
import app.maparea.MapController;
import app.maparea.MapEvent;
import app.marker.MapIcon;
import app.marker.MapOverlay;
import app.marker.SelectableItem;
import app.marker.ZoomRange;
import app.tiles.MapLayer;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer of {@link JGMapView}: it holds the map's layers, overlays and icons, converts between
 * screen, map and geographic coordinates, finds the item under a tap, and runs the map's frames.
 * <p>
 * STAND-IN DRAWING: the GL drawing of tiles, lines and icons is a plain stand-in that only clears
 * the surface to the background colour. Everything the map's jobs read through this class (the
 * conversions, the hit test, the layer/overlay/icon state, the frame updates and map events) is
 * real.
 * <p>
 * Units: "screen units" are the map controller's density-independent units (pixels / density);
 * toMapPoint, toScreenPoint and project work in pixels, toGeoPoint and getItemAt in screen units.
 */
public class MapRenderer implements GLSurfaceView.Renderer {
    /**
     * Smallest side, in screen units, of the area a tap on an icon may hit.
     */
    private static final float MIN_TOUCH_SIZE = 40f;

    private final Context context;
    private final float density;
    /**
     * Bound to the main looper, so frames and size changes posted here run on the main thread
     * whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private JGMapView mapView;
    private GLSurfaceView glView;
    private final MapEvent mapEvent = new MapEvent();
    /**
     * True while a frame is posted; it folds repeated updateFrame calls into one frame.
     */
    private boolean framePending;

    private final ArrayList<MapLayer> layers = new ArrayList<>();
    /**
     * Runs parallel to layers: layerOrders.get(i) is the draw order of layers.get(i), kept
     * ascending.
     */
    private final ArrayList<Integer> layerOrders = new ArrayList<>();
    private final ArrayList<MapOverlay> overlays = new ArrayList<>();
    private final ArrayList<MapIcon> icons = new ArrayList<>();
    private final HashMap<String, Bitmap> namedBitmaps = new HashMap<>();
    private final HashMap<String, MapIcon> namedIcons = new HashMap<>();

    private int drawMode;
    private int backgroundColor = Color.WHITE;
    private int maxTextureSize = 2048;
    private BitmapLoaderListener bitmapLoaderListener;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            runFrame();
        }
    };

    public MapRenderer(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setMapView(JGMapView mapView) {
        this.mapView = mapView;
    }

    /**
     * The surface's size is the map's size: each layout of the surface reports it to the map view
     * (as onSurfaceChanged does on the GL thread).
     */
    public void setGlSurface(GLSurfaceView glSurface) {
        this.glView = glSurface;
        glSurface.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change of size is reported; moving the surface at the same size is not.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    sizeChanged(right - left, bottom - top);
                }
            }
        });
    }

    public GLSurfaceView getGLView() {
        return glView;
    }

    public float getDensity() {
        return density;
    }

    public Handler getHandler() {
        return handler;
    }

    private void sizeChanged(int width, int height) {
        // A size of 0 (not laid out) is ignored. E.g. 1080×1920 px at density 3 gives a 360×640
        // view.
        if (mapView != null && width > 0 && height > 0) {
            mapView.setViewSize(width / density, height / density);
            mapView.onUpdate(true);
        }
    }

    // --- coordinates ---

    private DrawableArea viewport() {
        return mapView.getCoords().getViewport();
    }

    /**
     * The geographic point under a screen position (screen units).
     */
    public GeoPoint toGeoPoint(PointF screen) {
        // The input is already in screen units, so there is no division by density here, unlike
        // toMapPoint.
        return mapView.getCoords().toMapPoint(screen, new DistanceInfo(0, 0)).toGeoPoint();
    }

    /**
     * The map point under a screen position in pixels.
     */
    public DistanceInfo toMapPoint(PointF pixels) {
        // Pixels to screen units, e.g. (300, 600) px at density 2 is (150, 300).
        return mapView.getCoords().toMapPoint(new PointF(pixels.x / density, pixels.y / density), new DistanceInfo(0, 0));
    }

    /**
     * The screen position, in pixels, of a map point.
     */
    public PointF toScreenPoint(DistanceInfo point) {
        return project(point, new PointF());
    }

    /**
     * Writes the screen position, in pixels, of a map point into out and returns out.
     */
    public PointF project(DistanceInfo point, PointF out) {
        viewport().mapToScreen(point, out);
        // mapToScreen yields screen units; multiplying by density turns them into pixels.
        out.x *= density;
        out.y *= density;
        return out;
    }

    // --- hit test ---

    /**
     * Size of an item's icon in screen units (0 without an icon).
     */
    private float iconWidth(MapOverlay overlay, ZoomRange item) {
        // Icon pixels times the overlay's scale, over density: a 96 px icon at scale 1 and density
        // 2 is 48 units.
        return item.getIcon() != null ? item.getIcon().getWidth() * overlay.getIconScale() / density : 0;
    }

    private float iconHeight(MapOverlay overlay, ZoomRange item) {
        return item.getIcon() != null ? item.getIcon().getHeight() * overlay.getIconScale() / density : 0;
    }

    /**
     * The item of a selectable overlay whose icon is under a screen position (screen units): the
     * top-most one, the last overlay and the last item being drawn last. A hit item is selected on
     * the map view. Returns null when there is none.
     */
    public SelectableItem getItemAt(PointF screen) {
        if (mapView == null) {
            return null;
        }
        MapController coords = mapView.getCoords();
        DrawableArea view = coords.getViewport();
        double zoom = coords.getViewZoom();
        PointF p = new PointF();
        // Walks back to front, so the first hit is the item drawn on top.
        for (int o = overlays.size() - 1; o >= 0; o--) {
            MapOverlay overlay = overlays.get(o);
            if (!overlay.isSelectable() || !overlay.isShownAt(zoom)) {
                continue;
            }
            ArrayList<ZoomRange> items = overlay.getItems();
            for (int i = items.size() - 1; i >= 0; i--) {
                ZoomRange item = items.get(i);
                if (!item.isShownAt(zoom)) {
                    continue;
                }
                view.mapToScreen(item.getPositionAt(zoom), p);
                // Small icons still get a touch box of at least 40 units, centred on the item's
                // point. E.g. a 24-unit icon is hit up to 20 units away.
                float halfW = Math.max(iconWidth(overlay, item), MIN_TOUCH_SIZE) / 2;
                float halfH = Math.max(iconHeight(overlay, item), MIN_TOUCH_SIZE) / 2;
                if (Math.abs(screen.x - p.x) <= halfW && Math.abs(screen.y - p.y) <= halfH) {
                    // Selecting is a side effect of the hit test; a caller that only probes still
                    // changes the selection.
                    mapView.selectItem(item);
                    return item;
                }
            }
        }
        return null;
    }

    // --- frames ---

    /**
     * Asks for a frame. The frame runs on the main thread one display frame (16 ms) later, as the GL
     * thread draws at the display's rate: it advances the map's animation, asks the layers for the
     * tiles of the area shown and reports a changed area to the map view (which asks for the next
     * frame while it animates). A frame at the moment an animation starts would change nothing, and
     * so ask for no next one.
     */
    public void updateFrame() {
        // A call made before the posted frame runs is dropped; that one frame serves it.
        if (!framePending) {
            framePending = true;
            handler.postDelayed(frame, 16);
        }
    }

    private void runFrame() {
        // Cleared first, so a next frame asked for during this one (through the map view) is
        // posted.
        framePending = false;
        if (mapView == null) {
            return;
        }
        DrawableArea view = mapView.getCoords().getViewport();
        for (MapLayer layer : layers) {
            layer.update(view);
        }
        mapEvent.setArea(view);
        // Only a changed area is reported, so a still map stops asking for frames.
        if (mapEvent.isChanged()) {
            mapView.onMapEvent(mapEvent);
        }
    }

    /**
     * Asks the surface for a redraw.
     */
    public void requestRender() {
        if (glView != null) {
            glView.requestRender();
        }
    }

    // --- layers, overlays, icons ---

    /**
     * Adds a layer; layers are drawn in ascending drawOrder, equal orders in the order added.
     */
    public void addLayer(MapLayer layer, int drawOrder) {
        // A layer is added once. Adding it again keeps its first order and does not attach it
        // twice.
        if (layers.contains(layer)) {
            return;
        }
        int i = 0;
        // Stops at the first larger order, so equal orders keep the order added: orders [0, 5, 5]
        // and a new 5 go to index 3.
        while (i < layerOrders.size() && layerOrders.get(i) <= drawOrder) {
            i++;
        }
        layers.add(i, layer);
        layerOrders.add(i, drawOrder);
        layer.attach(this);
    }

    public void removeLayer(MapLayer layer) {
        int i = layers.indexOf(layer);
        if (i >= 0) {
            layers.remove(i);
            layerOrders.remove(i);
            // detach stops the layer's loader and closes its source.
            layer.detach();
        }
    }

    public ArrayList<MapLayer> getLayers() {
        return layers;
    }

    public void addOverlay(MapOverlay overlay) {
        if (!overlays.contains(overlay)) {
            overlays.add(overlay);
        }
    }

    public void removeOverlay(MapOverlay overlay) {
        overlays.remove(overlay);
    }

    public ArrayList<MapOverlay> getOverlays() {
        return overlays;
    }

    public void addIcon(MapIcon icon) {
        if (!icons.contains(icon)) {
            icons.add(icon);
        }
    }

    /**
     * Gives an icon the bitmap loaded under a name (see loadBitmap) and shows it; the name then
     * refers to this icon.
     */
    public void addIconByName(MapIcon icon, String name) {
        // Without a bitmap loaded under the name, the icon keeps its own.
        Bitmap bitmap = namedBitmaps.get(name);
        if (bitmap != null) {
            icon.setBitmap(bitmap);
        }
        // The name now refers to this icon; a different icon held under it before is taken off the
        // map.
        MapIcon old = namedIcons.put(name, icon);
        if (old != null && old != icon) {
            icons.remove(old);
        }
        addIcon(icon);
    }

    /**
     * Loads the drawable resource of that name for icons; sizes, when it has room, receives its
     * width and height in pixels (0 when there is no such drawable).
     */
    public void loadBitmap(String name, Context context, int[] sizes) {
        // getIdentifier gives 0 for an unknown name, and decoding is then skipped. A failed load
        // leaves any earlier bitmap of that name in place.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        Bitmap bitmap = id != 0 ? BitmapFactory.decodeResource(context.getResources(), id) : null;
        if (bitmap != null) {
            namedBitmaps.put(name, bitmap);
        }
        // Filled even on failure, with zeros, so a caller can test the width.
        if (sizes != null && sizes.length >= 2) {
            sizes[0] = bitmap != null ? bitmap.getWidth() : 0;
            sizes[1] = bitmap != null ? bitmap.getHeight() : 0;
        }
    }

    public void setDrawMode(int mode) {
        drawMode = mode;
    }

    public int getDrawMode() {
        return drawMode;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        requestRender();
    }

    public int getMaxTextureSize() {
        return maxTextureSize;
    }

    public void setBitmapLoaderListener(BitmapLoaderListener listener) {
        bitmapLoaderListener = listener;
    }

    public BitmapLoaderListener getBitmapLoaderListener() {
        return bitmapLoaderListener;
    }

    // --- GL thread ---

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] size = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        // Keeps 2048 when the query gives nothing.
        if (size[0] > 0) {
            maxTextureSize = size[0];
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, final int width, final int height) {
        GLES20.glViewport(0, 0, width, height);
        // This runs on the GL thread; the size reaches the map view on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sizeChanged(width, height);
            }
        });
    }

    /**
     * Stand-in: clears to the background colour.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // The colour's alpha is not used; the clear is always opaque.
        GLES20.glClearColor(Color.red(backgroundColor) / 255f, Color.green(backgroundColor) / 255f,
                Color.blue(backgroundColor) / 255f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
