/*
 * Runs the landscape welcome screen: a swipeable gallery of news slides with parallax titles,
 * optional intro audio, and a status area that follows the active session package and its guide or
 * program downloads. Session events arrive through packageListener, and a state 3 report in
 * updateServerState calls loadPackageContent. That method picks the guide or the program, then
 * either tracks the guide's download through downloadListener or, in sync mode, queues the
 * program's items. Links to the main screen come from gallery taps, QR scans, a view intent, the
 * Enter button or rotating the device, and opening that screen proceeds only once the button bar
 * is visible.
 */
package app.imageviewer;

import app.bitmap.ParamMap;
import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import app.data.DataManager;
import app.download.GuideDownload;
import app.gallery.GalleryAdapter;
import app.gallery.LinkClickListener;
import app.graphics.BitmapCache;
import app.graphics.MemoryManager;
import app.guide.ListenerAdapter;
import app.guide.RouteItem;
import app.guide.TileListener;
import app.news.BackgroundNews;
import app.news.ReadyListener;
import app.route.DeepLink;
import app.route.PositionedDeepLink;
import app.route.RouteSource;
import app.server.ServerManager;
import app.server.SessionListener;
import app.server.SessionListenerAdapter;
import app.server.SessionManager;
import data.content.ItemContentLoader;
import data.content.Program;
import ui.adapters.NoOpUpdateListener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKHelpActivity;
import com.meldetec.rutando.archiSevilla.SKMainActivity;
import com.meldetec.rutando.jg.JGView_Intro.BackgroundLinkView;
import com.meldetec.rutando.jg.qr_reader.QRActivityView;

import java.util.ArrayList;
import java.util.Set;

/**
 * Actividad de bienvenida de la aplicación.
 */
@SuppressLint("Registered")
public class IntroActivity extends Activity {

    /**
     * Created with the activity, which the platform builds on the UI thread, so runnables posted
     * here run there. It carries package switches out of session callbacks and delays a download
     * start.
     */
    private Handler handler = new Handler();
    /**
     * Armed only after the device turns away from its home quadrant; a later turn back then acts
     * as pressing Enter.
     */
    private boolean enterOnRotate;
    /**
     * Horizontal travel for applyParallax, set in bindViews to 1.25 times the screen width, e.g.
     * 1350 px on a 1080 px wide display.
     */
    private float slideDistance;

    /**
     * Playback offset in milliseconds, kept across pause and recreation; onCreate reads -1 from a
     * bundle lacking the key, which keeps audio off.
     */
    private int audioPosition;
    private MediaPlayer audioPlayer;
    protected TextView statusText;
    protected ProgressBar progressBar;
    private String progressFormat;
    /**
     * audioEnabled is the saved preference; audioOn says playback is wanted now and stays true
     * while paused, so onResume restarts it.
     */
    private Boolean audioEnabled, audioOn;
    /**
     * Last session state handled by updateServerState; -100 is the reset value, so the next report
     * passes the duplicate check unless it is also -100.
     */
    private int serverState;
    /**
     * Choose how applyIconAnimation moves the title container; onCreate fixes them to horizontal,
     * not flipped, not reversed.
     */
    protected boolean horizontal, flipped, reversed;

    protected TextView hintText;
    protected Button downloadButton;

    /**
     * hasProgram is decided per package in loadPackageContent; skipGuide copies
     * AppSettings.singleGuide and, when true, makes the guide at index 0 the tracked item.
     */
    protected Boolean hasProgram, skipGuide;
    /**
     * pendingDownloadStart means the last download ended in state -1, so the next start waits two
     * seconds. downloadRunning means the downloading frame is showing for a download and must fade
     * out when it ends. isUpdate picks the update wording and the cancel button.
     */
    private boolean pendingDownloadStart, downloadRunning, isUpdate;

    /**
     * True when the next gallery state of 1 or 2 should install a fresh adapter; cleared after
     * doing so, and set again by state 3 or a package bind.
     */
    private boolean galleryReady;
    private RouteItem guideItem;
    private Program programItem;
    protected ImageButton leftButton, rightButton;
    protected ImageButton audioButton;
    protected Drawable defaultIcon;
    /**
     * Frame shown for the current session state, or null when none is.
     */
    private View currentFrame;
    /**
     * Link opened by Enter or rotation, built per package in loadPackageContent.
     */
    private DeepLink qrLink;
    protected View overlayView;
    protected View buttonBar;
    protected TextView nameText, subtitleText, extraText;
    protected View titleContainer;
    protected View iconView;
    /**
     * Link from a view intent, held by flushPendingLink until navigation is allowed.
     */
    private DeepLink pendingLink;
    /**
     * Program items awaiting download in sync mode.
     */
    private ArrayList<RouteItem> packageQueue;
    /**
     * Last state passed to downloadListener.onItemRemoved, used to drop repeats; -1 forces the
     * next call through.
     */
    private int downloadState;
    /**
     * Copied from the bound package; when true and no guide is tracked, the program's items are
     * queued for download.
     */
    private boolean syncMode;

    private OrientationEventListener orientationListener = null;
    private boolean cancelled;
    /**
     * Mirrors whether the button bar is visible; openMainActivity and flushPendingLink do nothing
     * while it is false.
     */
    private boolean canNavigate;
    private ServerManager currentPackage;
    private BackgroundLinkView linkView;
    /**
     * Slides followed during scrolling: currentTitleSlide is the middle one, rightSlide the
     * neighbour being scrolled towards, and currentSlide the one whose caption and icon are shown.
     */
    private BackgroundNews currentSlide = null, currentTitleSlide = null, rightSlide = null;

    /**
     * Returned by linkContext as program and package ids; both start at 0.
     */
    private int galleryPage = 0;
    private int galleryOffset = 0;

    /**
     * restoreUpdate marks a return from the main screen so onResume can replay the guide's state.
     * updateAvailable copies the package's auto-update flag. resumed gates the redeem toasts.
     */
    private boolean restoreUpdate, updateAvailable, resumed;

    private DecelerateInterpolator decelerator = new DecelerateInterpolator();

