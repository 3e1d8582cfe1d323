/*
 * Shows queued messages one at a time through a MessageProvider, which turns each stored (type,
 * Bundle) pair into a display description: a yes/no dialog, an info dialog or a toast. A message
 * is shown only when the queue is ready, has an activity, is not blocked and nothing else is on
 * screen (state 0). A dialog ends through one of the click listeners, which report the result to
 * the provider and try the next message after 4000 ms; a toast ends on a timer. The pending queue
 * and the message on screen can be written to a Bundle with saveState and put back with
 * restoreState.
 */
package app.graphics;

import app.bitmap.TextManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import java.util.ArrayDeque;

public class DialogQueue
{

    /**
     * Parcelable so that pending messages survive saveState/restoreState; the payload Bundle may
     * be null.
     */
    private static class QueuedMessage implements Parcelable
    {
        int type;
        Bundle data;

        public QueuedMessage(int what, Bundle data)
        {
            this.type = what;
            this.data = data;
        }

        public QueuedMessage(Parcel in)
        {
            this.type = in.readInt();
            // A presence flag written before the Bundle tells the reader whether a Bundle follows,
            // which lets a null payload round-trip. The fields must be read in the same order
            // writeToParcel wrote them.
            if (in.readInt()!=0)
            {
                this.data = in.readBundle(this.getClass().getClassLoader());
            }
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(this.type);
            dest.writeInt(this.data!=null?1:0);
            if (this.data != null)
            {
                dest.writeBundle(this.data);
            }
        }

        public static final Creator<QueuedMessage> CREATOR = new Creator<QueuedMessage>() {
            @Override
            public QueuedMessage createFromParcel(Parcel in) {
                return new QueuedMessage(in);
            }

            @Override
            public QueuedMessage[] newArray(int size) {
                return new QueuedMessage[size];
            }
        };
    }

    /**
     * getMessageBundle returns the keys showCurrent reads (messageType, messageId, messageArgs,
     * messageDuration), or null to skip the message. onResult receives the message's original
     * payload.
     */
    public interface MessageProvider
    {
        Bundle getMessageBundle(Bundle data, int what);
        void onResult(boolean positiveClicked, Bundle data);
    }

    private Handler handler;
    private Activity activity;

    private boolean enabled;
    private boolean blocked;
    private boolean ready;

    /**
     * 0 means nothing is on screen and the next message may be shown; 1 means a dialog or toast is
     * showing.
     */
    private int state;

    private final ArrayDeque<QueuedMessage> queue;

    private QueuedMessage current;
    private MessageProvider provider;

