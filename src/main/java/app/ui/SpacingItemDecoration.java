package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * This item decoration is used to provide some spacing between items
 * being presented by a {@link androidx.recyclerview.widget.RecyclerView}. Every item but the first
 * gets the top spacing. From the start position on, the left spacing is applied to all items
 * except every period-th one.
 * The bottom and right sides remains non modified
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    //all spacings are assumed to be expressed in pixels

    private final int topSpacing;
    /**
     * Applied to item positions at or past startPosition that are not on the period.
     */
    private final int leftSpacing;

    //periodicity of the elements left without the left spacing
    private final int period ;

    private final int startPosition ;

    /**
     * Constructor for class
     *
     * @param leftSpacing spacing to be applied to the left of the elements
     * @param topSpacing  spacing to be applied to the top of the elements
     * @param startPosition starting position in the list to apply the left spacing
     * @param period periodicity of the elements left without the left spacing
     */
    public SpacingItemDecoration(int leftSpacing, int topSpacing, int startPosition, int period) {
        this.topSpacing = topSpacing;
        this.leftSpacing = leftSpacing;
        this.startPosition = startPosition ;
        this.period = period ;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Adapter position of the view, obtained through the RecyclerView helper.
        int position = parent.getChildAdapterPosition(view);

        //skip the first element
        if (position == 0) {
            return;
        }

        // Example: with startPosition 1 and period 3, positions 1, 4 and 7 get no left spacing,
        // while 2, 3, 5 and 6 get it.
        outRect.top = topSpacing;

        //left spacing for all but every period-th element from the start position
        if (position >= startPosition && (position - startPosition) % period != 0) {
            outRect.left = leftSpacing;
        }
    }
}