    /**
     * Fixes landscape, restores the audio offset and restoreUpdate, starts audio if allowed, binds
     * to the active package, builds the orientation listener and queues any view-intent link. The
     * listener is not enabled here; onWindowFocusChanged enables it.
     */
    @Override
    protected void onCreate(Bundle configBundle) {
        super.onCreate(configBundle);
        resumed = true;
        horizontal=true;
        flipped=reversed=false;
        syncMode = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        bindViews();
        audioEnabled = AppSettings.getPreferences().getBoolean("audioIntroEnabled", true);
        skipGuide=AppSettings.singleGuide;

        serverState=-100;
        if (configBundle == null) {
            audioPosition = 0;
            restoreUpdate=false;
        }
        else {
            audioPosition = configBundle.getInt("introPosition", -1);
            restoreUpdate=configBundle.getBoolean("restoreUpdate",false);
        }
        audioOn=false;
        // On a fresh start the offset is 0, so audio plays whenever the preference allows it; a
        // restored bundle lacking the key gives -1 and keeps it off.
        if (audioPosition>=0 && audioEnabled) {
           enableAudio();
        }

        //Cargar el paquete
        currentPackage = SessionManager.getInstance().getActiveSession();
        // With a package already active, galleryReady is set first so its current news-store state
        // can install the gallery adapter.
        if (currentPackage != null) {
            galleryReady = true;
            updateAvailable=currentPackage.isAutoUpdateEnabled();
            updateGalleryForState(currentPackage, currentPackage.getNewsStore().getState());
        }
        // Registers even when currentPackage is null; bindPackage later removes this and registers
        // for the real package. Registering reports the package's state at once, so it comes after
        // updateAvailable is set.
        SessionManager.getInstance().addListener(packageListener, currentPackage);
        
        setupPendingState();
        // Maps the sensor angle in degrees to quadrants 0 to 3. The first reading rounds to the
        // nearest quadrant: 100 gives (145 / 90) % 4 = 1. After that a quadrant changes only
        // inside a band 20 degrees either side of 90, 180 or 270, and 0 is chosen below 20 or
        // above 340. Angles between bands keep the last quadrant, so small wobbles near a border
        // do nothing.
        orientationListener=new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            private int lastOrientation = -1;

            public void onOrientationChanged(int orientation) {
                int newOrientation = -1;
                if (orientation == ORIENTATION_UNKNOWN)
                    return;
                if (lastOrientation == -1) {
                    newOrientation = (orientation + 45) / 90 % 4;
                }
                else {
                    if (orientation >= 20 && orientation <= 340) {
                        newOrientation = lastOrientation;
                        if (orientation > 70 && orientation < 110)
                            newOrientation = 1;
                        else if (orientation > 160 && orientation < 200)
                            newOrientation = 2;
                        else if (orientation > 250 && orientation < 290)
                            newOrientation = 3;
                    }
                    else {
                        newOrientation = 0;
                    }
                }

                // Only a change of quadrant counts. The home quadrant is 0 on a phone and 1
                // otherwise; reaching any other quadrant arms enterOnRotate, and a later return
                // home presses Enter. A first reading at home does nothing because enterOnRotate
                // starts false.
                if (newOrientation != lastOrientation) {
                    lastOrientation = newOrientation;
                    boolean phone=BitmapCache.getInstance().isPhone(getApplicationContext());
                    if ((phone && newOrientation == 0) ||
                            (!phone && newOrientation == 1)) {
                        if (enterOnRotate)
                            onPressEnter(null);
                    }
                    else {
                        enterOnRotate=true;
                    }
                }
            }
        };
        // Without a usable sensor the field is cleared, and every later use checks for null.
        if (!orientationListener.canDetectOrientation())
            orientationListener=null;
        // Starts disarmed, so the device must first leave its home quadrant before turning back
        // counts as Enter.
        enterOnRotate=false;
        // Only on a fresh start, so a recreated activity does not replay the intent's link. The
        // URI goes through the application's translate before parsing. flushPendingLink then opens
        // it at once if navigation is allowed, or it waits for the button bar.
        if (configBundle==null && DeepLink.isViewIntent(getIntent())) {
            Uri uri = getIntent().getData();
            if (uri!=null) {
                pendingLink = new DeepLink(((MainApp) getApplication()).translate(uri.toString()));
                flushPendingLink();
            }
        }
    }

    /**
     * Inflates the layout and wires the audio button, the link view and the gallery listener. The
     * title, text, overlay and button fields are not looked up here and stay null unless set
     * elsewhere; the code that uses them checks for null.
     */
    protected void bindViews() {
        setContentView(R.layout.activity_skintro);
        audioButton = (ImageButton) findViewById(R.id.btnAudio);
        ViewUtils.setSelected(audioButton, false);
        // 1.25 times the screen width in pixels.
        slideDistance=getApplicationContext().getResources().getDisplayMetrics().widthPixels*1.25f;
        linkView = (BackgroundLinkView) findViewById(R.id.backgroundLinkView);
        if (linkView!=null)
            linkView.setListener(linkListener);
        JGGalleryView galleryView = (JGGalleryView) findViewById(R.id.backgroundGallery);
        galleryView.setGalleryListener(galleryListener);
        galleryView.setChangeThreshold(0);
    }

    /**
     * Acts the same at every trim level, then lets the platform handle the call.
     */
    public void onTrimMemory(int level) {
        MemoryManager.getInstance().recycleAll();
        super.onTrimMemory(level);
    }

    /**
     * Drives the gallery from the news-store state. States 1 and 2 install an adapter over the
     * store's slides once per ready cycle and enable swiping. State 3 disables swiping and re-arms
     * galleryReady, so the next 1 or 2 rebuilds the adapter. Other values do nothing. Example: 3,
     * 2, 2 builds one adapter; 3, 2, 3, 1 builds two.
     */
    private void updateGalleryForState(ServerManager server, int state) {
        switch (state) {
            case 1:
            case 2:
                if (galleryReady) {
                    ((JGGalleryView) findViewById(R.id.backgroundGallery)).setAdapter(new GalleryAdapter(server.getNewsStore().getSlides(), getApplicationContext()));
                    setGalleryEnabled(true);
                }
                galleryReady = false;
                break;
            case 3:
                setGalleryEnabled(false);
                galleryReady = true;
                break;
        }
    }

    /**
     * Ties navigation to the button bar: showing it allows openMainActivity and hiding it blocks
     * it. Any held view-intent link is tried again right away.
     */
    protected void setButtonBarVisibility(int visibility) {
        ViewUtils.setVisibility(buttonBar, visibility);
        this.canNavigate=(visibility==View.VISIBLE);
        flushPendingLink();
    }

    private void setupPendingState() {
    }

    // Drops links that don't match the current package unless they are public and no guide is shown
    private PositionedDeepLink filterLink(PositionedDeepLink links) {
        if (links.checkMatch(linkContext, true))
            return links;
        else
            return (skipGuide || !links.isPublic()) ? null : links;
    }

    /**
     * Positions a text view by the scroll fraction delta. Negative values move it linearly at
     * twice the slide distance; others follow the default decelerate curve 1 - (1 - t)² scaled by
     * 1.2. With slideDistance 1350, delta -0.25 gives -675 px and delta 0.5 gives 0.75 × 1350 ×
     * 1.2 = 1215 px.
     */
    private void applyParallax(View target, float delta) {
        float value=0;
        if (delta<0) {
            value=delta*2;
            value*=slideDistance;
        }
        else {
            value=decelerator.getInterpolation(delta)*slideDistance;
            value*=1.2f;
        }
        target.setTranslationX(value);
    }

    /**
     * Does nothing if already on. The flag is set before playback so onResume knows to restart it.
     */
    private void enableAudio() {
        if (!audioOn) {
            audioOn=true;
            playIntroAudio();
        }
    }

    /**
     * Unlike onPause, which only stops the player, this also rewinds to 0 so the next enable
     * starts from the beginning. The completion listener calls it too.
     */
    private void disableAudio() {
        if (audioOn) {
            audioOn = false;
            stopIntroAudio();
            audioPosition = 0;
        }
    }

    /**
     * Looks up a raw resource named intro by name. An id of 0 means there is none, so the audio
     * button is hidden. The player is built once and reused, seeking to the saved offset on each
     * call.
     */
    private void playIntroAudio() {
        Context context = getApplicationContext();
        int resID = getResources().getIdentifier("intro", "raw", getPackageName());

        //Intentar crear el reproductor
        if (resID > 0) {
            if (audioPlayer == null) {
                audioPlayer = MediaPlayer.create(context, resID);
                audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        disableAudio();
                    }
                });
            }
            ViewUtils.setSelected(audioButton, true);
            audioPlayer.seekTo(audioPosition);
            audioPlayer.start();
        } else {
            audioPlayer = null;
            ViewUtils.setVisibility(audioButton, View.INVISIBLE);
        }
    }

    /**
     * Saves the offset before release, since a released player can no longer be queried; with no
     * player the offset goes to 0. The field is cleared so playIntroAudio builds a new player next
     * time.
     */
    private void stopIntroAudio() {
        if (audioPlayer != null) {
            audioPosition = audioPlayer.getCurrentPosition();
            audioPlayer.stop();
            audioPlayer.reset();
            audioPlayer.release();
        } else
            audioPosition = 0;
        ViewUtils.setSelected(audioButton, false);
        audioPlayer = null;
    }

    /**
     * bindPackage removes and re-adds packageListener; posting it makes that swap run from the
     * handler queue after the session callback that asked for it has returned.
     */
    private void postShowPackage(final ServerManager link) {
        handler.post(new Runnable() {
            public void run() {
                bindPackage(link);
            }
        });
    }

    /**
     * Replays the guide's current state through downloadListener after a return from the main
     * screen. A null guide and state 4, which downloadListener treats as finished, are skipped.
     * downloadState goes to -1 so the duplicate check lets the replay through, and the cancel and
     * delay flags start clean.
     */
    private void resumeDownload(RouteItem item) {
        if (item==null || item.getState()==4)
            return;
        cancelled = false;
        pendingDownloadStart = false;
        downloadState = -1;
        downloadListener.onItemRemoved(item,item.getState(),0);
    }

    /**
     * Synchronized with bindPackage, so linkContext reads the package bindPackage last set.
     */
    private synchronized ServerManager currentPackage() {
        return currentPackage;
    }

    /**
     * Runs when the session reports state 3. It releases the previous guide and program, then with
     * skipGuide tracks the guide at index 0 through downloadListener. Otherwise the button bar
     * opens at once. The program is AppSettings.defaultProgram when that id is positive and found,
     * else program 0.
     */
    private void loadPackageContent() {
        final ServerManager server=currentPackage();
        if (server==null)
            return;

        // Must come first: it unregisters downloadListener from the old guide and releases both
        // old items before the fields are overwritten.
        cancelPendingTasks();

        DataManager dataManager=server.getGuideStore();
        this.hasProgram=AppSettings.singleProgram || dataManager.getMode()==1;
        this.guideItem=skipGuide ? dataManager.getSendaAt(0) : null;
        this.programItem=null;
        if (hasProgram) {
            int programID = AppSettings.defaultProgram;
            if (programID > 0)
                this.programItem = dataManager.getProgram(programID);
            if (this.programItem == null)
                this.programItem = dataManager.getProgram(0);
        }
        // Reset so the replay below is not dropped as a repeat of a state seen for a previous
        // guide.
        this.downloadState=-1;
        // a guide whose download runs when the content loads again may be updating
        this.isUpdate=guideItem!=null && guideItem.hasVersionChange();
        // A newly loaded guide starts with no start delay and no user cancel.
        pendingDownloadStart=false;
        cancelled=false;
        if (guideItem!=null) {
            // Enter and rotation open this link, which carries the guide id and the package's
            // server id.
            this.qrLink=new DeepLink("showGuide://" + String.valueOf(this.guideItem.getItem()) + "?server=" + server.getServerId());
            guideItem.addListener(downloadListener);
            // The current state is fed in by hand so the screen reflects it at once. This can show
            // the downloading frame or, for state 4, the button bar.
            downloadListener.onItemRemoved(guideItem, guideItem.getState(), 0);
            refreshGallery();
        }
        else {
            setButtonBarVisibility(View.VISIBLE);
            // Without a program the link stays null, and Enter then passes null to
            // openMainActivity.
            this.qrLink =hasProgram ? new DeepLink("showProgram://" + String.valueOf(this.programItem.getItem()) + "?server="+server.getServerId()) : null;
            if (syncMode && programItem!=null)
                queueProgramDownloads(programItem, server);
        }
    }

    /**
     * Queues each item of the program's first active area that is in state 3 or 5, asks the
     * session to allow each, and follows them all with one shared listener. Progress adds 100 per
     * finished item to the current item's percent: with 3 items, one done and the next at 40%, the
     * bar shows 140 of 300 and the text 46%. The retainFor and releaseMask calls with 2 bracket
     * the reads.
     */
    private void queueProgramDownloads(Program program, ServerManager server) {
        program.retainFor(2);
        if (program.hasActiveAreas()) {
            this.packageQueue=new ArrayList<RouteItem>();
            isUpdate=false;
            ItemContentLoader content=(ItemContentLoader)program.getActiveAreas().get(0);
            content.retainFor(2);
            // States other than 3 and 5 skip the add through continue; a single item in state 5
            // marks the whole batch as an update.
            for (RouteItem item : content.getItems()) {
                switch (item.getState()) {
                    case 3:
                        break;
                    case 5:
                        isUpdate=true;
                        break;
                    default:
                        continue;
                }
                packageQueue.add(item);
            }
            content.releaseMask(2);
            if (packageQueue.size()>0) {
                TileListener listener = new ListenerAdapter() {
                    // total is fixed from the queue size when the listener is created.
                    private int done = 0, total = IntroActivity.this.packageQueue.size();

                    // When the last queued item reaches state 4, the frame fades if it was shown
                    // and the gallery refreshes.
                    private void countDone() {
                        done++;
                        if (done == total) {
                            if (downloadRunning) {
                                downloadRunning = false;
                                fadeOut(findViewById(R.id.downloadingFrame), true, 400);
                            }
                            refreshGallery();
                        }                        
                    }

                    @Override
                    public void onItemMoved(RouteItem item, GuideDownload download, int current, int total) {
                        reportProgress(current, total);
                    }

                    private void reportProgress(int current, int total) {
                        // Rounds the current item's own share, e.g. 512 of 2048 gives 25.
                        int percent = (int) Math.round(current * 100. / total);
                        updateProgress(done * 100 + percent, this.total * 100);
                    }

                    private void reportDownloadProgress(GuideDownload download) {
                        reportProgress(download.getProgress(), download.getTotalSize());
                    }

                    @Override
                    public void onItemChanged(RouteItem item, GuideDownload download, final int newState) {
                        switch (newState) {
                            case 3:
                                progressFormat = getResources().getString(IntroActivity.this.isUpdate ? R.string.download_status_updating : R.string.download_status_downloading);
                                reportDownloadProgress(item.getGuide());
                                ViewUtils.setVisibility(downloadButton, IntroActivity.this.isUpdate ? View.VISIBLE : View.GONE);
                                break;
                            case 5:
                                progressFormat = getResources().getString(IntroActivity.this.isUpdate ? R.string.download_status_updating_map : R.string.download_status_downloading_map);
                                reportDownloadProgress(item.getGuide());
                                ViewUtils.setVisibility(downloadButton, IntroActivity.this.isUpdate ? View.VISIBLE : View.GONE);
                                break;
                            case 6:
                                ViewUtils.setVisibility(downloadButton, View.GONE);
                                reportProgress(100, 100);
                                ViewUtils.setText(statusText, getResources().getString(isUpdate ? R.string.finishing_status_updating_map : R.string.finishing_status_downloading_map));
                                break;
                            case 1:
                            case 2:
                                ViewUtils.setVisibility(downloadButton, View.GONE);
                                ViewUtils.setText(statusText, getResources().getString(R.string.download_status_preparing));
                                break;
                            case -1:
                                ViewUtils.setVisibility(downloadButton,View.GONE);
                                fadeOut(findViewById(R.id.downloadingFrame), true, 400);
                                pendingDownloadStart = true;
                                break;
                        }
                    }

                    @Override
                    public void onItemRemoved(RouteItem item, int newState, int previousState) {
                        if (newState==4)
                            countDone();
                        // Navigation stays blocked until every queued item has finished.
                        setButtonBarVisibility(done>=total ? View.VISIBLE :View.INVISIBLE);
                    }
                };

                if (packageQueue.size() > 0) {
                    ViewUtils.setVisibility(downloadButton, View.GONE);
                    ViewUtils.setText(statusText, getResources().getString(isUpdate ? R.string.view_01_progress_title_update : R.string.view_01_progress_title));
                    fadeIn(findViewById(R.id.downloadingFrame), true, 400);
                    // Each item gets the listener before isAllowed is called, so state changes
                    // after that call reach the listener.
                    for (RouteItem item : packageQueue) {
                        item.addListener(listener);
                        SessionManager.getInstance().isAllowed(item, server);
                    }
                    downloadRunning = true;
                }
            }
            // Tells the session whether anything needed downloading.
            SessionManager.getInstance().setUpToDate(packageQueue.size()==0);
        }
        program.releaseMask(2);
    }

    /**
     * Switches the screen to another package. The listener moves to it, it becomes the active
     * session, and serverState and galleryReady are reset so its first state report and first
     * gallery state are both processed. load runs last, after the listener is in place. A null
     * server only detaches the listener.
     */
    private synchronized void bindPackage(final ServerManager server) {
        SessionManager.getInstance().removeListener(packageListener);
        currentPackage=server;
        if (server!=null) {
            qrLink =null;
            syncMode=server.isSyncEnabled();
            SessionManager.getInstance().setActiveSession(server);
            serverState=-100;
            this.galleryReady=true;
            this.updateAvailable=currentPackage.isAutoUpdateEnabled();
            SessionManager.getInstance().addListener(packageListener,server);
            updateGalleryForState(currentPackage,currentPackage.getNewsStore().getState());
            server.load();
        }
    }

    /**
     * Receives session events for the bound package and turns them into progress text, frame
     * changes, package switches and redeem toasts.
     */
    private SessionListener packageListener=new SessionListenerAdapter() {
        @Override
        public void onZoomChanged(ServerManager server, float factor) {
            // Progress of the session arrives as a fraction.
            updateProgressFraction(factor);
        }

        @Override
        public void onSessionStarted(ServerManager server) {
            // Starts of any package other than the bound one are ignored; the package then shown
            // is whichever the session manager reports active.
            if (currentPackage==server)
                postShowPackage(SessionManager.getInstance().getActiveSession());
        }

        @Override
        public void onSessionProgress(ServerManager server, int state) {
            updateServerState(state);
        }

        @Override
        public void onSessionStopped(ServerManager server) {
            // Switches to a package with a higher priority, or to any when none was active, and
            // shows its activation message.
            if (currentPackage==null || currentPackage.getPriority()<server.getPriority()) {
                postShowPackage(server);
                TextManager.getInstance().showInfoDialog(server.getActivateMessage(), null, IntroActivity.this);
            }
        }

        // Maps redeem result codes to toasts, only while the activity is in the foreground. Codes
        // 0 and 4 insert the server's message, or a default text when the parameters lack one;
        // codes outside 0 to 5 show nothing.
        @Override
        public void onLayerAdded(final ServerManager server, int resultCode, ParamMap parameters) {
            if (resumed) {
                switch (resultCode) {
                    case 0:
                        TextManager.getInstance().showToastArgs("package_redeemed_server", getApplicationContext(), Toast.LENGTH_LONG, "$[message]",parameters.getString("message",TextManager.getInstance().getString("package_default_message")));
                        break;
                    case 1:
                        TextManager.getInstance().showToast("package_invalid_server",getApplicationContext(),Toast.LENGTH_LONG);
                        break;
                    case 3:
                        TextManager.getInstance().showToast("package_unredeemizable_code_server",getApplicationContext(),Toast.LENGTH_LONG);
                        break;

                    case 2:
                        TextManager.getInstance().showToast("package_utilized_code_server",getApplicationContext(),Toast.LENGTH_LONG);
                        break;

                    case 5:
                        TextManager.getInstance().showToast("package_network_error_server",getApplicationContext(),Toast.LENGTH_LONG);
                        break;

                    case 4:
                        TextManager.getInstance().showToastArgs("package_unnecessary_redeemed_server", getApplicationContext(), Toast.LENGTH_LONG, "$[message]",parameters.getString("message",TextManager.getInstance().getString("package_default_message")));
                        break;
                }
            }
        }

        @Override
        public void onLayersChanged(ServerManager server, int upDown, Set<Object> layerIDs) {
            // A null set counts as every layer changed; otherwise only layer 0 affects the
            // gallery, and upDown is treated as the news-store state.
            if (layerIDs==null || layerIDs.contains(0))
                updateGalleryForState(server, upDown);
        }
    };

    /**
     * Ignored with skipGuide. The bar uses a scale of 1000 for finer steps than a percent: 0.375
     * shows 38% and 375 of 1000. Without a format the text is left as it is.
     */
    private void updateProgressFraction(float fraction) {
        if (skipGuide)
            return;
        if (progressFormat != null) {
            int percent = Math.round(fraction * 100);
            ViewUtils.setText(statusText, String.format(progressFormat, percent));
        }
        if (progressBar != null) {
            progressBar.setMax(1000);
            progressBar.setProgress(Math.round(fraction * 1000));
        }
    }

    /**
     * The percent is truncated and is 0 when total is 0, e.g. 250 of 1000 gives 25. The bar takes
     * the raw values as its range.
     */
    private void updateProgress(int current, int total) {
        int percent = (int) (total > 0 ? (float) current / total * 100 : 0);
        if (progressFormat != null)
            ViewUtils.setText(statusText, String.format(progressFormat, percent));
        if (progressBar != null) {
            progressBar.setMax(total);
            progressBar.setProgress(current);
        }
    }

    private void updateProgressFrom(GuideDownload download) {
        if (download != null)
            updateProgress(download.getProgress(), download.getTotalSize());
    }

    /**
     * Repeats are ignored, and any new state hides the button bar first. State 2 shows the
     * downloading frame and -2 the server-unavailable frame. States -1, 0, 1 and 4 stop here with
     * the bar hidden. Any other state, 3 included, has no frame, so the current one fades out; 3
     * then loads the package content, which can show the bar again.
     */
    private void updateServerState(int state) {
        if (serverState==state)
            return;
        setButtonBarVisibility(View.INVISIBLE);
        serverState=state;
        View newFrame = null;
        switch (state) {
            case 2:
                newFrame = findViewById(R.id.downloadingFrame);
                break;
            case -2:
                newFrame = findViewById(R.id.serverUnavailableFrame);
                break;
            case -1:
            case 0:
            case 1:
            case 4:
                return;
        }
        // Frames swap only on change; fadeIn and fadeOut ignore null, so moving to no frame just
        // hides the old one.
        if (currentFrame != newFrame) {
            fadeOut(currentFrame, true, 400);
            fadeIn(newFrame, true, 400);
            currentFrame = newFrame;
        }
        if (state == 3) {
            loadPackageContent();
        }
    }

    /**
     * Reacts to gallery scrolling, treating offset as a signed fraction of a slide. The title
     * fades towards half way and back in after, with alpha = 2 × |0.5 - |offset||: offset -0.3
     * gives 0.4 and 0.5 gives 0.
     */
    private NoOpUpdateListener galleryListener=new NoOpUpdateListener() {
        @Override
        public void onScroll(float offset, Object oldLeft, Object oldMiddle, Object newRight) {
            float absOffset=Math.abs(offset);
            float titleAlpha=(absOffset < 0.5f) ? (0.5f - absOffset) : (absOffset - 0.5f);
            titleAlpha*=2;
            setNavButtonsVisible(newRight != null, oldLeft != null);
            updateBackground((BackgroundNews) oldMiddle);
            updateSubtitle((BackgroundNews) ((offset < 0) ? oldLeft : newRight));
            // Up to half way the title follows the middle slide; past it, the slide being scrolled
            // towards.
            BackgroundNews slide=(absOffset<=0.5f) ? currentTitleSlide : rightSlide;
            updateTitle(slide);

            if (overlayView != null)
                overlayView.setAlpha(titleAlpha);
            applyIconAnimation(titleAlpha);
            // Hidden near rest; otherwise it slides in from the side it comes from: offset 0.3
            // gives delta 0.7 and offset -0.3 gives -0.7.
            if (IntroActivity.this.extraText!=null) {
                if (absOffset < 0.01)
                    IntroActivity.this.extraText.setVisibility(View.INVISIBLE);
                else {
                    IntroActivity.this.extraText.setVisibility(View.VISIBLE);
                        applyParallax(IntroActivity.this.extraText, (offset < 0) ? (-offset - 1) : (1 - offset));
                    }
            }
            // The subtitle moves opposite to the scroll.
            if (IntroActivity.this.subtitleText!=null)
                applyParallax(IntroActivity.this.subtitleText,-offset);
        }

        // Moves or scales the title container as the title fades. Flipped scales it by 2 - alpha,
        // from 1 at full alpha to 2 at zero. Otherwise it shifts right by (1 - alpha) of its
        // width, or up by that share of its height, and reversed flips the direction. Width 200
        // and alpha 0.4 give 120 px.
        private void applyIconAnimation(float alpha) {
            float tmp;
            boolean neg;
            View target=IntroActivity.this.titleContainer;
            if (target==null)
                return;
            if (flipped) {
                tmp=1+1-alpha;
                target.setScaleX(tmp);
                target.setScaleY(tmp);
                return;
            }
            if (horizontal) {
                neg=reversed;
                tmp=(1-alpha);
                if (neg)
                    tmp*=-(target.getWidth());
                else
                    tmp*=target.getWidth();
                target.setTranslationX(tmp);
            }
            else {
                neg=reversed;
                tmp=(1-alpha);
                if (neg)
                    tmp*=(target.getHeight());
                else
                    tmp*=-target.getHeight();
                target.setTranslationY(tmp);
            }
        }

        // When the middle slide changes, the ready listener moves from the old slide to the new
        // one, and the link view is emptied until the new slide reports ready.
        private void updateBackground(BackgroundNews slide) {
            if (currentTitleSlide !=slide) {
                setSlideListener(null);
                currentTitleSlide =slide;
                if (currentTitleSlide !=null) {
                    if (subtitleText!=null)
                        subtitleText.setText(currentTitleSlide.getText());
                    updateLinkView(null,null,null);
                    setSlideListener(slideListener);
                }
            }
        }

        // When the new neighbour is null, the previous slide's text stays in place.
        private void updateSubtitle(BackgroundNews newSlide) {
            if (IntroActivity.this.rightSlide !=newSlide) {
                IntroActivity.this.rightSlide =newSlide;
                if (extraText !=null && rightSlide!=null)
                    extraText.setText(IntroActivity.this.rightSlide.getText());
            }
        }

        // Updates the caption, overlay text and icon only when the shown slide changes. Containers
        // whose text is null or empty become invisible. A slide without its own drawable uses
        // defaultIcon, and the title container is shown again whenever an image exists.
        private void updateTitle(BackgroundNews news) {
            if (IntroActivity.this.currentSlide!=news) {
                String caption=null;
                IntroActivity.this.currentSlide=news;
                if (IntroActivity.this.currentSlide!=null) {
                    caption=IntroActivity.this.currentSlide.getCategory();
                }
                if (nameText!=null)
                    nameText.setText(caption);
                if (titleContainer != null)
                    setTextVisibility(titleContainer, caption);
                if (overlayView != null)
                    setTextVisibility(overlayView, currentSlide != null ? currentSlide.getText() : null);

                //Icono
                if (IntroActivity.this.currentSlide != null && iconView != null) {
                    Context context=getApplicationContext();
                    Drawable image = IntroActivity.this.currentSlide.getDrawable(context);
                    if (image==null)
                        image=defaultIcon;
                    ViewUtils.setImage((ImageView) iconView, image);
                    if (image!=null)
                        ViewUtils.setVisibility(titleContainer, View.VISIBLE);
                }
            }
        }

        private void setTextVisibility(View target, CharSequence caption) {
            target.setVisibility(caption != null && caption.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * At most one slide holds the listener: the current middle one.
     */
    private void setSlideListener(ReadyListener listener) {
        if (currentTitleSlide != null)
            currentTitleSlide.setReadyListener(listener);
    }

    /**
     * A null links value, given or returned by filterLink, is passed to bind as is.
     */
    private void updateLinkView(PositionedDeepLink links, Drawable nextPlace, Drawable nextPlaceRight) {
        if (linkView!=null) {
            if (links!=null)
                links=filterLink(links);
            linkView.bind(links,nextPlace,nextPlaceRight);
        }
    }

    private void setNavButtonsVisible(boolean left, boolean right) {
        ViewUtils.setVisibility(leftButton, left ? View.VISIBLE : View.GONE);
        ViewUtils.setVisibility(rightButton, right ? View.VISIBLE : View.GONE);
    }

    /**
     * Disabling also hides both arrow buttons; onScroll shows them again as neighbours allow.
     */
    private void setGalleryEnabled(boolean enabled) {
        JGGalleryView galleryView = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (galleryView != null)
            galleryView.setEnabled(enabled);
        ViewUtils.setVisibility(leftButton, enabled ? View.VISIBLE : View.GONE);
        ViewUtils.setVisibility(rightButton, enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * The frame and text appear only when the session allows the item; the cancel button shows
     * only for updates.
     */
    private void showDownloadProgress(RouteItem item) {
        if (SessionManager.getInstance().isAllowed(item, currentPackage)) {
            ViewUtils.setVisibility(downloadButton, isUpdate ? View.VISIBLE : View.GONE);
            ViewUtils.setText(statusText, getResources().getString(isUpdate ? R.string.view_01_progress_title_update : R.string.view_01_progress_title));
            fadeIn(findViewById(R.id.downloadingFrame), true, 400);
        }
    }

    /**
     * Runs once navigation is allowed. Type 9 renames the session with the link's host and path
     * and its server param, after matching against linkContext. Type -1 is dropped, and other
     * types open the main screen. The link is cleared in every case, so it acts at most once.
     */
    private void flushPendingLink() {
        if (pendingLink!=null && canNavigate) {
            if (pendingLink.getType()==9) {
                // Matching resolves the code's server (the link's own or the package shown) into its params.
                if (pendingLink.matches(linkContext))
                    SessionManager.getInstance().renameSession(pendingLink.getHostAndPath(), pendingLink.getParams().get("server"));
            } else if (pendingLink.getType()!=-1)
                openMainActivity((pendingLink));
            pendingLink =null;
        }
    }

    /**
     * After a download ended in state -1, the frame returns after 2 seconds, so the 400 ms
     * fade-out started there is over first; otherwise it shows at once.
     */
    private void scheduleDownloadStart(final RouteItem item) {
        this.cancelled=false;
        this.downloadRunning=true;
        if (pendingDownloadStart)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDownloadProgress(item);
                }
            }, 2000);
        else
            showDownloadProgress(item);
    }

    /**
     * Rebinds the link view from the middle slide's banner and images; does nothing while no slide
     * is shown.
     */
    private void refreshLinkView() {
       if (currentTitleSlide!=null)
           updateLinkView(currentTitleSlide.getBanner(),currentTitleSlide.getOnImage(),currentTitleSlide.getOffImage());
    }

    /**
     * Reloads the adapter's slides after a download finishes, then rebinds links, whose filtering
     * compares against linkContext, including the guide id.
     */
    private void refreshGallery() {
        JGGalleryView galleryView=((JGGalleryView) findViewById(R.id.backgroundGallery));
        if (galleryView!=null) {
            GalleryAdapter adapter=((GalleryAdapter)galleryView.getAdapter());
            if (adapter!=null)
                adapter.refresh();

            refreshLinkView();
        }
    }

    /**
     * Makes the view visible at once and fades alpha from 0 to 1 over time milliseconds. Any
     * running animation is cancelled first so it cannot continue over this one. Without fade the
     * view appears fully opaque.
     */
    private void fadeIn(final View target, boolean fade, long time) {
        if (target!=null) {
            target.setVisibility(View.VISIBLE);
            target.animate().cancel();
            if (fade) {
                target.setAlpha(0);
                target.animate().setDuration(time).alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        target.setVisibility(View.VISIBLE);
                    }
                });
            }
            else
                target.setAlpha(1);
        }
    }

    /**
     * Fades alpha to 0 and only then sets GONE, so the view keeps its place during the fade;
     * without fade it goes at once. Alpha is left at 0, which fadeIn resets.
     */
    private void fadeOut(final View target, boolean fade, long time) {
        if (target!=null) {
            target.animate().cancel();
            if (fade) {
                target.animate().setDuration(time).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        target.setVisibility(View.GONE);
                    }
                });
            } else
                target.setVisibility(View.GONE);
        }
    }

    /**
     * Detaches from and releases the tracked guide and program, then clears both fields so a
     * second call releases nothing more.
     */
    private void cancelPendingTasks() {
        if (guideItem!=null) {
            guideItem.removeListener(downloadListener);
            guideItem.releaseBase();
            guideItem=null;
        }
        if (programItem!=null) {
            programItem.releaseBase();
            programItem=null;
        }
    }

    /**
     * Blocked while the button bar is hidden. The orientation listener stops so turning the device
     * on the next screen does not enter again. restoreUpdate lets onResume replay the guide's
     * download state on return. The link goes in a nested bundle under the extra named bundle.
     */
    public void openMainActivity(DeepLink item) {
        if (canNavigate) {
            enterOnRotate=false;
            restoreUpdate=true;
            if (orientationListener!=null)
                orientationListener.disable();
            Intent navIntent = new Intent(IntroActivity.this, SKMainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.meldetec.rutando.JGMainActivity.showItem", item);
            navIntent.putExtra("bundle", bundle);
            startActivity(navIntent);
        }
    }

    /**
     * Supplies the values links are matched against: the gallery page and offset fields, the bound
     * package's server id, and the guide id, or 0 without a guide.
     */
    private RouteSource linkContext = new RouteSource() {
        @Override
        public int getProgramId() {
            return IntroActivity.this.galleryPage;
        }

        @Override
        public String getServer() {
            ServerManager server=currentPackage();
            return server!=null ? server.getServerId() : null;
        }

        @Override
        public int getPackageId() {
            return IntroActivity.this.galleryOffset;
        }

        @Override
        public int getGuideId() {
            return IntroActivity.this.guideItem!=null ? (Integer)IntroActivity.this.guideItem.getItem() : 0;
        }
    };

    /**
     * Handles taps in the background link view. Types 0 and 1 open their URI, 2 opens the dialer,
     * and 7 does nothing. Every other type goes to the main screen, which still requires
     * canNavigate.
     */
    private LinkClickListener linkListener=new LinkClickListener() {
        @Override
        public void onLinkClicked(PositionedDeepLink links) {
            switch(links.getType()) {
                case 0:
                case 1:
                    if (!openUri(links.getUri()))
                        Log.d("ArchiSevilla", "Unable to open URL" + links.getUrl());
                    break;
                case 2:
                    dialNumber(links.getHostAndPath());
                    break;
                case 7:
                    break;
                default:
                    openMainActivity(links);
                    break;
            }
        }
    };

    /**
     * Rebinds the link view when a slide's content becomes ready; only the middle slide holds this
     * listener.
     */
    private ReadyListener slideListener=new ReadyListener() {
        @Override
        public void onReady(BackgroundNews news) {
            updateLinkView(news.getBanner(),news.getOnImage(),news.getOffImage());
        }
    };

    /**
     * Returning false shows no options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Stops and releases the audio player first. Then the gallery adapter and the session listener
     * are detached so neither keeps calling into this activity, and view references are dropped.
     */
    @Override
    protected void onDestroy() {
        disableAudio();
        super.onDestroy();
        JGGalleryView galleryView = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (galleryView != null)
            galleryView.setAdapter(null);
        SessionManager.getInstance().removeListener(packageListener);
        nameText = null;
        titleContainer = null;
        subtitleText = null;
        extraText=null;
        overlayView = null;
    }

    /**
     * The settings item is consumed with no action; other items go to the platform.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Restarts the session manager, then resumes audio from the saved offset and resumes the
     * gallery. On a return from the main screen while the session is not ready, the guide's state
     * is replayed so the download screen reappears; the flag is cleared either way.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed=true;
        SessionManager.getInstance().startRunning();
        if (audioOn)
            playIntroAudio();
        JGGalleryView galleryView = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (galleryView!=null)
            galleryView.resume();

        if (!SessionManager.getInstance().isReady() && this.restoreUpdate)
            resumeDownload(this.guideItem);
        this.restoreUpdate=false;
    }

    /**
     * Stops the session manager and pauses audio without rewinding. It also pauses the gallery,
     * stops news loading and disables orientation tracking until focus returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed=false;
        SessionManager.getInstance().stopRunning();
        if (audioOn)
            stopIntroAudio();
        JGGalleryView galleryView = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (galleryView!=null) {
            galleryView.pause();
            if (currentPackage!=null)
                currentPackage.getNewsStore().stopLoading();
        }
        if (orientationListener!=null)
            orientationListener.disable();
    }

    /**
     * Leaves only after the user confirms; declining does nothing.
     */
    public void onBackPressed() {
        TextManager.getInstance().showYesNoDialog("main_alert_close_app", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        IntroActivity.super.onBackPressed();
                    }
                },
                null, this);
    }

    /**
     * Saved so a recreated activity resumes audio where it stopped and still replays a pending
     * guide download.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("introPosition", audioPosition);
        outState.putBoolean("restoreUpdate", this.restoreUpdate);
        super.onSaveInstanceState(outState);
    }

    /**
     * The orientation listener is enabled on focus; onPause, openMainActivity and onPressHelp
     * disable it.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && orientationListener!=null)
            orientationListener.enable();
    }

    /**
     * Opens help at page 0 and sends the session message 5. The orientation listener stops so
     * turning the device meanwhile does not enter.
     */
    public void onPressHelp(View source) {
        if (orientationListener!=null)
            orientationListener.disable();
        startActivity(new Intent(this, SKHelpActivity.class).putExtra("org.example.app.HelpActivity.default", 0));
        SessionManager.getInstance().notifyMessage(5, String.valueOf(0));
    }

    /**
     * Request code 1 is what onActivityResult checks.
     */
    public void onPressQR(View source) {
        Intent i = new Intent(this, QRActivityView.class);
        startActivityForResult(i, 1);
    }

    /**
     * Opens the guide or program link built in loadPackageContent; nothing happens while
     * canNavigate is false.
     */
    public void onPressEnter(View source) {
        this.openMainActivity(this.qrLink);
    }

    /**
     * Handles a scanned value like a link tap, except that type 7 is not singled out and goes to
     * openMainActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 1 && resultCode==RESULT_OK) {
            String resultValue=resultData.getStringExtra("qr_value");
            if (resultValue!=null) {
                DeepLink item = new DeepLink(resultValue);
                switch(item.getType()) {
                    case 0:
                    case 1:
                        if (!openUri(item.getUri()))
                            Log.d("ArchiSevilla", "Unable to open URL" + item.getUrl());
                        break;
                    case 2:
                        dialNumber(item.getHostAndPath());
                        break;
                    default:
                        openMainActivity(item);
                        break;
                }
            }
        }
    }

    /**
     * ACTION_DIAL only fills in the dialer and does not place the call; failures are logged.
     */
    public void dialNumber(String number) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch (Exception e) {
            Log.e("ArchiSevilla","Can't open dial for "+number);
        }
    }

    /**
     * Returns false when starting the view activity throws, for example when no app handles the
     * URI.
     */
    public boolean openUri(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Reapplies sensor landscape after any configuration change the activity handles itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Acts only while the cancel button is showing, which the listeners allow only for updates.
     */
    private void cancelDownload() {
        if (downloadButton.getVisibility() == View.VISIBLE) {
            SessionManager.getInstance().handleResult(guideItem, currentPackage);
            downloadRunning = false;
        }
    }

    /**
     * Asks for confirmation with the guide's name filled in. On yes it marks the download
     * cancelled, stops it and sends the session message 70 with the guide id. cancelled later
     * makes a state 5 report leave the update alone.
     */
    public void onPressCancel(View view) {
        if (this.guideItem==null)
            return;
        TextManager.getInstance().showYesNoDialogArgs("alert_upd_cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        IntroActivity.this.cancelled=true;
                        IntroActivity.this.cancelDownload();
                        SessionManager.getInstance().notifyMessage(70, String.valueOf(IntroActivity.this.guideItem.getItem()));
                    }
                },
                null, this, "$[guide]", this.guideItem.toString());
    }

    /**
     * Toggles against the actual playback state, not the saved preference, and saves the new
     * choice.
     */
    public void onToggleAudio(View v) {
        audioEnabled = !audioOn;
        AppSettings.getPreferences().edit().putBoolean("audioIntroEnabled",audioEnabled).apply();
        if (audioEnabled)
            enableAudio();
        else
            disableAudio();
    }
    public void onPressNext(View view) {
        JGGalleryView galleryView = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (galleryView != null)
            galleryView.slideNext();
    }

    public void onPressPrevious(View view) {
        JGGalleryView galleryView = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (galleryView != null)
            galleryView.slidePrevious();
    }

    /**
     * Tracks the one guide chosen in loadPackageContent. onItemChanged sets the wording and
     * progress of the running download, while onItemRemoved reacts to the guide's overall state.
     */
    TileListener downloadListener = new ListenerAdapter() {

        @Override
        public void onItemMoved(RouteItem item, GuideDownload download, int current, int total) {
            updateProgress(current, total);
        }

        @Override
        public void onItemChanged(RouteItem item, GuideDownload download, int newState) {
            // States 3 and 5 set the format for the download and map phases and show current
            // progress. State 6 shows a full bar and the finishing text, 1 and 2 show the
            // preparing text, and -1 hides the frame so the next start waits 2 seconds.
            switch(newState) {
                case 3:
                    progressFormat = getResources().getString(isUpdate ? R.string.download_status_updating : R.string.download_status_downloading);
                    updateProgressFrom(item.getGuide());
                    ViewUtils.setVisibility(downloadButton, isUpdate ? View.VISIBLE : View.GONE);
                    break;
                case 5:
                    progressFormat = getResources().getString(isUpdate ? R.string.download_status_updating_map : R.string.download_status_downloading_map);
                    updateProgressFrom(item.getGuide());
                    ViewUtils.setVisibility(downloadButton, isUpdate ? View.VISIBLE : View.GONE);
                    break;
                case 6:
                    ViewUtils.setVisibility(downloadButton, View.GONE);
                    updateProgress(1,1);
                    ViewUtils.setText(statusText, getResources().getString(isUpdate ? R.string.finishing_status_updating_map : R.string.finishing_status_downloading_map));
                    break;
                case 1:
                case 2:
                    ViewUtils.setVisibility(downloadButton, isUpdate ? View.VISIBLE : View.GONE);
                    ViewUtils.setText(statusText, getResources().getString(R.string.download_status_preparing));
                    break;
                case -1:
                    ViewUtils.setVisibility(downloadButton,View.GONE);
                    fadeOut(findViewById(R.id.downloadingFrame), true, 400);
                    pendingDownloadStart = true;
                    break;
            }
        }

        // Repeated states are dropped, and each new one hides the button bar first. State 3 starts
        // a fresh download. State 5 is an update: it runs only if the package updates
        // automatically and the user has not cancelled, else the bar returns.
        @Override
        public void onItemRemoved(RouteItem item, int newState, int previousState) {
            if (downloadState==newState)
                return;
            downloadState=newState;
            setButtonBarVisibility(View.INVISIBLE);
            switch (newState) {
                case 3:
                    isUpdate = false;
                    scheduleDownloadStart(item);
                    break;

                case 5:
                    isUpdate = true;
                    if (cancelled || !updateAvailable)
                        setButtonBarVisibility(View.VISIBLE);
                    else
                        scheduleDownloadStart(item);
                    break;

                // Completion: the frame fades if it was shown, the gallery refreshes and the bar
                // returns.
                case 4:
                    if (downloadRunning) {
                        downloadRunning = false;
                        fadeOut(findViewById(R.id.downloadingFrame), true, 400);
                    }
                    refreshGallery();
                    setButtonBarVisibility(View.VISIBLE);
                    break;

                case 6:
                case 7:
                    // Only an update on a package without automatic updates is cancelled here;
                    // otherwise the method returns with the bar still hidden.
                    if (updateAvailable || !isUpdate)
                        return;
                    cancelDownload();
                    setButtonBarVisibility(View.VISIBLE);
                    break;
            }
        }
    };
}
