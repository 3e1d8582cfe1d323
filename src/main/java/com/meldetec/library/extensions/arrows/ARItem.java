/*
 * Holds one augmented-reality marker: its ground position, its placement factors (copied from an
 * ARItemOptions, or defaults when none is given), its textures, display flags and the latest
 * distance to the viewer. Callers push the distance in through setDistance, which notifies
 * registered listeners only when the value changes and the text flag is set. updateLabel then
 * turns the rounded distance into label text with TextManager.formatDistance and reports whether
 * the label must be redrawn. compareTo sorts farther items first, and setBearing stores a screen
 * point together with the angle derived from it.
 */
package com.meldetec.library.extensions.arrows;

import app.bitmap.TextManager;
import app.texture.TextureEntry;
import app.geometry.DistanceInfo;

import android.graphics.PointF;

import java.util.ArrayList;

public class ARItem implements Comparable<ARItem>
{
  /**
   * Built in the constructor, already shifted by the options' X/Y offsets when options are given.
   */
  protected DistanceInfo position;

  protected float altitude;
  protected float bearing;

  protected float offsetZ;
  protected float factorX;
  protected float factorZ;
  protected boolean totem;
  protected boolean ficha;
  protected boolean text;
  protected boolean use3d;


  protected TextureEntry totemImage;
  protected TextureEntry fichaImage;

  protected float baseScale;
  protected float scaleLimit;

  protected float screenOffset;

  protected boolean visible;
  protected boolean clipped;

  /**
   * Changed only through setDistance and starts at 0; compareTo and updateLabel both read it.
   */
  private float distance;
  protected String label;
  /**
   * Set to -1 in the constructor, so the first updateLabel sees a change for any distance that
   * does not round to -1.
   */
  private float lastRoundedDistance;

  protected float minDistance;
  protected float maxDistance;

  protected boolean enabled;
  private boolean selected;
  private boolean special;
  private boolean active;
  private boolean expanded;
  private boolean highlighted;

  private Object data;

  /**
   * Stays null until the first addListener, which is why every notify loop checks for null first.
   */
  private ArrayList<ItemListener> listeners;

  /**
   * Holds the last screen coordinates given to setBearing; it is allocated once and overwritten in
   * place.
   */
  protected PointF screenPoint;
  /**
   * The value 0 means no texture holds the label yet, and updateLabel keeps returning true while
   * it stays 0.
   */
  protected int labelTextureId;

  /**
   * With options, position is shifted by the option offsets: (10, 20) with offsets (1, -2) becomes
   * (11, 18). Without options, the defaults match the XML defaults read by ARItemOptions. position
   * must be non-null on both paths.
   */
  public ARItem(DistanceInfo position, float altitude, TextureEntry totemTex, TextureEntry fitxaTex, ARItemOptions options, Object data)
  {
    this.totemImage = totemTex;
    this.fichaImage = fitxaTex;
    this.altitude = altitude;
    this.listeners = null;

    if (options != null) {
      this.factorX = options.getFactorX();
      this.factorZ = options.getFactorZ();
      this.offsetZ = options.getOffsetZ();
      this.totem = options.isTotem();
      this.ficha = options.isFicha();
      this.text = options.isText();
      this.use3d = options.isUse3d();
      this.position = new DistanceInfo(position.x + options.getOffsetX(), position.y + options.getOffsetY());
    } else {
      this.position = new DistanceInfo(position);
      this.factorX = this.factorZ = 1;
      this.offsetZ = 0;
      this.totem = true;
      this.ficha = true;
      this.text = true;
      this.use3d = false;
    }

    this.baseScale = 1.0f;
    this.scaleLimit = 4.0f;
    this.lastRoundedDistance = -1;
    this.active = true;
    this.data = data;

    this.visible = true;
    this.clipped = false;
    this.special = false;
    this.expanded = false;

    this.minDistance = 0;
    // A very large upper bound, so the distance range does not limit the item unless it is
    // changed.
    this.maxDistance = 1e9f;

    this.labelTextureId = 0;

    screenPoint = new PointF();
  }

