/*
 * A list row for a downloadable route item: its front panel can be swiped left to uncover a back
 * panel and a button (btnDelete), and its status icon, texts and progress bar follow the item's
 * download. bindItem registers downloadCallback on the item and replays the current state through
 * onItemRemoved, which picks the icon, the click codes, whether swiping is allowed and which
 * progress views show. onItemChanged and onItemMoved then update the text and bar as the download
 * moves on. touchListener tells a horizontal drag from a vertical scroll and moves the front view
 * with the finger; on release, distance plus fling velocity decide open or closed, and the shared
 * swipeAnimator settles it. unbind must run before another item is bound, so the old item's
 * listeners are released.
 */
package app.ui.items;

import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import app.download.GuideDownload;
import app.guide.RouteItem;
import app.guide.TileListener;
import app.guide3.GuideViewHolderListener;
import app.level.ChangeListener;
import app.server.ServerManager;
import app.server.SessionListener;
import app.server.SessionListenerAdapter;
import app.server.SessionManager;
import app.util2.BaseItemViewHolder;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.rutando.archiSevilla.R;

import java.util.ArrayList;
import java.util.Locale;

public class DownloadSwipeViewHolder extends BaseItemViewHolder {
    /**
     * Set on the first drag move, once the one-time drag setup has run; cleared at ACTION_UP.
     */
    private boolean dragStarted;
    private boolean isCached;
    private boolean isClickEnabled;
    /**
     * True once horizontal movement since ACTION_DOWN passed swipeThreshold; the rest of the
     * gesture then moves the front view.
     */
    private boolean isDragging;
    /**
     * Decides whether the button follows the back panel's visibility or stays INVISIBLE; it starts
     * true and is rewritten by each state callback.
     */
    private boolean isDownloading;
    /**
     * Mirrors whether downloadObserver is registered with SessionManager; setOfflineState only
     * acts when this changes.
     */
    private boolean isOffline;
    private boolean isOpen;
    private boolean isSwipeEnabled;
    private boolean isUpdate;
    private boolean isBound;
    private RouteItem item;
    private ImageView statusImage;
    private View progressContainer;
    private SeekBar progressBar;
    private ProgressBar loadingView;
    private TextView progressText;
    private ChangeListener thumbListener;
    private boolean progressInitialized;
    private ServerManager options;
    private float downX;
    private float downY;
    /**
     * True from ACTION_DOWN until movement decides the gesture. If vertical movement reaches the
     * threshold first, it turns false without a drag, and later horizontal movement is ignored
     * until the next ACTION_DOWN.
     */
    private boolean touchPending;
    private ImageView badgeIcon1;
    private ImageView badgeIcon2;
    private ImageView badgeIcon3;
    private TextView badgeCount1;
    private TextView badgeCount2;
    private TextView badgeCount3;
    private ImageView swipeIcon;
    private VelocityTracker velocityTracker;
    private int pointerId;
    /**
     * The codes onItemClicked receives: actionType for a click on the row, actionTarget for the
     * button; -1 when the current state sets none.
     */
    private int actionType;
    private int actionTarget;
    private ValueAnimator swipeAnimator;
    /**
     * A format string with one integer slot for the percentage, set only for download statuses 3
     * to 5; when null, onItemMoved leaves progressText as it is.
     */
    private String statusText;
    private GuideViewHolderListener swipeListener;
    private ImageView thumbView;
    private TextView titleView;
    private ArrayList<TextView> titleLines;
    private View backView;
    private ImageButton deleteButton;
    private View frontView;
    private View disabledView;
    private View selectedView;
    /**
     * Drags are clamped to [-backViewWidth, 0] on x, and the open position is exactly
     * -backViewWidth.
     */
    private final float backViewWidth;
    private final float swipeThreshold;
    /**
     * Fixed at zero by the constructor; added to the button's x wherever it is lined up with the
     * front view's right edge.
     */
    private final float baseOffset;