    /**
     * Resets state before the callback, then clears current so the message is not reported twice.
     * The next message is scheduled rather than shown at once.
     */
    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            state = 0;
            if (provider != null && current != null)
            {
                provider.onResult(true, current.data);
                current = null;
                // The 4000 ms pause gives the closing dialog time to leave the screen before the
                // next one appears. The runnable runs on the main thread through the handler.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showNext();
                    }
                }, 4000);
            }
        }

    };

    /**
     * Handles the No button of yes/no dialogs and also the single button of info dialogs. For that
     * reason, closing an info dialog reports false to the provider.
     */
    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            state = 0;
            if (provider != null && current != null)
            {
                provider.onResult(false, current.data);
                current = null;
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showNext();
                    }
                }, 4000);
            }
        }

    };

    public DialogQueue(boolean enabled)
    {
        this.enabled = enabled;
        // Delayed runnables are posted to the main looper, so showNext from timers and clicks runs
        // on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.activity = null;
        this.blocked = false;
        this.ready = false;
        this.state = 0;
        this.queue = new ArrayDeque<>();
        this.current = null;
        this.provider = null;
    }


    /**
     * Holds the queue lock so that enqueue on another thread cannot change the deque between the
     * size check and pop.
     */
    private void showNext()
    {
        synchronized (this.queue)
        {
            if (isReady() && !isBlocked() && state == 0)
            {
                if (this.queue.size() > 0)
                {
                    // add appends at the tail and pop removes from the head, so messages are shown
                    // in FIFO order.
                    current = this.queue.pop();
                    showCurrent();
                }
            }
        }
    }

    /**
     * Sets state to 1 before showing anything, so that showNext calls made during display do not
     * start a second message.
     */
    private void showCurrent()
    {
        if (current != null && provider != null)
        {
            Bundle data = provider.getMessageBundle(current.data, current.type);
            if (data != null)
            {
                this.state = 1;
                String[] args = data.getStringArray("messageArgs");

                // A missing messageType key defaults to 0, which shows an info dialog.
                switch (data.getInt("messageType", 0))
                {
                    case 1:
                        if (args != null)
                        {
                            TextManager.getInstance().showYesNoDialogArgs(data.getString("messageId", ""), positiveListener, negativeListener, activity, args);
                        } else
                        {
                            TextManager.getInstance().showYesNoDialog(data.getString("messageId", ""), positiveListener, negativeListener, activity);
                        }
                        break;
                    case 2:
                        // A messageDuration up to 1000 gives a short toast. For example, the
                        // default of 1000 gives LENGTH_SHORT and the next message after 2000 ms,
                        // while 3000 gives LENGTH_LONG and the next after 3500 ms.
                        boolean shortDuration = data.getInt("messageDuration", 1000) <= 1000;
                        if (args != null)
                        {
                            TextManager.getInstance().showToastArgs(data.getString("messageId", ""), activity, shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG, args);
                        } else
                        {
                            TextManager.getInstance().showToast(data.getString("messageId", ""), activity, shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
                        }
                        // A toast has no click callback, so this timer clears the state and moves
                        // on. The timer does not call provider.onResult for toasts.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                state = 0;
                                current = null;
                                showNext();

                            }
                        }, shortDuration ? 2000 : 3500);
                        break;
                    case 0:
                        if (args != null)
                        {
                            TextManager.getInstance().showInfoDialogFormatted(data.getString("messageId", ""), negativeListener, activity, args);
                        } else
                        {
                            TextManager.getInstance().showInfoDialog(data.getString("messageId", ""), negativeListener, activity);
                        }
                        break;
                }
            }
            else
            {
                // The provider declined the message, so it is dropped and the next queued one is
                // tried right away.
                current = null;
                showNext();
            }
        }
    }

    /**
     * While the queue is disabled, messages are dropped, not held for later.
     */
    public void enqueue(int what, Bundle data)
    {
        synchronized (this.queue)
        {
            if (this.enabled)
            {
                this.queue.add(new QueuedMessage(what, data));
                showNext();
            }
            // Else ignore message
        }
    }

    public boolean isEnabled()
    {
        synchronized (this.queue)
        {
            return this.enabled;
        }
    }

    public boolean isReady()
    {
        // Both conditions are needed: setReady(true) alone shows nothing until an activity has
        // been set.
        return this.ready && this.activity!=null;
    }

    public boolean isBlocked()
    {
        return this.blocked;
    }

    /**
     * Restored messages are appended behind any already queued. The saved current message is shown
     * again through showCurrent, which checks only that current and provider exist.
     */
    public void restoreState(Bundle bundle)
    {
        Parcelable[] stored = bundle.getParcelableArray("messages");
        if (stored != null)
        {
            for (Parcelable p:stored)
            {
                this.queue.add((QueuedMessage) p);
            }
        }
        current = (QueuedMessage) bundle.getParcelable("currentMessage");
        showCurrent();

    }

    /**
     * The queue is copied in head-to-tail order, so restoreState rebuilds the same order. current
     * may be null.
     */
    public void saveState(Bundle bundle)
    {
        QueuedMessage[] ser = new QueuedMessage[this.queue.size()];
        this.queue.toArray(ser);
        bundle.putParcelableArray("messages", ser);
        bundle.putParcelable("currentMessage", current);
    }

    public void setEnabled(boolean enabled)
    {
        synchronized (this.queue)
        {
            this.enabled = enabled;
        }
    }

    /**
     * Always retries showNext, because a new activity may be the only thing that kept messages
     * waiting.
     */
    public void setActivity(Activity activity)
    {
        this.activity = activity;
        showNext();
    }

    /**
     * Reacts only to a real change. Becoming ready can start the first waiting message.
     */
    public void setReady(boolean ready)
    {
        if (this.ready!=ready)
        {
            this.ready = ready;
            showNext();
        }
    }

    public void setProvider(MessageProvider provider)
    {
        this.provider = provider;
    }

    /**
     * Unblocking triggers showNext; blocking does not hide a message already on screen.
     */
    public void setBlocked(boolean blocked)
    {
        if (this.blocked!=blocked)
        {
            this.blocked = blocked;
            showNext();
        }
    }


}
