/*
 * Reads the placement settings for one item from XML attributes, once, at construction. Defaults
 * are factors of 1, offsets of 0, totem, ficha and text on, and use3d off. ARItem's constructor
 * copies these values, and nothing here changes them after construction.
 */
package com.meldetec.library.extensions.arrows;

import app.bitmap.XmlAttributeReader;

/*
 * Used to manipulate an special representation of an ARItem
 */
public class ARItemOptions
{
    private float factorX;
    private float factorZ;
    private float offsetX;
    private float offsetY;
    private float offsetZ;
    private boolean totem;
    private boolean ficha;
    private boolean text;
    private boolean use3d;

    /**
     * reader must be non-null; each missing attribute falls back to the default given beside its
     * key.
     */
    public ARItemOptions(XmlAttributeReader reader) {
        factorX = reader.getFloat("factorx", 1);
        factorZ = reader.getFloat("factorz", 1);
        offsetX = reader.getFloat("offsetx", 0);
        offsetY = reader.getFloat("offsety", 0);
        offsetZ = reader.getFloat("offsetz", 0);
        totem = reader.getBoolean("totem", true);
        ficha = reader.getBoolean("ficha", true);
        text = reader.getBoolean("text", true);
        use3d = reader.getBoolean("use3d", false);
    }

  /**
   * Only the two offset getters are public; the others can be reached only from this package.
   */
  boolean isFicha() {
        return ficha;
    }

  boolean isText() {
        return text;
    }

  boolean isTotem() {
        return totem;
    }

  float getFactorX() {
        return factorX;
    }

  public float getOffsetX() {
        return offsetX;
    }

  public float getOffsetY() {
        return offsetY;
    }

  float getOffsetZ() {
        return offsetZ;
    }

  float getFactorZ() {
        return factorZ;
    }

  boolean isUse3d() {
        return use3d;
    }
}