    /**
     * Registered with SessionManager only while isOffline is true.
     */
    private final SessionListener downloadObserver = new SessionListenerAdapter() {};
    /**
     * Installed on itemView only while swiping is enabled. It consumes every event but still
     * passes it to view.onTouchEvent, so clicks and the pressed state keep working. The velocity
     * tracker is fed after handleTouch, so a tracker created on the first drag move also records
     * that move.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            handleTouch(view, motionEvent);
            if (DownloadSwipeViewHolder.this.velocityTracker != null) {
                DownloadSwipeViewHolder.this.velocityTracker.addMovement(motionEvent);
            }
            view.onTouchEvent(motionEvent);
            return true;
        }

        void handleTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    DownloadSwipeViewHolder.this.cancelAnimation();
                    DownloadSwipeViewHolder.this.pointerId = motionEvent.getPointerId(0);
                    DownloadSwipeViewHolder.this.isDragging = false;
                    DownloadSwipeViewHolder.this.dragStarted = false;
                    DownloadSwipeViewHolder.this.touchPending = true;
                    // Screen coordinates, so each drag distance is measured from where the finger
                    // went down.
                    DownloadSwipeViewHolder.this.downY = motionEvent.getRawY();
                    DownloadSwipeViewHolder.this.downX = motionEvent.getRawX();
                    return;
                case MotionEvent.ACTION_MOVE:
                    // With a threshold of 10: a move of 12 in x starts a drag. A move of 4 in x
                    // and 12 in y ends the pending state with no drag, and the rest of the gesture
                    // is left to the parent.
                    if (DownloadSwipeViewHolder.this.touchPending) {
                        DownloadSwipeViewHolder.this.isDragging = Math.abs(DownloadSwipeViewHolder.this.downX - motionEvent.getRawX()) > DownloadSwipeViewHolder.this.swipeThreshold;
                        DownloadSwipeViewHolder.this.touchPending = !DownloadSwipeViewHolder.this.isDragging &&
                                Math.abs(DownloadSwipeViewHolder.this.downY - motionEvent.getRawY()) < DownloadSwipeViewHolder.this.swipeThreshold;
                    }
                    if (DownloadSwipeViewHolder.this.isDragging) {
                        if (!DownloadSwipeViewHolder.this.dragStarted) {
                            if (DownloadSwipeViewHolder.this.swipeListener != null) {
                                // Runs once per drag, before the back panel is shown and the front
                                // view moves.
                                DownloadSwipeViewHolder.this.swipeListener.onPreviousDeselected(DownloadSwipeViewHolder.this);
                            }
                            DownloadSwipeViewHolder.this.setBackViewVisibility(0);
                            DownloadSwipeViewHolder.this.dragStarted = true;
                            // Keeps the parent, such as a scrolling list, from taking over the
                            // rest of the gesture; it is handed back at ACTION_UP.
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            ViewUtils.setVisibility(DownloadSwipeViewHolder.this.selectedView, View.INVISIBLE);
                            // The tracker is obtained once per drag, so at ACTION_UP it holds
                            // the whole drag.
                            DownloadSwipeViewHolder.this.resetVelocityTracker();
                        }
                        // The offset is always measured from the down point, not from the previous
                        // move, so dragBy gets the total distance.
                        dragBy(motionEvent.getRawX() - DownloadSwipeViewHolder.this.downX);
                        return;
                    }
                    return;
                case MotionEvent.ACTION_UP:
                    if (DownloadSwipeViewHolder.this.isDragging) {
                        // Velocity in pixels per second. The tracker cannot be null here, because
                        // the move that set isDragging also ran the setup above, which obtains it.
                        DownloadSwipeViewHolder.this.velocityTracker.computeCurrentVelocity(1000);
                        float finalVelocity = DownloadSwipeViewHolder.this.velocityTracker.getXVelocity(DownloadSwipeViewHolder.this.pointerId);
                        boolean onOpen = DownloadSwipeViewHolder.this.isOpen;
                        float rawX = motionEvent.getRawX();
                        // The score is velocity plus distance, negated when closed so that a
                        // leftward swipe counts as positive; onOpen2 means "far or fast enough to
                        // toggle". Example with width 200 while closed: dx -80 and velocity -50
                        // give 130 > 100, so the row opens. With less, animateSwipe(isOpen)
                        // settles back to the current state.
                        boolean onOpen2 = (onOpen ? (finalVelocity + (rawX - DownloadSwipeViewHolder.this.downX)) :
                                -(finalVelocity + (rawX - DownloadSwipeViewHolder.this.downX))) >
                                DownloadSwipeViewHolder.this.backViewWidth * 0.5f;
                        // Released before animating; the next drag obtains a fresh tracker.
                        DownloadSwipeViewHolder.this.recycleVelocityTracker();
                        DownloadSwipeViewHolder.this.animateSwipe(onOpen2 != DownloadSwipeViewHolder.this.isOpen);
                    }
                    if (DownloadSwipeViewHolder.this.dragStarted) {
                        // isOpen already holds the settled state here, so the back panel stays
                        // VISIBLE (0) only for an open row and otherwise becomes INVISIBLE (4).
                        DownloadSwipeViewHolder.this.setBackViewVisibility(DownloadSwipeViewHolder.this.isOpen ? 0 : 4);
                        DownloadSwipeViewHolder.this.dragStarted = false;
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    DownloadSwipeViewHolder.this.touchPending = false;
                    DownloadSwipeViewHolder.this.isDragging = false;
                    return;
                case MotionEvent.ACTION_CANCEL:
                    // Only the recorded movement is cleared; the drag flags stay until the next
                    // ACTION_DOWN resets them.
                    if (DownloadSwipeViewHolder.this.velocityTracker != null) {
                        DownloadSwipeViewHolder.this.velocityTracker.clear();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }

        // Closed: the offset is dx clamped to [-w, 0], so dragging right does nothing. Open: it
        // starts at -w, and dragging right by w closes it fully. Example with w 200: open and dx
        // 50 give -150. The button is kept against the front view's right edge.
        void dragBy(float dx) {
            float offsetX = Math.min(Math.max(dx, -DownloadSwipeViewHolder.this.backViewWidth), 0.0f);
            if (DownloadSwipeViewHolder.this.isOpen) {
                offsetX = Math.max(Math.min(dx - DownloadSwipeViewHolder.this.backViewWidth, 0.0f), -DownloadSwipeViewHolder.this.backViewWidth);
            }
            ViewUtils.setViewX(deleteButton, offsetX + DownloadSwipeViewHolder.this.frontView.getWidth() + baseOffset);
            frontView.setX(offsetX);
        }
    };

    public DownloadSwipeViewHolder(View itemView, ServerManager options) {
        super(itemView);
        // Must come before any touch or state callback, since cancelAnimation and animateSwipe use
        // the animator unconditionally. clickListener is already set here, because field
        // initializers run before the constructor body.
        initSwipeAnimator();
        itemView.setOnClickListener(clickListener);
        this.isBound = false;
        this.options = options;
        this.swipeThreshold = itemView.getContext().getResources().getDimension(R.dimen.view_padding_5);
        this.baseOffset = 0.0f;
        this.velocityTracker = null;
        this.isSwipeEnabled = false;
        this.isOpen = false;
        // The button then follows the back panel until the first state callback rewrites this.
        this.isDownloading = true;
        this.isClickEnabled = false;
        this.swipeListener = null;
        this.progressInitialized = false;
        this.titleView = (TextView) itemView.findViewById(R.id.titleLabel);
        if (this.titleView == null) {
            // Used only when the layout has no single title label; bindDownload then spreads the
            // text over these lines.
            this.titleLines = ViewUtils.findTextViews(itemView, "titleLines_%d");
        }
        this.thumbView = (ImageView) itemView.findViewById(R.id.thumbImage);
        this.frontView = itemView.findViewById(R.id.frontView);
        this.backView = itemView.findViewById(R.id.backView);
        this.disabledView = itemView.findViewById(R.id.disabledView);
        this.selectedView = itemView.findViewById(R.id.selectedView);
        this.deleteButton = (ImageButton) itemView.findViewById(R.id.btnDelete);
        this.statusImage = (ImageView) itemView.findViewById(R.id.statusImage);
        this.progressContainer = itemView.findViewById(R.id.progressView);
        this.progressBar = (SeekBar) itemView.findViewById(R.id.progressBar);
        this.loadingView = (ProgressBar) itemView.findViewById(R.id.loadingView);
        this.progressText = (TextView) itemView.findViewById(R.id.titleProgress);
        // No badge views are looked up, so bindBadges passes null views to setBadge.
        this.badgeIcon1 = null;
        this.badgeIcon2 = null;
        this.badgeIcon3 = null;
        this.badgeCount1 = null;
        this.badgeCount2 = null;
        this.badgeCount3 = null;
        this.swipeIcon = (ImageView) itemView.findViewById(R.id.icnSwipe);
        this.backViewWidth = itemView.getContext().getResources().getDimension(R.dimen.view_02_guide_back_view_width);
        this.actionType = -1;
        this.actionTarget = -1;
        // The back panel starts hidden, which also decides the initial swipe icon through
        // updateSwipeIcon.
        setBackViewVisibility(4);
        if (this.progressBar != null) {
            // Returning true swallows every touch before the SeekBar handles it, so the bar only
            // displays progress and cannot be dragged by the user.
            this.progressBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        if (this.deleteButton != null) {
            this.deleteButton.setOnClickListener(clickListener);
        }
        if (this.thumbView != null) {
            this.thumbListener = new ChangeListener() {
                @Override
                public void onRelease(Object content, int flags) {
                    // Reloads the image from the bound item whenever this listener is called;
                    // nothing is done if no item is bound.
                    if (DownloadSwipeViewHolder.this.item != null) {
                        DownloadSwipeViewHolder.this.thumbView.setImageDrawable(DownloadSwipeViewHolder.this.item.getThumbnail());
                    }
                }
            };
        }
    }

    /**
     * Stops an in-flight settle, so a new touch or animation starts from where the front view is
     * now.
     */
    private void cancelAnimation() {
        if (this.swipeAnimator.isRunning()) {
            this.swipeAnimator.cancel();
        }
    }

