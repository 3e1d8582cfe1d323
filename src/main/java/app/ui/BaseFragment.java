/*
 * Base for the app's fragments: it binds the attaching context as a FragmentHost, forwards links
 * and card openings to that host, reports when transition animations end, and keeps a hidden flag
 * across saved state. attachHost runs from the onAttach overloads and onDetach clears the host, so
 * every host call between them is guarded by a null check. A RouteSource built lazily from the
 * host's nav entry for getItemKey travels with each link. On detach the child fragment manager is
 * reset through reflection.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.imageviewer.FragmentHost;
import app.imageviewer.MainActivity;
import app.route.DeepLink;
import app.route.RouteSource;
import app.server.SessionManager;

import java.lang.reflect.Field;

/**
 * This is a generic class for all the fragments used in the application.
 */
public abstract class BaseFragment extends Fragment {

    //Reflective access to the internal child fragment manager, which is cleared on detach.
    private static final Field childFragmentManagerField ;

    /**
     * Set by attachHost and cleared in onDetach; every use checks for null first.
     */
    protected FragmentHost listener;
    /**
     * Mirrors onHiddenChanged, is saved under "hiddenFragment" and is read back in onCreate.
     */
    protected boolean hidden;
    /**
     * Cleared in onCreate and built on the first call to getCardModel.
     */
    private RouteSource cardModel;

    static {
        // If the lookup fails the static field stays null and onDetach skips the reset.
        Field fChildFragmentManager = null;
        try {
            fChildFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            fChildFragmentManager.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e("ArchiSevilla", "Error getting mChildFragmentManager field", e);
        }
        childFragmentManagerField = fChildFragmentManager;
    }

    protected abstract String getItemKey();

    /**
     * Null when no host is attached, otherwise whatever the host finds for this fragment's key.
     */
    protected MainActivity.NavEntry loadData() {
        return listener != null ? listener.findEntry(getItemKey()) : null;
    }

    public Bundle getExtraBundle() {
        return null;
    }

    /**
     * Lazily creates the route source describing the entry of this fragment
     * @return Source passed to the host together with links.
     */
    RouteSource getCardModel() {
        if (cardModel == null) {
            cardModel = new RouteSource() {
                // The entry is fetched once, when the source is created, and each getter reads
                // from that same entry afterwards.
                private MainActivity.NavEntry entry = loadData();

                @Override
                public int getProgramId() {
                    return entry.getPageIndex();
                }

                @Override
                public String getServer() {
                    return entry.getServer();
                }

                @Override
                public int getPackageId() {
                    return entry.getProgramId();
                }

                @Override
                public int getGuideId() {
                    return entry.getGuideId();
                }

            };
        }
        return cardModel;
    }

    public boolean isAnimationEnabled () {
        return false ;
    }

    protected void onAnimationCanceled() {
        Log.e("ArchiSevilla", "animation Canceled" + this.getClass().getSimpleName());
    }

    protected void notifyAnimationEnd(boolean enter) {
        if (listener != null) {
            listener.onTransitionEnd(enter);
        }
    }

    @Override
    public Context getContext() {
        // Fragment.getContext exists only from API 23 (M), so older platforms get the activity
        // instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? super.getContext() : this.getActivity();
    }

    /**
     * The session is notified with code 79 and the URL before the hand-off. The result is false
     * for a null link or when no host is attached, otherwise it is the host's answer.
     */
    public boolean sendCommand(DeepLink link, boolean background) {
        if (link != null) {
            SessionManager.getInstance().notifyMessage(79, link.getUrl());
            return listener != null && listener.openAction(link, getCardModel(), background);
        }
        return false;
    }

    public void attachHost(Context context) {
        // A context that is not a FragmentHost raises ClassCastException, so attaching fails at
        // once instead of leaving a silent null host.
        listener = context instanceof FragmentHost ? (FragmentHost) context : null;
        if (listener == null) {
            throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName());
        }
    }

    protected void notifyEvent(int eventType) {
        if (listener != null) {
            listener.setHelpIndex(eventType);
        }
    }

    public void restoreArgs(Bundle args, String packageId) {

    }

    /**
     * Aux method to dispatch action to the host activity.
     * Action type 255 is handled as a link.
     */
    protected void dispatchAction(String action, int actionType, MainActivity.NavEntry item, String server, String packageId, boolean background) {
        if (listener != null) {
            // Type 255 goes through sendCommand, so it also gets the session notice and the card
            // model. Other types read from item, which must then be non-null.
            if (actionType == 255) {
                sendCommand(new DeepLink(action), background);
            } else {
                listener.openCard(action, actionType, item.getGuideId(), item.getProgramId(), item.getPageIndex(), item.getServer(), item.getLabel(), server, packageId);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both overloads bind the host, so attachment works whichever one the platform calls;
        // binding again only reassigns the same host.
        attachHost(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachHost(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation. A saved true flag hides the fragment again with a committed
        // transaction, so a restored fragment stays hidden.
        hidden = false;
        cardModel = null;
        if (savedInstanceState != null && savedInstanceState.getBoolean("hiddenFragment", false)) {
            hidden = true;
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().hide(this).commit();
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        // With no animation resource, the end is reported right away so the host is not left
        // waiting for a transition.
        if (nextAnim != 0) {
            Animator anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            if (anim != null) {
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only a finished animation reports its end; a cancel goes to
                        // onAnimationCanceled, which just logs.
                        notifyAnimationEnd(enter);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        onAnimationCanceled();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                return anim;
            } else {
                return super.onCreateAnimator(transit, enter, nextAnim);
            }
        } else {
            notifyAnimationEnd(enter);
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is dropped first, so callbacks that arrive after detach do nothing.
        listener = null;
        if (childFragmentManagerField != null) {
            try {
                childFragmentManagerField.set(this, null);
            } catch (Exception e) {
                Log.e("ArchiSevilla", "Error setting mChildFragmentManager field", e);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Keeping the flag in step lets onSaveInstanceState store the current visibility.
        this.hidden = hidden;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hiddenFragment", hidden);
    }


}