  public void addListener(ItemListener listener) {
    if (this.listeners == null) {
      this.listeners = new ArrayList<ItemListener>(1);
    }
    this.listeners.add(listener);
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isClipped() {
    return clipped;
  }

  public boolean isFicha() {
    return ficha;
  }

  public boolean isText() {
    return text;
  }

  /**
   * Returns 1 when this item is nearer, so an ascending sort puts the farthest first. For
   * distances 5 and 10, item5.compareTo(item10) is 1, so the item at 10 sorts before the item at
   * 5. Equal distances give 0.
   */
  @Override
  public int compareTo(ARItem another) {
    int i = 0;
    if (this.distance < another.distance) {
      i++;
    } else if (this.distance > another.distance) {
      i--;
    }
    return i;
  }

  public DistanceInfo getPosition() {
    return position;
  }

  public Object getData() {
    return data;
  }

  public float getDistance() {
    return distance;
  }

  public boolean isExpanded() {
    return expanded;
  }

  /**
   * Getter for highlighted
   *
   * @return value of highlighted
   */
  public boolean isHighlighted() {
    return highlighted;
  }

  /**
   * Returns true when the label text changed, or while labelTextureId is 0 so the first update
   * always draws it.
   */
  public boolean updateLabel() {
    // Math.round yields an int stored as a float, so 999.6 becomes 1000 and takes the
    // large-distance branch.
    float roundedDistance = Math.round(distance);
    if (roundedDistance != lastRoundedDistance) {
      lastRoundedDistance = roundedDistance;
      // Beyond 1000 the formatted text can stay the same while the rounded value changes, so the
      // label is redrawn only when the text differs or no texture holds it.
      if (this.label != null && roundedDistance >= 1000) {
        String newLabel = TextManager.formatDistance(roundedDistance);
        if (!newLabel.equals(label)) {
          this.label = newLabel;
          return true;
        }
        return labelTextureId == 0;
      } else {
        // Below 1000, or when no label exists yet, the text is rebuilt and a redraw is always
        // reported.
        this.label = TextManager.formatDistance(roundedDistance);
        return true;
      }
    }
    // If the rounded distance is unchanged, a redraw is reported only while no label texture
    // exists.
    return labelTextureId == 0;
  }

  public boolean isSpecial() {
    return special;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isSelected() {
    return selected;
  }

  public void removeListener(ItemListener listener) {
    if (this.listeners != null) {
      this.listeners.remove(listener);
    }
  }

  /**
   * Repeated values are ignored. The distance is still stored when text is false, but listeners
   * are then not told.
   */
  public void setDistance(float distance) {
    if (distance != this.distance) {
      this.distance = distance;

      if (text && listeners != null) {
        for (ItemListener listener : listeners) {
          listener.onDistanceChanged(this, distance);
        }
      }
    }
  }

  /**
   * Setter for highlighted
   *
   * @param highlighted the value to set
   */
  public void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

  public void setSpecial(boolean special) {
    this.special = special;
  }

  /**
   * atan2(x, y) takes x first, so the angle is measured from the +y axis toward +x: (0, 1) gives 0
   * and (1, 0) gives a positive quarter turn. JGARView.lookAt uses this bearing as the target yaw.
   */
  public void setBearing(float x, float y) {
    screenPoint.set(x, y);

    bearing = (float)Math.atan2(x, y);
  }

  /**
   * Listeners hear only real changes; setting the same value again does nothing.
   */
  public void setSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      if (listeners != null) {
        for (ItemListener listener : listeners) {
          listener.onSelectionChanged(this, selected);
        }
      }
    }
  }

  public static interface ItemListener {
    public void onDistanceChanged(ARItem item, float distance);

    public void onSelectionChanged(ARItem item, boolean selected);
  }

  /**
   * Gives an empty onSelectionChanged, so a subclass needs only onDistanceChanged; the class stays
   * abstract because it leaves that method out.
   */
  public static abstract class ItemListenerAdapter implements ItemListener {

    @Override
    public void onSelectionChanged(ARItem item, boolean selected) {
    }
  }
}