    /**
     * Returns true when the caller must not show download progress: when offline and isCached is
     * false it shows the offline text and hides the bar and spinner, and when there is no download
     * it returns true and changes nothing.
     */
    private boolean handleOffline(GuideDownload download) {
        if (this.isOffline && !this.isCached) {
            ViewUtils.setText(this.progressText, TextManager.getInstance().getString("download_offline"));
            ViewUtils.setVisibility(this.progressBar, View.GONE);
            ViewUtils.setVisibility(this.loadingView, View.GONE);
            return true;
        } else if (download == null) {
            return true;
        } else {
            return false;
        }
    }

    private void initSwipeAnimator() {
        this.swipeAnimator = new ValueAnimator();
        // Each frame moves the front view and keeps the button against its right edge; start and
        // end values are set by applySwipeOpen and animateSwipe.
        this.swipeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float) animation.getAnimatedValue()).floatValue();
                DownloadSwipeViewHolder.this.frontView.setX(value);
                ViewUtils.setViewX(DownloadSwipeViewHolder.this.deleteButton, DownloadSwipeViewHolder.this.frontView.getWidth() + value + baseOffset);
            }
        });
    }

    private void resetVelocityTracker() {
        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
        }
        // Any previous tracker is recycled first, so only one is held at a time.
        this.velocityTracker = VelocityTracker.obtain();
    }

    private void recycleVelocityTracker() {
        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }
    }

    // Drawable resource ids for the status image of each download state.
    static int statusIcon(int state, int previewType) {
        // States 0 and 2 share an icon; any state not listed falls to the default.
        switch (state) {
            case 0:
            case 2:
                return 2131230898;
            case 3:
                return 2131230899;
            case 4:
                return 2131230900;
            case 5:
                return 2131230894;
            default:
                return 2131230892;
        }
    }

    public void setSwipeListener(GuideViewHolderListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    private void setSwipeEnabled(boolean enableSwipe) {
        this.isSwipeEnabled = enableSwipe;
        // Without the touch listener, the row gets only its normal click handling.
        this.itemView.setOnTouchListener(enableSwipe ? this.touchListener : null);
        updateSwipeIcon();
    }

    /**
     * Unlike animateSwipe, this does not report the new state to swipeListener.
     */
    public void setSwipeOpen(boolean newOpen, boolean animate) {
        applySwipeOpen(newOpen, animate, true);
    }

    private void setOfflineState(boolean offline) {
        if (offline != this.isOffline) {
            this.isOffline = offline;
            if (offline) {
                // isCached is sampled once, on entering the offline state, and is not refreshed
                // while the state lasts.
                SessionManager.getInstance().addListener(this.downloadObserver, this.options);
                this.isCached = this.options.isOnline();
                return;
            }
            SessionManager.getInstance().removeListener(this.downloadObserver);
        }
    }

    /**
     * updateView is false only from animateSwipe, which starts its own animation after the state
     * is set.
     */
    private void applySwipeOpen(boolean newOpen, boolean animate, boolean updateView) {
        this.isOpen = newOpen;
        updateClickable();
        if (updateView) {
            if (animate) {
                cancelAnimation();
                // Animates from the current x, so a row caught mid-drag or mid-animation continues
                // smoothly for 100 ms.
                this.swipeAnimator.setFloatValues(new float[]{this.frontView.getX(), this.isOpen ? -this.backViewWidth : 0.0f});
                this.swipeAnimator.setDuration(100).start();
                return;
            }
            this.frontView.setX(this.isOpen ? -this.backViewWidth : 0.0f);
        }
    }

    private void setBackViewVisibility(int visibility) {
        ViewUtils.setVisibility(this.backView, visibility);
        // While no download is shown, the button stays INVISIBLE even when the back panel is
        // visible.
        ViewUtils.setVisibility(this.deleteButton, this.isDownloading ? visibility : View.INVISIBLE);
        updateSwipeIcon();
        if (visibility == 0) {
            // On showing, the button is re-anchored to the front view's current edge, which may be
            // mid-drag.
            ViewUtils.setViewX(this.deleteButton, this.frontView.getX() + this.frontView.getWidth() + this.baseOffset);
        }
    }

    private void closeIfOpen() {
        if (this.isOpen) {
            animateSwipe(false);
        }
    }

    private void updateClickable() {
        // An open row never takes row clicks. When closed, the selection overlay shows only if the
        // row is clickable, and any leftover pressed state from the drag is cleared.
        this.itemView.setClickable(this.isClickEnabled && !this.isOpen);
        if (!this.isOpen) {
            ViewUtils.setVisibility(this.selectedView, this.itemView.isClickable() ? View.VISIBLE : View.GONE);
            this.itemView.setPressed(false);
        }
    }

    private void setBadge(ImageView badgeIcon, TextView badgeCount, int count) {
        // A count of zero or less disables the icon and hides the count text.
        ViewUtils.setEnabled(badgeIcon, count > 0);
        ViewUtils.setVisibility(badgeCount, count <= 0 ? View.GONE : View.VISIBLE);
        if (count > 0) {
            ViewUtils.setText(badgeCount, String.valueOf(count));
        }
    }

    public void bindItem(final RouteItem item) {
        // Rebinding the same item is ignored. A null item unbinds the old one, but the views keep
        // their last contents.
        if (item != this.item) {
            unbind();
            this.item = item;
            if (item != null) {
                bindDownload(item);
                bindBadges(item);
            }
        }
    }

    private void bindDownload(RouteItem item) {
        // Reset so the next progress report sets the bar's maximum again.
        this.progressInitialized = false;
        this.item.addListener(this.downloadCallback);
        // Replays the item's current state at once, with an available space of 0, so the row is
        // correct before any callback arrives.
        this.downloadCallback.onItemRemoved(this.item, this.item.getState(), 0);
        if (this.titleLines != null) {
            ViewUtils.setTextLines(this.titleLines, item.getText());
        } else {
            ViewUtils.setText(this.titleView, item.getText());
        }
        subscribeThumbnail();
    }

    private void bindBadges(RouteItem item) {
        setBadge(this.badgeIcon1, this.badgeCount1, item.getPoiCount());
        setBadge(this.badgeIcon3, this.badgeCount3, item.getAudioCount());
        setBadge(this.badgeIcon2, this.badgeCount2, item.getPanoCount());
    }

    private void animateSwipe(boolean open) {
        // Sets the state without moving the view, animates from the current x, then reports the
        // new state through onItemChecked.
        applySwipeOpen(open, false, false);
        this.swipeAnimator.setFloatValues(new float[]{this.frontView.getX(), this.isOpen ? -this.backViewWidth : 0.0f});
        this.swipeAnimator.setDuration(100).start();
        if (this.swipeListener != null) {
            this.swipeListener.onItemChecked(this, this.isOpen);
        }
    }

    private void updateSwipeIcon() {
        boolean showIcon = true;
        ImageView imageView = this.swipeIcon;
        // The hint icon shows only while swiping is allowed and the back panel is not VISIBLE.
        if (!this.isSwipeEnabled || this.backView.getVisibility() == View.VISIBLE) {
            showIcon = false;
        }
        ViewUtils.setVisibility(imageView, showIcon ? View.VISIBLE : View.GONE);
    }

    @Override
    public void unbind() {
        // Leaves the offline state first, so downloadObserver does not stay registered after the
        // row lets go of its item.
        setOfflineState(false);
        if (this.item != null) {
            this.item.removeListener(this.downloadCallback);
            this.item.releaseWith(2, this.thumbListener);
            this.item = null;
        }
    }

    private void subscribeThumbnail() {
        this.item.retainWith(2, this.thumbListener);
    }

    /**
     * Receives the item's state, download status and progress callbacks. bindDownload also calls
     * onItemRemoved directly to replay the current state.
     */
    private TileListener downloadCallback = new TileListener() {
        private void resetProgress() {
            ViewUtils.setVisibility(DownloadSwipeViewHolder.this.progressBar, View.GONE);
            // A row that stops downloading is closed if it was swiped open.
            DownloadSwipeViewHolder.this.closeIfOpen();
            DownloadSwipeViewHolder.this.isDownloading = false;
        }

        private void updateDeleteVisibility() {
            if (DownloadSwipeViewHolder.this.backView != null) {
                // While downloading, the button copies the back panel's visibility; otherwise it
                // is INVISIBLE.
                ViewUtils.setVisibility(DownloadSwipeViewHolder.this.deleteButton, DownloadSwipeViewHolder.this.isDownloading ? DownloadSwipeViewHolder.this.backView.getVisibility() : View.INVISIBLE);
            }
        }

        @Override
        public void onItemAdded(RouteItem item, GuideDownload download, int priority) {
            if (!DownloadSwipeViewHolder.this.handleOffline(download)) {
                // A priority above zero is formatted into the queue text; zero or less shows the
                // preparing text. Locale.ENGLISH keeps the digits fixed whatever the device
                // locale.
                ViewUtils.setText(DownloadSwipeViewHolder.this.progressText, priority > 0
                        ? String.format(Locale.ENGLISH, TextManager.getInstance().getString("download_status_queue"), new Object[]{priority})
                        : TextManager.getInstance().getString("download_status_preparing"));
            }
        }

        @Override
        public void onItemChanged(RouteItem item, GuideDownload download, int status) {
            // While progress is suppressed, only status -1 still resets the row.
            if (DownloadSwipeViewHolder.this.handleOffline(download)) {
                if (status == -1) {
                    resetProgress();
                    return;
                }
                return;
            }
            DownloadSwipeViewHolder.this.statusText = null;
            DownloadSwipeViewHolder.this.isDownloading = true;
            // Statuses 3 to 5 choose a percentage format and then run the shared tail below.
            // Status 6 also runs the tail with isDownloading false, so the bar hides. Statuses -1,
            // 0 to 2 and any unlisted status return early.
            switch (status) {
                case -1:
                    resetProgress();
                    DownloadSwipeViewHolder.this.progressInitialized = false;
                    return;
                case 0:
                case 1:
                case 2:
                    DownloadSwipeViewHolder.this.setSwipeEnabled(true);
                    ViewUtils.setVisibility(DownloadSwipeViewHolder.this.progressBar, View.GONE);
                    ViewUtils.setVisibility(DownloadSwipeViewHolder.this.loadingView, View.VISIBLE);
                    ViewUtils.setText(DownloadSwipeViewHolder.this.progressText, TextManager.getInstance().getString("download_status_preparing"));
                    return;
                case 3:
                    ViewUtils.setVisibility(DownloadSwipeViewHolder.this.loadingView, View.VISIBLE);
                    DownloadSwipeViewHolder.this.statusText = TextManager.getInstance().getString(
                            DownloadSwipeViewHolder.this.isUpdate ? "download_status_updating" : "download_status_downloading");
                    break;
                case 4:
                    ViewUtils.setVisibility(DownloadSwipeViewHolder.this.loadingView, View.VISIBLE);
                    DownloadSwipeViewHolder.this.statusText = TextManager.getInstance().getString(
                            DownloadSwipeViewHolder.this.isUpdate ? "download_status_updating_extra" : "download_status_downloading_extra");
                    break;
                case 5:
                    ViewUtils.setVisibility(DownloadSwipeViewHolder.this.loadingView, View.VISIBLE);
                    DownloadSwipeViewHolder.this.statusText = TextManager.getInstance().getString(
                            DownloadSwipeViewHolder.this.isUpdate ? "download_status_updating_map" : "download_status_downloading_map");
                    break;
                case 6:
                    DownloadSwipeViewHolder.this.isDownloading = false;
                    ViewUtils.setText(DownloadSwipeViewHolder.this.progressText, TextManager.getInstance().getString(
                            DownloadSwipeViewHolder.this.isUpdate ? "finishing_status_updating_map" : "finishing_status_downloading_map"));
                    DownloadSwipeViewHolder.this.progressInitialized = false;
                    break;
                default:
                    DownloadSwipeViewHolder.this.progressInitialized = false;
                    return;
            }
            ViewUtils.setVisibility(DownloadSwipeViewHolder.this.progressBar, DownloadSwipeViewHolder.this.isDownloading ? View.VISIBLE : View.GONE);
            updateDeleteVisibility();
            DownloadSwipeViewHolder.this.setSwipeEnabled(true);
            // download is non-null here, because handleOffline returns true for a null download.
            onItemMoved(item, download, download.getProgress(), download.getTotalSize());
        }

        @Override
        public void onItemMoved(RouteItem item, GuideDownload download, int progress, int total) {
            if (DownloadSwipeViewHolder.this.statusText != null) {
                // The percentage is round(progress * 100 / total); for example, 250 of 1000 gives
                // 25.
                ViewUtils.setText(DownloadSwipeViewHolder.this.progressText, String.format(Locale.ENGLISH, DownloadSwipeViewHolder.this.statusText,
                        Math.round((((float) progress) * 100.0f) / ((float) total))));
            }
            if (DownloadSwipeViewHolder.this.progressBar != null && total > 0) {
                // The maximum is taken from the first report after a reset, which happens on
                // binding and on statuses -1, 6 and unlisted ones.
                if (!DownloadSwipeViewHolder.this.progressInitialized) {
                    DownloadSwipeViewHolder.this.progressBar.setMax(total);
                    DownloadSwipeViewHolder.this.progressInitialized = true;
                }
                DownloadSwipeViewHolder.this.progressBar.setProgress(progress);
            }
        }

        @Override
        public void onItemRemoved(RouteItem item, int status, int availableSpace) {
            // Every field is reset to a default first, so nothing carries over from the previous
            // state.
            boolean isDisabled = false;
            GuideDownload download = item.getGuide();
            DownloadSwipeViewHolder.this.isSwipeEnabled = true;
            DownloadSwipeViewHolder.this.isDownloading = false;
            DownloadSwipeViewHolder.this.isUpdate = item.hasVersionChange();
            ViewUtils.setVisibility(DownloadSwipeViewHolder.this.statusImage, View.VISIBLE);
            ViewUtils.setVisibility(DownloadSwipeViewHolder.this.loadingView, View.GONE);
            DownloadSwipeViewHolder.this.actionType = -1;
            DownloadSwipeViewHolder.this.actionTarget = -1;
            ViewUtils.setImageResource(DownloadSwipeViewHolder.this.statusImage, statusIcon(status, item.getPreviewType()));
            switch (status) {
                case 0:
                    // Statuses 0, 2 and 3 turn swiping off, and the row is closed further down.
                    DownloadSwipeViewHolder.this.isSwipeEnabled = false;
                    DownloadSwipeViewHolder.this.actionType = 0;
                    break;
                case 2:
                    DownloadSwipeViewHolder.this.isSwipeEnabled = false;
                    DownloadSwipeViewHolder.this.actionType = 1;
                    break;
                case 3:
                    DownloadSwipeViewHolder.this.isSwipeEnabled = false;
                    DownloadSwipeViewHolder.this.actionType = 2;
                    break;
                case 4:
                    DownloadSwipeViewHolder.this.actionType = 3;
                    DownloadSwipeViewHolder.this.actionTarget = 10;
                    DownloadSwipeViewHolder.this.isDownloading = item.isDownloadable();
                    DownloadSwipeViewHolder.this.closeIfOpen();
                    break;
                case 5:
                    DownloadSwipeViewHolder.this.actionType = 2;
                    DownloadSwipeViewHolder.this.actionTarget = 10;
                    DownloadSwipeViewHolder.this.isDownloading = item.isDownloadable();
                    break;
                case 6:
                    DownloadSwipeViewHolder.this.actionTarget = 11;
                    DownloadSwipeViewHolder.this.isDownloading = true;
                    // The state is passed on as the queue priority, and the queued or preparing
                    // text is shown. The download may already be detached when this runs, as the
                    // guide's import follows its end at once on the download thread.
                    onItemAdded(DownloadSwipeViewHolder.this.item, download, download != null ? download.getState() : 0);
                    isDisabled = true;
                    break;
                case 7:
                    DownloadSwipeViewHolder.this.actionTarget = 11;
                    isDisabled = true;
                    break;
                case 8:
                    // Closes the row, then also shows the spinner as status 9 does.
                    DownloadSwipeViewHolder.this.closeIfOpen();
                    // fall through
                case 9:
                    ViewUtils.setVisibility(DownloadSwipeViewHolder.this.loadingView, View.VISIBLE);
                    break;
                default:
                    break;
            }
            // The disabled overlay covers the row for statuses below 3.
            ViewUtils.setVisibility(DownloadSwipeViewHolder.this.disabledView, status >= 3 ? View.GONE : View.VISIBLE);
            // downloadObserver is registered only for statuses 6 and 7.
            DownloadSwipeViewHolder.this.setOfflineState(isDisabled);
            // The progress area shows for statuses 6, 7 and 9, and the bar inside it only for 7.
            ViewUtils.setVisibility(DownloadSwipeViewHolder.this.progressContainer, (isDisabled || status == 9) ? View.VISIBLE : View.GONE);
            ViewUtils.setVisibility(DownloadSwipeViewHolder.this.progressBar, status == 7 ? View.VISIBLE : View.GONE);
            // a row that can no longer be swiped (a deleted guide's) does not stay open
            if (!DownloadSwipeViewHolder.this.isSwipeEnabled) {
                DownloadSwipeViewHolder.this.closeIfOpen();
            }
            // isSwipeEnabled was only assigned above; this call installs or removes the touch
            // listener and updates the hint icon.
            DownloadSwipeViewHolder.this.setSwipeEnabled(DownloadSwipeViewHolder.this.isSwipeEnabled);
            if (isDisabled) {
                // For status 7, the download's result is replayed as a status through
                // onItemChanged; otherwise handleOffline may show the offline text.
                if (download != null && status == 7) {
                    onItemChanged(item, download, download.getResult());
                } else {
                    DownloadSwipeViewHolder.this.handleOffline(download);
                }
            }
            updateDeleteVisibility();
            // Row clicks are allowed only for statuses below 6.
            DownloadSwipeViewHolder.this.isClickEnabled = status < 6;
            DownloadSwipeViewHolder.this.updateClickable();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (DownloadSwipeViewHolder.this.swipeListener != null) {
                // A click on the row sends actionType and a click on the button sends
                // actionTarget; for status 4 these are 3 and 10.
                DownloadSwipeViewHolder.this.swipeListener.onItemClicked(DownloadSwipeViewHolder.this, DownloadSwipeViewHolder.this.itemView.equals(view) ? DownloadSwipeViewHolder.this.actionType : DownloadSwipeViewHolder.this.actionTarget);
            }
        }
    };
}
