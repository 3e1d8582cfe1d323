/*
 * Adds a title, a position and flag bits to a DeepLink. When the position flag is set, the
 * constructor turns the position text into RelativeLayout parameters. applyLayout later copies
 * their margins and sizes into constraints on the view's ConstraintLayout parent.
 */
package app.route;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.graphics.BitmapCache;

public class PositionedDeepLink extends DeepLink {
    
    private String title;
    private String position;
    private int flags;
    private RelativeLayout.LayoutParams layoutParams;
    
    
    /**
     * Position is x,y,width,height in dp, and a negative y or x anchors the link to the bottom or
     * right edge, using the absolute value as the margin. For 10,-20,100,50 the link is 100 by 50
     * dp, 20 dp above the bottom and 10 dp from the left. Fewer than four values give wrap-content
     * with no anchors, and a non-numeric value throws NumberFormatException.
     */
    public PositionedDeepLink(String url, String _title, String _position, int _flags) {
        super(url);
        title    = _title;
        position = _position;
        flags    = _flags;
        // Convert given constraints to a layout
        if (hasPositionFlag()) {
            float x, y, width, height;
            String[] values;
            
            values = position.split(",");
            if (values.length >= 4) {
                x = Float.parseFloat(values[0]);
                y = Float.parseFloat(values[1]);
                width = Float.parseFloat(values[2]);
                height = Float.parseFloat(values[3]);
                layoutParams = new RelativeLayout.LayoutParams(
                        BitmapCache.getInstance().dpToPx(width),
                        BitmapCache.getInstance().dpToPxFull(height)
                        );
                if (y < 0) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.bottomMargin = BitmapCache.getInstance().dpToPxFull(-y);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.topMargin = BitmapCache.getInstance().dpToPxFull(y);
                }
                if (x < 0) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.rightMargin = BitmapCache.getInstance().dpToPx(-x);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.leftMargin  = BitmapCache.getInstance().dpToPx(x);
                }
            } else {
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            // Cleared once converted, so getPosition returns an empty string for positioned links.
            position = "";
        }
    }

    
    public int getFlags() {
        return flags;
    }

    
    public boolean hasPositionFlag() {
        return ((flags & 0x1000) != 0);
    }

    /**
     * Flag 0x2000 marks a link that may be shown whichever package is current; the bits below hold
     * the style (0xFFF) and the position flag (0x1000).
     */
    public boolean isPublic() {
        return ((getFlags() & 0x2000) != 0);
    }

    /**
     * Does nothing when the position flag was not set. The parent must be a ConstraintLayout and
     * the view must have an id. Left wins over right and bottom over top. A zero margin adds no
     * edge constraint, so an x of 0 leaves the view without a horizontal anchor.
     */
    public void applyLayout(View poiView) {
        if (layoutParams == null)
            return;


        int childViewID = poiView.getId();
        ConstraintSet constraintSet = new ConstraintSet();
        if (layoutParams.leftMargin > 0)
            constraintSet.connect(childViewID, ConstraintSet.LEFT, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.LEFT, layoutParams.leftMargin);
        else if (layoutParams.rightMargin > 0)
            constraintSet.connect(childViewID, ConstraintSet.RIGHT, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.RIGHT, layoutParams.rightMargin);

        if (layoutParams.bottomMargin > 0)
            constraintSet.connect(childViewID, ConstraintSet.BOTTOM, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.BOTTOM, layoutParams.bottomMargin);
        else if (layoutParams.topMargin > 0)
            constraintSet.connect(childViewID, ConstraintSet.TOP, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.TOP, layoutParams.topMargin);
        constraintSet.constrainWidth(childViewID, layoutParams.width);
        constraintSet.constrainHeight(childViewID, layoutParams.height);

        constraintSet.applyTo((ConstraintLayout)poiView.getParent());
    }


    public String getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
