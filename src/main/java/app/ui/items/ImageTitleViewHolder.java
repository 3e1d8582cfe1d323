/*
 * A list row that shows a LinkContentLoader's text as a title and its image as a thumbnail. bind
 * releases the previous item, then sets the text and retains the new item with thumbListener,
 * which sets the image from the bound item when called. unbind releases that retention.
 */
package app.ui.items;

import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import data.content.LinkContentLoader;
import app.level.ChangeListener;
import app.util2.BaseItemViewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.archiSevilla.R;

public class ImageTitleViewHolder extends BaseItemViewHolder {
    private TextView titleView;
    private TextView subtitleView;
    private ImageView thumbView;
    private LinkContentLoader item;
    private ChangeListener thumbListener;

    public ImageTitleViewHolder(View itemView) {
        super(itemView);
        this.thumbView = (ImageView) itemView.findViewById(R.id.image);
        // With no subtitle view, setTitleText always takes the joinLines branch in this class.
        this.subtitleView = null;
        this.titleView = (TextView) itemView.findViewById(R.id.titleLabel);
        if (this.thumbView != null) {
            this.thumbListener = new ChangeListener() {
                @Override
                public void onRelease(Object content, int flags) {
                    if (ImageTitleViewHolder.this.item != null) {
                        ImageTitleViewHolder.this.thumbView.setImageDrawable(ImageTitleViewHolder.this.item.getImageDrawable());
                    }
                }
            };
        }
    }

    private void subscribeThumbnail() {
        this.item.retainWith(2, this.thumbListener);
    }

    private void bindContent(LinkContentLoader item) {
        if (item != null) {
            setTitleText(item.getText());
            subscribeThumbnail();
        }
    }

    private void setTitleText(String line) {
        if (this.subtitleView != null) {
            // The first line goes to the title and the second to the subtitle; "A\nB\nC" shows A
            // and B, and C is dropped.
            setTitleLines(line.split("\n"));
        } else {
            ViewUtils.setText(this.titleView, TextManager.joinLines(line));
        }
    }

    private void setTitleLines(String[] lines) {
        if (lines.length > 1) {
            ViewUtils.setText(this.subtitleView, lines[1]);
        } else {
            ViewUtils.setText(this.subtitleView, "");
        }
        if (lines.length > 0) {
            ViewUtils.setText(this.titleView, lines[0]);
        } else {
            ViewUtils.setText(this.titleView, "");
        }
    }

    @Override
    public void unbind() {
        if (this.item != null) {
            this.item.releaseWith(2, this.thumbListener);
            this.item = null;
        }
    }

    public void bind(LinkContentLoader item) {
        // The same item is not rebound. A null item leaves the old text and image on screen.
        if (item != this.item) {
            unbind();
            this.item = item;
            bindContent(item);
        }
    }
}
