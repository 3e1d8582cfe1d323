/*
 * Runs the app's navigation in one activity. A stack of parcelable NavEntry records mirrors the
 * fragment back stack, and each entry holds the fragment type, server, program, guide and that
 * screen's audio and location settings. Deep links, QR results and guide or card requests become
 * entries through NavEntry.fromAction and are shown with animated fragment transactions. A lock
 * counter blocks further navigation until every animated fragment reports onTransitionEnd. Links
 * to guides that are still downloading wait on a pending screen and replay when the download
 * dialog provider reports success. Stacked guide screens share one reference-counted GuideMap per
 * guide id, retained on push and released on back or state save.
 */
package app.imageviewer;

import app.bitmap.ParamMap;
import app.bitmap.TextManager;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.data.DataManager;
import app.graphics.BitmapCache;
import app.graphics.DialogQueue;
import app.graphics.MemoryManager;
import app.guide.GuideMap;
import app.guide.RouteItem;
import app.guide3.GuideMenuFragment;
import app.guide4.GuideFragment;
import app.guidelist.GuideListFragment;
import app.guidepending.GuidePendingFragment;
import media.ResourceSize;
import app.route.DeepLink;
import app.route.RouteSource;
import app.server.ServerManager;
import app.server.SessionManager;
import app.settings.PlistSettings;
import app.ui.BaseFragment;
import app.util2.RefCounted;
import card.Card2Fragment;
import card.CardFragment;
import data.content.Program;
import ui.panorama.PanoFragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;

import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKGalleryActivity;
import com.meldetec.rutando.archiSevilla.SKHelpActivity;
import com.meldetec.rutando.jg.qr_reader.QRActivityView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the FragmentHost callbacks that fragments use to navigate, open other apps and share
 * guide data. openAction, openCard, openGuide, pushFragment and goBack all return early while
 * isLocked() is true.
 */
public class MainActivity extends Activity implements FragmentHost {



    /**
     * One navigation level. type picks both the fragment (see getFragmentName and createFragment)
     * and how many fields go into a Parcel. 1 is the root (GuideMenuFragment under the tag
     * ProjectFragment) and 2 is program detail, which has no fragment name. 5 is a guide, 6 a
     * guide list, 7 and 10 cards and 8 a panorama. 9 is any fragment named by its own fragmentTag.
     */
    public static class NavEntry implements Parcelable {
        /**
         * Parcelable needs this CREATOR so onCreate can rebuild the saved stack from the
         * instance-state Bundle.
         */
        public static final Parcelable.Creator<NavEntry> CREATOR = new Parcelable.Creator<NavEntry>() {
            @Override
            public NavEntry createFromParcel(Parcel source) {
                return new NavEntry(source);
            }

            @Override
            public NavEntry[] newArray(int size) {
                return new NavEntry[size];
            }
        };

        /**
         * Activity-wide current audio and location settings. The main constructor copies them into
         * each new entry, goBack reloads them from the uncovered entry, and setAudioEnabled and
         * setLocationMode change them.
         */
        static boolean audioEnabled2;
        static int locationMode2;

        private String title;
        private String fragmentTag;
        private String extra1;
        private String label;
        private int type;
        private String server;
        private int pageIndex;
        private int programId;
        private int guideId;
        private String packageName;
        private String programName;
        private String extraName;
        private boolean secondary;
        /**
         * Optional string parameters for the target screen, such as poi or filter. The map is kept
         * null rather than empty, and isProcessed reads null as already processed.
         */
        private ParamMap params;

        public Bundle getExtras() {
            return extras;
        }

        /**
         * Fragment instance state stored by saveFragmentState. ensureExtras creates it on demand,
         * and it is parceled as a whole Bundle.
         */
        private Bundle extras;
        private boolean audioEnabled;
        private int locationMode;
        /**
         * Number of fragments touched by the transaction that showed this entry. goBack locks with
         * this count, so the reverse transition needs as many onTransitionEnd calls before
         * navigation reopens.
         */
        private int resultCount;

        /**
         * Null strings become empty strings, and a null server falls back to the active session's
         * id. Audio and location start from the activity-wide statics, so a new screen inherits
         * whatever the current one uses.
         */
        NavEntry(int type, String server, int pageIndex, int programId, int guideId, String label, String title, String extra1, String tag, String packageName, String extraName) {
            this.type = type;
            this.server = server != null? server : defaultServer();
            this.pageIndex = pageIndex;
            this.programId = programId;
            this.guideId = guideId;
            this.label = label != null? label : "";
            this.title = title != null? title : "";
            this.fragmentTag = tag != null? tag : "";
            this.extra1 = extra1 != null? extra1 : "";
            this.extras = null;
            this.secondary = false;
            this.packageName = packageName;
            this.extraName = "";
            this.programName = extraName;
            this.audioEnabled = audioEnabled2;
            this.locationMode = locationMode2;
            this.params = null;
            resultCount = 0;
        }


        /**
         * Drops the map once its last key is removed, keeping the null-means-none rule. Returns
         * this so it can end a withParam chain.
         */
        NavEntry removeParam(String name) {
            if (params == null) return this;
            params.remove(name);
            if (params.size() == 0) params = null;
            return this;
        }

        void setSecondary(boolean secondary) {
            this.secondary = secondary;
        }

        /**
         * Reads in exactly the order writeToParcel writes. Because of the nested type tests, lower
         * types carry fewer fields. A type 1 entry, for example, restores only server, counts and
         * flags, leaving label and title null and pageIndex zero.
         */
        NavEntry(Parcel parcel) {
            server = parcel.readString();
            type = parcel.readInt();
            resultCount = parcel.readInt();
            // the fields stored depend on the entry type
            if (type == 9) {
                fragmentTag = (String)parcel.readValue(String.class.getClassLoader());
            } else if (type > 1) {
                pageIndex = parcel.readInt();
                label = (String)parcel.readValue(String.class.getClassLoader());
                if (type > 2) {
                    programId = parcel.readInt();
                    title = parcel.readString();
                    if (type > 3) {
                        guideId = parcel.readInt();
                        if (type > 5) {
                            extra1 = (String)parcel.readValue(String.class.getClassLoader());
                            fragmentTag = (String)parcel.readValue(String.class.getClassLoader());
                            packageName = (String)parcel.readValue(String.class.getClassLoader());
                            extraName = (String)parcel.readValue(String.class.getClassLoader());
                            programName = (String)parcel.readValue(String.class.getClassLoader());
                        }
                    }
                }
            }
            // Common tail, read for every type after the type-dependent block.
            secondary = parcel.readByte() != 0;

            audioEnabled = parcel.readByte() != 0;
            locationMode = parcel.readInt();
            // count is the length of the flat string array, twice the number of parameters.
            // readStringArray needs an array of exactly that length.
            int count = parcel.readInt();
            if (count > 0) {
                String[] parts = new String[count];
                parcel.readStringArray(parts);
                params = ParamMap.fromArray(parts);
            } else
                params = null;
            // readValue needs Bundle's class loader. Null extras were written by writeValue as a
            // null value and read back as null.
            extras = (Bundle)parcel.readValue(Bundle.class.getClassLoader());

        }

        /**
         * Looks up the session for this entry's server and falls back to the active session when
         * that server has none.
         */
        public ServerManager getGuideData() {
            ServerManager manager = SessionManager.getInstance().findSession(server);
            if (manager == null) manager = SessionManager.getInstance().getActiveSession();
            return manager;
        }

        int getType() {
            return type;
        }

        public String getLabel() {
            return label != null? label : "";
        }

        public boolean isAudioEnabled() {
            return audioEnabled;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(server);
            dest.writeInt(type);
            dest.writeInt(resultCount);
            // A type 9 entry stores only its tag, so its pageIndex, programId and guideId come
            // back as zero after a restore.
            if (type == 9) {
                dest.writeValue(fragmentTag);
            } else if (type > 1) {
                dest.writeInt(pageIndex);
                dest.writeValue(label);
                if (type > 2) {
                    dest.writeInt(programId);
                    dest.writeString(title);
                    if (type > 3) {
                        dest.writeInt(guideId);
                        if (type > 5) {
                            dest.writeValue(extra1);
                            dest.writeValue(fragmentTag);
                            dest.writeValue(packageName);
                            dest.writeValue(extraName);
                            dest.writeValue(programName);
                        }
                    }
                }
            }
            dest.writeByte((byte)(secondary? 1 : 0));
            dest.writeByte((byte)(audioEnabled? 1 : 0));
            dest.writeInt(locationMode);
            // Writes a count of zero for both a null and an empty map, so the reader leaves params
            // null. Two parameters give a count of 4.
            if (params != null && params.size() > 0) {
                dest.writeInt(params.size() * 2);
                dest.writeStringArray(params.toStringArray());
            } else
                dest.writeInt(0);
            dest.writeValue(extras);
        }

        /**
         * Removes the parameter as it reads it, so each value is consumed once. When the last one
         * goes, params becomes null and isProcessed turns true.
         */
        public String takeParam(String name, String def) {
            if (params == null) return def;
            String res = params.remove(name);
            if (params.size() == 0) params = null;
            return res != null? res : def;
        }

        /**
         * Type 2 entry; the program number travels as the pageIndex argument.
         */
        static NavEntry ofGuideDetail(String server, int program, String label) {
            return new NavEntry(2, server, program, 0, 0, label, null, null, null, null, null);
        }

        static NavEntry ofGuideList(String server, int pageIndex, int programId, String programName, int guideId, String label) {
            return new NavEntry(6, server, pageIndex, programId, guideId, label, programName, null, null, null, null);
        }

        /**
         * Type 9 entry named by tag. The ids are set for use while the screen is shown, but they
         * are not parceled.
         */
        static NavEntry ofGuidePending(String server, int pageIndex, int programId, int guideId, String tag) {
            return new NavEntry(9, server, pageIndex, programId, guideId, null, null, null, tag, null ,null);
        }

        /**
         * Custom fragment entry on the default server, found again through its tag.
         */
        static NavEntry ofFragment(String tag) {
            return new NavEntry(9, null, 0, 0, 0, null, null, null, tag, null ,null);
        }

        static NavEntry ofGuide(String server, int pageIndex, int programId, String programName, int guideId, String label) {
            return new NavEntry(5, server, pageIndex, programId, guideId, label, programName, null, null, null ,null);
        }

        /**
         * Type 8 entry whose pano string travels in extra1.
         */
        static NavEntry ofPano(String server, int pageIndex, int programId, String programName, int guideId, String label, String pano, String packageName, String extraName) {
            return new NavEntry(8, server, pageIndex, programId, guideId, label, programName, pano, null, packageName, extraName);
        }

        static NavEntry ofProject(String server) {
            return new NavEntry(1, server, 0, 0, 0, null, null, null, null, null ,null);
        }

        /**
         * cardType 2 gives a type 10 entry, 1 delegates to ofPano, and any other value gives a
         * plain type 7 card. For example, cardType 0 yields type 7 with the card string in extra1.
         */
        static NavEntry ofCard(String server, int pageIndex, int programId, String programName, int guideId, String label, String card, int cardType, String packageName, String extraName) {
            int type = 7;
            switch (cardType) {
                case 2:
                    type = 10;
                    break;
                case 1:
                    return ofPano(server, pageIndex, programId, programName, guideId, label, card, packageName, extraName);
            }
            return new NavEntry(type, server, pageIndex, programId, guideId, label, programName, card, null, packageName, extraName);
        }

        /**
         * Copies the stored guide's open type, card type and card into params, plus its share URL
         * as defaultAction when the guide has a custom card. fromAction uses these to choose how
         * to open the guide. A guide id missing from the store leaves params unchanged; a found
         * guide is released once read.
         */
        static void resolveDefaultAction(ParamMap params) {
            ServerManager serverManager = SessionManager.getInstance().findSession(params.getString("server"));
            DataManager gdtMgr = serverManager.getGuideStore();
            RouteItem guide = gdtMgr.getSenda(params.getInt("guide"));
            if (guide != null) {
                if (guide.hasCustomCard()) {
                    params.put("defaultAction", guide.getShareUrl());
                }
                params.put("openType", String.valueOf(guide.getOpenType()));
                params.put("type", String.valueOf(guide.getCardType()));
                params.put("card", guide.getCard());
                guide.releaseBase();
            }
        }

        /**
         * Maps a deep link's type to an entry. A null link builds the root. Types 0 to 2 give
         * null, because openAction sends web and phone links to other apps. Any unlisted type
         * falls back to the root on the default server.
         */
        static NavEntry fromAction(DeepLink action) {
            if (action == null)
                return ofProject(defaultServer());
            ParamMap params = action.getParams();
            String navCard;
            switch (action.getType()) {
                case 0:
                case 1:
                case 2:
                    return null;
                // hasProgramView chooses between the program detail entry and the root positioned
                // at that program index.
                case 3:
                    if (PlistSettings.getInstance().getBoolean("hasProgramView", false))
                        return ofGuideDetail(params.getString("server"), params.getInt("program"), null);
                    return ofProject(params.getString("server")).withPageIndex(params.getInt("program"));
                // A custom card replaces the link with its share URL, which is followed
                // recursively only if it matches locally; otherwise the result is null. Without a
                // custom card, openType 0 opens the guide. Any other openType continues into the
                // card case, using the type and card that resolveDefaultAction just filled in.
                case 5:
                    resolveDefaultAction(params);
                    if (!TextManager.isEmpty(params.getString("defaultAction"))) {
                        action = new DeepLink(params.getString("defaultAction"));
                        if (action.matches(null))
                            return fromAction(action);
                        return null;
                    }
                    if (params.getInt("openType", 0) == 0)
                        return ofGuide(params.getString("server"), params.getInt("program"), params.getInt("package"), "", params.getInt("guide"), "");
                    // otherwise opened as a card
                case 6:
                    int cardType = params.getInt("type", 0);
                    // Card types -1 and 255 produce no entry, the same values openCard ignores.
                    if (cardType == -1 || cardType == 255)
                        return null;
                    navCard = params.getString("card", "");
                    return ofCard(params.getString("server"), params.getInt("program"), params.getInt("package"), "", params.getInt("guide"), "", navCard, cardType, "", "");
                // withParam drops poi again when the link has none.
                case 8:
                    return ofGuide(params.getString("server"), params.getInt("program"), params.getInt("package"), "", params.getInt("guide"), "")
                            .withParam("poi", params.getString("poi", ""));
                // Guide list entry; an empty filter leaves no filter parameter.
                case 16:
                    return ofGuideList(params.getString("server"), params.getInt("program"), params.getInt("package"), "", params.getInt("guide"), "").withParam("filter", params.getString("filter", ""));
            }
            return ofProject(defaultServer());
        }

        /**
         * Id of the active session, used whenever a link or caller supplies no server.
         */
        static String defaultServer() {
            return SessionManager.getInstance().getActiveSession().getServerId();
        }

        public String getExtra1() {
            return extra1;
        }

        public DatabaseManager getCatalog() {
            return getGuideData().getDatabase();
        }

        public int getLocationMode() {
            return locationMode;
        }

        /**
         * An empty or null value removes the key instead of storing it, so a link without a value
         * never leaves an empty parameter behind.
         */
        NavEntry withParam(String param, String value) {
            if (!TextManager.isEmpty(value)) {
                if (params == null) params = new ParamMap();
                params.put(param, value);
                return this;
            } else
                return removeParam(param);
        }

        NavEntry withPageIndex(int item) {
            pageIndex = item;
            return this;
        }

        /**
         * Types whose screens use a GuideMap. pushEntry retains the guide's map for these types,
         * and goBack and releaseGuides release it, so this list keeps retains and releases
         * balanced.
         */
        boolean hasFragment() {
            return type == 5 || type == 6 || type == 10 || type == 7 || type == 8;
        }

        public int getProgramId() {
            return programId;
        }

        /**
         * True for cards and panoramas (7, 8, 10). navigateBack treats a screen of these types
         * beneath the top differently.
         */
        boolean isGuideType() {
            return type >= 7 && type != 9;
        }

        boolean isCustomType() {
            return type == 9;
        }

        /**
         * An entry with no parameters counts as processed. One with parameters counts only after
         * markProcessed has stored processed.
         */
        public boolean isProcessed() {
            return params == null || params.hasValue("processed");
        }

        /**
         * Does nothing when params is null, since such an entry already reads as processed.
         */
        public void markProcessed() {
            if (isProcessed()) return;
            params.put("processed", "1");
        }

        Bundle ensureExtras() {
            if (extras == null) extras = new Bundle();
            return extras;
        }

        /**
         * Fragment tag for each type. Type 9 returns its own tag. Type 2 and unknown types return
         * null, which makes currentFragmentPair return null.
         */
        String getFragmentName() {
            switch (type) {
                case 1:
                    return "ProjectFragment";
                case 5:
                    return "GuideFragment";
                case 6:
                    return "GuideListFragment";
                case 7:
                    return "CardFragment";
                case 8:
                    return "PanoFragment";
                case 9:
                    return fragmentTag;
                case 10:
                    return "Card2Fragment";
            }
            return null;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        /**
         * Non-negative page indexes come from the program store, and a null session manager gives
         * null. -2 and -3 select the UI and sub programs, which are retained here; any other
         * negative value returns null.
         */
        public Program getCategory() {
            ServerManager manager = getGuideData();
            if (manager == null) return null;
            DataManager dataManager = manager.getGuideStore();
            Program program = null;
            // negative page indexes refer to the special programs
            if (pageIndex < 0) {
                if (pageIndex == -2)
                    program = dataManager.getUiProgram();
                else if (pageIndex == -3)
                    program = dataManager.getSubProgram();
                if (program != null)
                    program.retainBase();
            } else
                program = dataManager.getProgram(pageIndex);
            return program;
        }

        public String getProgramName() {
            return programName;
        }

        public String getPackageName() {
            return packageName;
        }

        /**
         * True when either a program name or a package name is set.
         */
        public boolean hasTarget() {
            return !TextManager.isEmpty(programName) || !TextManager.isEmpty(packageName);
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setProgramName(String programName) {
            this.programName = programName;
        }

        public String getServer() {
            return server;
        }

        public String getExtraName() {
            return extraName;
        }

        public void setExtraName(String extraName) {
            this.extraName = extraName;
        }

        /**
         * Looked up through the session manager by this entry's guide id and server.
         */
        public RouteItem getGuide() {
            return SessionManager.getInstance().getItem(guideId, server);
        }

        public int getGuideId() {
            return guideId;
        }

        public String getTagName() {
            return fragmentTag;
        }
    }

    /**
     * Top of navigationStack, kept in step by pushEntry and goBack. goBack leaves the last entry
     * here even after the stack empties.
     */
    private NavEntry currentEntry;

    /**
     * One entry per shown screen, in the same order as the fragment back stack. It stays null if
     * onCreate finds no entry to show, which replaceWithAnimation and swapFragments check for.
     */
    private ArrayList<NavEntry> navigationStack;
    /**
     * openedPending: the activity started on the pending screen. pendingFlag: the download
     * finished and pendingAction should be replayed. stateSaved: guide maps were released on save
     * and must be retaken. forcePending: the replace argument for the replay. showPending: keep
     * going back once unlocked.
     */
    private boolean openedPending, pendingFlag, stateSaved, forcePending, showPending;
    /**
     * Link waiting on the pending screen; it is saved with the instance state.
     */
    private DeepLink pendingAction;
    /**
     * Number of type 8 entries on the stack, raised in pushEntry and lowered in goBack.
     */
    private int panoCount;
    /**
     * One reference-counted GuideMap per guide id, shared by every stacked screen of that guide.
     */
    private SparseArray<RefCounted<GuideMap>> guideMap;

    /**
     * Every stack push goes through here, so panoCount and the guide map references stay in step
     * with the stack. goBack or releaseGuides releases the GuideMap retained here.
     */
    private void pushEntry(NavEntry entry) {
        if (entry.getType() == 8)
            panoCount++;
        currentEntry = entry;
        navigationStack.add(entry);
        if (currentEntry.hasFragment())
            getGuide(currentEntry.guideId, currentEntry.getGuideData());
    }


    /**
     * New fragment for a type. Types 2 and 9 give null; custom fragments arrive already built,
     * through pushFragment or the pending path.
     */
    private BaseFragment createFragment(int type) {
        BaseFragment fragment = null;
        switch (type) {
            case 6:
                fragment = GuideListFragment.newInstance();
                break;
            case 5:
                fragment = GuideFragment.createFragment();
                break;
            case 7:
                fragment = CardFragment.newInstance();
                break;
            case 10:
                fragment = Card2Fragment.newInstance2();
                break;
            case 8:
                fragment = PanoFragment.newInstance();
                break;
            case 1:
                fragment = GuideMenuFragment.newInstance();
                break;
        }
        return fragment;
    }

    /**
     * Answers the shared DialogQueue about guide downloads. onCreate and onResume attach it, and
     * onPause detaches it.
     */
    private DialogQueue.MessageProvider guideListener = new DialogQueue.MessageProvider() {
        @Override
        public void onResult(boolean success, Bundle extras) {
            // After a successful download, opens the guide at its default program, but only when
            // guideMap is empty, that is, when no guide screen holds a map.
            if (success && extras != null) {
                int guideId = extras.getInt("guideId");
                if (guideMap.size() == 0) {
                    String server = extras.getString("server");
                    RouteItem guide = SessionManager.getInstance().getItem(guideId,  server);
                    if (guide != null) {
                        openGuide(guide, 0, guide.getDefaultProgram(), server, "");
                        guide.releaseBase();
                    }
                }
            }
        }

        @Override
        public Bundle getMessageBundle(Bundle extras, int id) {
            if (extras == null) return null;
            RouteItem guide = SessionManager.getInstance().getItem(extras.getInt("guideId"), extras.getString("server"));
            if (guide == null) return null;
            Bundle res = null;
            switch (id) {
                case 0:
                    if (pendingAction != null) {
                        pendingFlag = true;
                        goBack();
                    } else {
                        res = new Bundle();
                        // Message type 0 when any guide map is open, 1 when none is.
                        res.putInt("messageType", guideMap.size() > 0? 0 : 1);
                        res.putString("messageId", "download_finished");
                        res.putStringArray("messageArgs", new String[]{"$[guide]", guide.toString()});
                    }
                    break;
                case 1:
                    // On an error the pending link is dropped before going back, so the unlock
                    // that follows doesn't replay it.
                    if (pendingAction != null) {
                        pendingAction = null;
                        goBack();
                    }
                    res = new Bundle();
                    res.putInt("messageType", 0);
                    int errorType = extras.getInt("errorType");
                    String errorId = "alert_down_error_network";
                    // errorType -1 keeps the network message, 21 picks the guide variant and other
                    // values the generic one. Each has an update form used when the guide reports
                    // a version change.
                    if (errorType != -1) {
                        if (errorType == 21)
                            errorId = guide.hasVersionChange()? "alert_down_error_guide_upd" : "alert_down_error_guide";
                        else
                            errorId = guide.hasVersionChange()? "alert_down_error_upd" : "alert_down_error";
                    }
                    res.putString("messageId", errorId);
                    res.putStringArray("messageArgs", new String[]{"$[guide]", guide.toString()});
                    break;
            }
            // Releases the guide fetched above on every path that reaches here.
            guide.releaseBase();
            return res;
        }
    };

    @Override
    public boolean openAction(DeepLink action, RouteSource from, boolean replace) {
        if (isLocked()) return false;
        if (action == null) return false;
        if (action.checkMatch(from, true)) {
            switch (action.getType()) {
                case 0:
                case 1:
                    openUrl(action.getUrl());
                    break;
                case 2:
                    dialNumber(action.getHostAndPath());
                    break;
                default:
                    NavEntry entry = NavEntry.fromAction(action);
                    if (entry != null) {
                        saveFragmentState();
                        pushEntry(entry);
                        int type = entry.getType();
                        // Cards and panoramas are laid over the current screen instead of
                        // replacing it. A replace request takes the same overlay path.
                        if (type == 7 || type == 8 || type == 10)
                            return navigateBack();

                        if (replace)
                            return navigateBack();
                        else
                            return replaceWithAnimation(currentFragmentPair(), R.animator.fragment_slide_in_left,
                                    R.animator.fragment_slide_out_right, R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);
                    }
            }
            // Also returns true when fromAction gave no entry, as for web and phone links already
            // handed off.
            return true;
        } else
        if (action.isFlagged()) {
            ParamMap params = action.getParams();
            // Kept so the replay after the download uses the same replace flag.
            forcePending = replace;
            pendingFlag = false;
            saveFragmentState();
            BaseFragment fragment = GuidePendingFragment.newInstance();
            pushEntry(NavEntry.ofGuidePending(params.getString("server"), params.getInt("program"), params.getInt("package"), params.getInt("guide"), "GuidePendingFragment"));
            pendingAction = action;
            // Nothing beneath the pending screen is hidden or removed, so a single transition end
            // unlocks.
            return swapFragments(new Pair<String, BaseFragment>("GuidePendingFragment", fragment), R.animator.fragment_slide_in_up,
                    0, 0, R.animator.fragment_slide_out_down, null, false);
        } else
            return false;
    }

    /**
     * Called by the orientation listener. Only the root screen reacts, by going back.
     */
    private void exitIfRoot() {
        if (currentEntry.getType() == 1) onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateSaved = false;
        orientationTracked = false;
        showPending = false;
        if (guideMap == null)
            guideMap = new SparseArray<>();

        setContentView(R.layout.activity_skmain);
        // Forces portrait; onConfigurationChanged applies it again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        SessionManager.getInstance().setLowPower(true);
        // On recreation the stack is rebuilt through pushEntry, so guide maps are retained again.
        // The audio and location statics come from the restored top entry, which requires a
        // non-empty saved stack.
        if (savedInstanceState != null) {
            openedPending = savedInstanceState.getBoolean("openedPending", false);
            forcePending = savedInstanceState.getBoolean("forcePending", false);
            orientationRequired = savedInstanceState.getBoolean("orientationRequired", true);
            restoreStack(savedInstanceState.getParcelableArrayList("navigationStack"));
            helpIndex = savedInstanceState.getInt("help", 1);
            panoCount = savedInstanceState.getInt("openPano", 0);
            NavEntry.audioEnabled2 = currentEntry.audioEnabled;
            NavEntry.locationMode2 = currentEntry.locationMode;
            pendingAction = savedInstanceState.getParcelable("pendingAction");
        } else {
            openedPending = false;
            forcePending = true;
            // Fresh start: audio and location come from the saved preferences, defaulting to audio
            // on and location mode 0.
            NavEntry.audioEnabled2 = AppSettings.getPreferences().getBoolean("audioEnabled", true);
            NavEntry.locationMode2 = AppSettings.getPreferences().getInt("locationMode", 0);
            panoCount = 0;
            helpIndex = 1;
            Intent intent = getIntent();
            DeepLink action = null;
            boolean fromUrl = false;
            boolean fromPending = false;
            // A link can arrive wrapped in a bundle extra, which needs DeepLink's class loader
            // before getParcelable can rebuild it. It can also arrive as the data URI of a view
            // intent, rewritten by the application's translate before parsing.
            Bundle data = intent.getParcelableExtra("bundle");
            if (data != null) {
                data.setClassLoader(DeepLink.class.getClassLoader());
                action = data.getParcelable("com.meldetec.rutando.JGMainActivity.showItem");
            } else
            if (DeepLink.isViewIntent(intent)) {
                if (intent.getData() != null) {
                    Uri intentUri = intent.getData();
                    if (intentUri != null) {
                        MainApp main = (MainApp)getApplication();
                        action = new DeepLink(main.translate(intentUri.toString()));
                    }
                }
            }
            // fromUrl means the link can be shown now; fromPending means it is flagged and must
            // wait on the pending screen.
            if (action != null && action.matches(null))
                fromUrl = true;
            if (action != null && action.isFlagged())
                fromPending = true;
            openedPending = fromPending;
            // Starting on the pending screen: no orientation tracking, and forcePending is false,
            // so the replay after the download calls openAction with replace false.
            if (fromPending) {
                ParamMap params = action.getParams();
                orientationRequired = false;
                navigationStack = new ArrayList<>();

                pendingFlag = false;
                forcePending = false;
                BaseFragment fragment = GuidePendingFragment.newInstance();
                pushEntry(NavEntry.ofGuidePending(params.getString("server"), params.getInt("program"), params.getInt("package"), params.getInt("guide"), "GuidePendingFragment"));
                pendingAction = action;
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction
                        .add(R.id.main_container, fragment, currentEntry.getFragmentName());
                transaction.commit();
            } else {
                NavEntry entry;
                // Without a matching link the root is shown. entry can be null only when fromUrl
                // is true, so action is non-null when the type test below reads it.
                if (fromUrl)
                    entry = NavEntry.fromAction(action);
                else
                    entry = NavEntry.ofProject(NavEntry.defaultServer());
                // Web and phone links have no entry: openAction hands them to their app, and the
                // main screen starts at the root.
                if (entry == null && action.getType() <= 2 && openAction(action, null, false))
                    entry = NavEntry.ofProject(NavEntry.defaultServer());

                // Orientation tracking applies only when starting without a matching link.
                orientationRequired = !fromUrl;
                // When no entry results, no stack is created and no fragment is added.
                if (entry != null) {
                    navigationStack = new ArrayList<>();

                    pushEntry(entry);
                    Pair<String, BaseFragment> first = currentFragmentPair();
                    if (first != null) {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction
                                .add(R.id.main_container, first.second, first.first);
                        transaction.commit();
                    }
                }
            }
        }
        if (orientationRequired) {
            // Turning the device sideways while the root is shown goes back, through exitIfRoot.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                private int lastRotation = -1;
                private boolean defaultPortrait = BitmapCache.getInstance().isDefaultOrientation(getApplicationContext());
                @Override
                public void onOrientationChanged(int angle) {
                    if (angle == ORIENTATION_UNKNOWN) return;
                    int rotation = 0;
                    // The first reading snaps to the nearest quarter turn. 100 degrees gives
                    // (100+45)/90 = 1; 350 gives 395/90 = 4, wrapped to 0.
                    if (lastRotation == -1) {
                        rotation = (angle + 45) / 90;
                        rotation %= 4;
                    } else {
                        // Later readings change rotation only within 20 degrees of a quarter turn,
                        // so 45 degrees returns early and the last rotation holds.
                        if (angle < 20 || angle > 340) rotation = 0;
                        else if (angle > 70 && angle < 110) rotation = 1;
                        else if (angle > 160 && angle < 200) rotation = 2;
                        else if (angle > 250 && angle < 290) rotation = 3;
                        else return;
                    }
                    if (rotation != lastRotation) {
                        lastRotation = rotation;
                        // Sideways means rotation 1 or 3 on a device whose natural orientation is
                        // portrait, and 0 or 2 otherwise. It acts only after an upright reading
                        // has set orientationTracked, so starting sideways doesn't go back at
                        // once.
                        if ((defaultPortrait && (rotation == 1 || rotation == 3)) || (!defaultPortrait && (rotation == 2 || rotation == 0))) {
                            if (orientationTracked && orientationEnabled) {
                                exitIfRoot();
                            }
                        } else
                            orientationTracked = true;
                    }
                }
            };
            // The listener is discarded when the sensor can't report orientation; every later use
            // checks for null.
            if (!orientationListener.canDetectOrientation())
                orientationListener = null;
        } else
            orientationListener = null;
        // True only at the root when tracking is required; onResume enables the listener from this
        // flag.
        orientationEnabled = orientationRequired && currentEntry != null && currentEntry.getType() == 1;
        SessionManager sessionManager = SessionManager.getInstance();
        DialogQueue settings = sessionManager.getSettings();
        settings.setActivity(this);
        settings.setProvider(guideListener);
        if (savedInstanceState != null) sessionManager.saveState(savedInstanceState);
        skipCount = 0;
        // locked is forced true so that setLocked(false, 1) takes the unlock path. skipCount is 0,
        // so the dialog queue is unblocked and any waiting pending link is checked.
        locked = true;
        setLocked(false, 1);
    }

    /**
     * Null when tracking isn't required or the sensor can't detect orientation.
     */
    private OrientationEventListener orientationListener;
    /**
     * Page the help screen opens on; it starts at 1 and is saved with the state.
     */
    private int helpIndex;
    /**
     * orientationTracked is set by the first upright reading; orientationRequired decides whether
     * a listener exists at all.
     */
    private boolean orientationTracked, orientationRequired;
    private boolean orientationEnabled;


    /**
     * Called before every push so the screen being covered can be rebuilt from its entry's extras.
     * Fragments whose isAnimationEnabled is false store nothing.
     */
    private void saveFragmentState() {
        BaseFragment fragment = findFragment(currentEntry);
        if (fragment != null && fragment.isAnimationEnabled())
            fragment.onSaveInstanceState(currentEntry.ensureExtras());
    }

    /**
     * When a custom (type 9) screen other than the pending one is popped, hands its extra bundle
     * to the uncovered entry's fragment through restoreArgs, together with the popped tag.
     */
    private void passResult(NavEntry entry, NavEntry next) {
        if (entry.isCustomType()) {
            BaseFragment nextFragment = findFragment(entry);
            if (nextFragment != null && !entry.getTagName().equals("GuidePendingFragment")) {
                BaseFragment fragment = findFragment(next);
                if (fragment != null)
                    fragment.restoreArgs(nextFragment.getExtraBundle(), entry.getFragmentName());
            }
        }
    }

    /**
     * Switches the sensor listener only on a real change, so repeated calls don't enable it twice.
     */
    private void setOrientationEnabled(boolean enabled) {
        if (enabled != orientationEnabled) {
            orientationEnabled = enabled;
            if (orientationListener != null) {
                if (orientationEnabled)
                    orientationListener.enable();
                else
                    orientationListener.disable();
            }
        }
    }

    /**
     * Returns the tag and fragment for currentEntry, reusing a detached fragment with that tag or
     * creating one. If a fragment with the tag is already added, as when a card opens over a card,
     * the tag gets _2 and the entry is marked secondary so findFragment uses the same tag. Returns
     * null for types without a fragment name.
     */
    private Pair<String, BaseFragment> currentFragmentPair() {
        setOrientationEnabled(orientationRequired && currentEntry.getType() == 1);

        String tag = currentEntry.getFragmentName();
        if (tag == null) return null;
        BaseFragment fragment = (BaseFragment)getFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment.isAdded()) {
            tag = tag + "_2";
            fragment = (BaseFragment)getFragmentManager().findFragmentByTag(tag);
            currentEntry.setSecondary(true);
        }
        if (fragment == null)
            fragment = createFragment(currentEntry.type);
        return new Pair<>(tag, fragment);
    }

    /**
     * Gathers the fragments the new top will cover: every custom entry directly below the top,
     * plus the first non-custom entry beneath them. Also reports whether that entry is a card or
     * panorama. With [root, guide, custom, card] it returns the custom and guide fragments and
     * false. With one entry it returns null.
     */
    private Pair<List<Fragment>, Boolean> collectStack() {
        NavEntry entry = entryFromTop(0);
        if (entry != null) {
            List<Fragment> previousList = new ArrayList<Fragment>();
            int offset = 0;
            while (entry != null && entry.isCustomType()) {
                previousList.add(findFragment(entry));
                offset++;
                entry = entryFromTop(offset);
            }
            if (entry != null)
                previousList.add(findFragment(entry));
            return new Pair<>(previousList, entry != null && entry.isGuideType());
        }
        return null;
    }

    // entry below the top of the stack, counting offset levels down
    private NavEntry entryFromTop(int offset) {
        if (navigationStack.size() > offset + 1)
            return navigationStack.get(navigationStack.size() - offset - 2);
        return null;
    }

    /**
     * Swaps the container's fragment in a back-stack transaction, so a back press restores the old
     * one. Only one fragment moves, so resultCount is 1 and one transition end unlocks.
     */
    private boolean replaceWithAnimation(Pair<String, BaseFragment> fragment, int in, int out, int pop_in, int pop_out) {
        if (fragment == null || navigationStack == null) return false;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(in, out, pop_in, pop_out)
                .replace(R.id.main_container, fragment.second, fragment.first)
                .addToBackStack(null)
                .commit();
        if (currentEntry != null) {
            currentEntry.resultCount = 1;
            setLocked(true, currentEntry.resultCount);
        }
        return true;
    }

    /**
     * Drops one reference and the translations pushed by the matching getGuide call. When
     * release() returns false, the GuideMap itself is released and removed. Releasing an id that
     * was never retained only logs.
     */
    private void releaseGuideMap(int guideId) {
        RefCounted<GuideMap> ref = guideMap.get(guideId);
        if (ref != null) {
            TextManager.getInstance().popTranslations();
            if (!ref.release()) {
                ref.getValue().release();
                guideMap.remove(guideId);
            }
        } else
            Log.e("JGMainActivity", String.format(Locale.ENGLISH, "try to release a unretained guideMap %d", guideId));
    }

    /**
     * Lays the current entry's fragment over the screens beneath it. When the uncovered entry is a
     * card or panorama, the covered fragments are removed; otherwise they are hidden under a no-op
     * slide. Returns false when the stack has only one entry.
     */
    private boolean navigateBack() {
        Pair<List<Fragment>, Boolean> list = collectStack();
        if (list != null) {
            if (list.second)
                return swapFragments(currentFragmentPair(), R.animator.fragment_slide_in_up,
                        R.animator.fragment_slide_out_up, R.animator.fragment_slide_in_down,
                        R.animator.fragment_slide_out_down, list.first, false);
            else
                return swapFragments(currentFragmentPair(), R.animator.fragment_slide_in_up,
                        R.animator.fragment_slide_none, R.animator.fragment_instant_slide_none,
                        R.animator.fragment_slide_out_down, list.first, true);

        }
        return false;
    }

    /**
     * Adds the new fragment and, in the same back-stack transaction, hides (removeFragment true)
     * or removes each covered fragment, so one back press reverses all of them. resultCount counts
     * the fragments touched. Adding one and hiding two gives 3, so setLocked keeps the lock
     * through two transition ends and opens it on the third.
     */
    private boolean swapFragments(Pair<String, BaseFragment> fragment, int in, int out, int pop_in, int pop_out,
                                  List<Fragment> previousList, boolean removeFragment) {
        if (fragment == null || navigationStack == null) return false;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        int resultCount = 1;
        transaction.setCustomAnimations(in, out, pop_in, pop_out)
                .add(R.id.main_container, fragment.second, fragment.first);
        if (previousList != null && previousList.size() > 0) {
            for (Fragment item : previousList) {
                if (removeFragment)
                    transaction.hide(item);
                else
                    transaction.remove(item);
                resultCount++;
            }
        }
        transaction.addToBackStack(null).commit();
        if (currentEntry != null) {
            currentEntry.resultCount = resultCount;
            setLocked(true, currentEntry.resultCount);
        }
        return true;
    }

    /**
     * Opens the dialer with the number filled in; a failure to start it is only logged.
     */
    public void dialNumber(String num) {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (Exception e) {
            Log.e("ArchiSevilla", "Can't open dial for " + num);
        }
    }

    /**
     * Returns false when no activity could be started for the URL.
     */
    @Override
    public boolean openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void releaseGuide(GuideMap map) {
        releaseGuideMap(map.getGuideId());
    }

    @Override
    public void setLocationMode(int mode, boolean global) {
        if (NavEntry.locationMode2 == mode) return;
        NavEntry.locationMode2 = mode;
        if (global) {
            for (NavEntry entry : navigationStack)
                entry.locationMode = mode;
            AppSettings.getPreferences().edit().putInt("locationMode", mode).apply();
        } else {
            if (currentEntry != null)
                currentEntry.locationMode = mode;
        }
    }

    @Override
    public void setAudioEnabled(boolean enabled, boolean global) {
        if (NavEntry.audioEnabled2 == enabled) return;
        NavEntry.audioEnabled2 = enabled;
        if (global) {
            for (NavEntry entry : navigationStack)
                entry.audioEnabled = enabled;
            AppSettings.getPreferences().edit().putBoolean("audioEnabled", enabled).apply();
        } else {
            if (currentEntry != null)
                currentEntry.audioEnabled = enabled;
        }
    }

    @Override
    public void openRoute(double longitude, double latitude, String origin) {
        String url;

        String dest = String.format(Locale.ENGLISH, "%f,%f", latitude, longitude);
        if (origin != null)
            url = String.format("http://maps.google.com/maps?daddr=%s", dest);
        else {
            url = String.format("http://maps.google.com/maps?daddr=%s", dest);
        }
        openUrl(url);
    }

    @Override
    public void openDirections(double longitude, double latitude, double destLng, double destLat, String origin) {
        String url;

        String dest = String.format(Locale.ENGLISH, "%f,%f", latitude, longitude);
        String route = String.format(Locale.ENGLISH, "%f,%f", destLat, destLng);

            if (origin != null)
                url = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", dest, route);
            else {
                url = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", dest, route);
            }
        openUrl(url);
    }

    @Override
    public boolean openLocationSettings(int mode) {
        if (mode == 1) {
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return true;
            } catch (Exception ex) {
                Log.e("Main Activity", "start Action " + ex.getMessage());
            }
        }
        return false;

    }

    @Override
    public BaseFragment getFragmentByTag(String tag) {
        return (BaseFragment)getFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void openCard(String path, int type, int guideId, int ref1, int ref2, String server ,String title, String packageName, String extraName) {
        if (isLocked()) return;
        if (type != -1 && type != 255) {
            saveFragmentState();
            pushEntry(NavEntry.ofCard(server, ref2, ref1, orLastServer(""), guideId, orLastProgram(title), path, type, packageName, extraName));
            navigateBack();
        }
    }

    @Override
    public NavEntry findEntry(String tag) {
        for (int i = navigationStack.size() - 1; i >= 0; i--) {
            if (tag.equals(navigationStack.get(i).getFragmentName())) {
                return navigationStack.get(i);
            }
        }
        return null;
    }

    /**
     * Returns def when it is non-null. A null def falls back to the current entry's title, or to
     * an empty string when there is no entry.
     */
    private String orLastServer(String def) {
        if (currentEntry == null)
            return def != null? def : "";
        return def != null? def : currentEntry.title;
    }

    /**
     * A null def falls back to the current entry's label; with no current entry, def is returned
     * even when it is null.
     */
    private String orLastProgram(String def) {
        if (currentEntry == null)
            return def;
        return def != null? def : currentEntry.label;
    }


    /**
     * Uses the _2 tag for entries that currentFragmentPair marked secondary; a null entry gives
     * null.
     */
    private BaseFragment findFragment(NavEntry entry) {
        return entry != null? (BaseFragment)getFragmentManager().findFragmentByTag(entry.secondary? entry.getFragmentName() + "_2" : entry.getFragmentName()) : null;
    }

    @Override
    public void openGallery(ResourceSize[] images, JgDatabase catalog, int index) {
        if (images == null || images.length == 0) return;
        if (orientationListener != null) orientationListener.disable();
        Parcelable[] parcelables = new Parcelable[images.length];
        System.arraycopy(images, 0, parcelables, 0, images.length);
        startActivity(new Intent(this, SKGalleryActivity.class)
                .putExtra("org.example.app.GalleryActivity.images", parcelables)
                .putExtra("org.example.app.GalleryActivity.source", new JgDatabase.DatabaseParcel(catalog))
                .putExtra("org.example.app.GalleryActivity.default", index));
    }


    @Override
    public void openGuide(RouteItem item, int packageNumber, int programNumber, String server, String packageName) {
        if (isLocked()) return;
        if (item.hasCustomCard()) {
            int guideId = item.getItem();
            openAction(new DeepLink(item.getShareUrl()), new RouteSource() {
                @Override
                public int getProgramId() {
                    return programNumber;
                }

                @Override
                public int getPackageId() {
                    return packageNumber;
                }

                @Override
                public int getGuideId() {
                    return guideId;
                }

                @Override
                public String getServer() {
                    return server;
                }
            }, false);
        } else {
            switch (item.getOpenType()) {
                case 0:
                    saveFragmentState();
                    pushEntry(NavEntry.ofGuide(server, programNumber, packageNumber, orLastServer(""), item.getItem(), orLastProgram(packageName)));
                    replaceWithAnimation(currentFragmentPair(), R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_right, R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);
                    break;
                case 1:
                    openCard(item.getCard(), item.getCardType(), item.getItem(), packageNumber, programNumber, server, packageName, null, null);
                    break;
            }
        }
    }

    /**
     * True while fragment transitions run; navigation calls return early meanwhile.
     */
    private boolean locked;
    /**
     * Unlock calls still to swallow before locked clears.
     */
    private int skipCount;

    @Override
    public boolean pushFragment(BaseFragment fragment, String tag, int in, int out) {
        if (isLocked() || fragment == null) return false;
        saveFragmentState();
        pushEntry(NavEntry.ofFragment(tag));
        return swapFragments(new Pair<String, BaseFragment>(tag, fragment), in, 0, 0, out, null, false);
    }

    private boolean isLocked() {
        return locked;
    }

    /**
     * Locking with resultCount n swallows the next n-1 unlocks. When the lock clears and the
     * pending screen is off the top, a waiting pendingAction is replayed if pendingFlag is set and
     * is then cleared. locked is already false by then, so openAction accepts the replay.
     * Otherwise showPending keeps going back.
     */
    private void setLocked(boolean locked, int resultCount) {
        // unlocks are counted down until every pending transition has finished
        if (!locked && skipCount > 0) {
            skipCount -= resultCount;
            return;
        }
        if (this.locked == locked) return;
        this.locked = locked;
        // Blocks the dialog queue while transitions run.
        SessionManager.getInstance().getSettings().setBlocked(locked);
        if (this.locked && currentEntry != null) {
            skipCount = resultCount - 1;
        } else
        if (!this.locked && pendingAction != null && (!"GuidePendingFragment".equals(currentEntry.getTagName()) || navigationStack.size() == 0)) {
            if (pendingFlag) {
                openAction(pendingAction, null, forcePending);
                pendingFlag = false;
            }
            pendingAction = null;
        } else
        if (!this.locked && showPending)
            goBack();
    }

    @Override
    public void goBack() {
        if (isLocked()) return;
        if (openedPending && pendingFlag) {
            openAction(pendingAction, null, forcePending);
            pendingFlag = false;
            pendingAction = null;
        } else {
            if (currentEntry.type == 8)
                panoCount--;
            // When the stack empties, currentEntry keeps the removed entry. super.onBackPressed
            // then finds no back-stack transaction for the first screen and finishes the activity.
            if (navigationStack.size() > 0)
                navigationStack.remove(navigationStack.size() - 1);
            if (navigationStack.size() > 0) {
                NavEntry next = currentEntry;

                setLocked(true, next.resultCount);
                if (next.hasFragment())
                    releaseGuideMap(next.guideId);
                currentEntry = navigationStack.get(navigationStack.size() - 1);
                NavEntry.audioEnabled2 = currentEntry.audioEnabled;
                NavEntry.locationMode2 = currentEntry.locationMode;
                passResult(next, currentEntry);
            }
            setOrientationEnabled(currentEntry.getType() == 1 && navigationStack.size() == 1);
            SessionManager.getInstance().notifyLevel(6);
            // Back at the first entry of a pending start, showPending makes the next unlock call
            // goBack again, so the activity finishes rather than staying on the pending screen.
            if (openedPending && navigationStack.size() == 1)
                showPending = true;
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public boolean hasNavigationHistory() {
        // True only with more than one panorama on the stack.
        return panoCount > 1;
    }

    public void onPressBack(View sender) {
        goBack();
    }

    /**
     * Reports the help page to the session, then opens help at helpIndex; orientation tracking
     * pauses until onResume.
     */
    public void onPressHelp(View sender) {
        if (orientationListener != null) orientationListener.disable();
        SessionManager.getInstance().notifyMessage(5, String.valueOf(helpIndex));
        startActivity(new Intent(this, SKHelpActivity.class).putExtra("org.example.app.HelpActivity.default", helpIndex));
    }
    /**
     * Request code 1 is read back in onActivityResult.
     */
    public void onPressQR(View sender) {
        if (orientationListener != null) orientationListener.disable();
        Intent intent = new Intent(this, QRActivityView.class);
        startActivityForResult(intent, 1);
    }
    @Override
    public void setHelpIndex(int index) {
        helpIndex = index;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies portrait after any configuration change.
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Runnable run = AppSettings.menuAction;
        if (run != null)
            run.run();
        return false;
    }

    @Override
    public void onTransitionEnd(boolean finished) {
        setLocked(false, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionManager.getInstance().stopRunning();
        if (orientationListener != null && orientationRequired)
            orientationListener.disable();
        DialogQueue settings = SessionManager.getInstance().getSettings();
        settings.setReady(false);
        settings.setProvider(null);
        settings.setActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionManager.getInstance().startRunning();
        if (orientationListener != null)
            if (orientationEnabled) orientationListener.enable();
        DialogQueue settings = SessionManager.getInstance().getSettings();
        settings.setActivity(this);
        settings.setProvider(guideListener);
        settings.setReady(true);
        // onSaveInstanceState released every guide map, so rebuilding the stack through pushEntry
        // takes them again. restoreStack assigns a new list before walking the old one.
        if (stateSaved) {
            restoreStack(navigationStack);
            stateSaved = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String value = data.getStringExtra("qr_value");
                    if (value != null) {
                        openAction(new DeepLink(value), null, false);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("navigationStack", navigationStack);
        outState.putInt("help", helpIndex);
        outState.putInt("openPano", panoCount);
        outState.putBoolean("orientationRequired", orientationRequired);
        outState.putParcelable("pendingAction", pendingAction);
        outState.putBoolean("openedPending", openedPending);
        outState.putBoolean("forcePending", forcePending);
        SessionManager.getInstance().restoreState(outState);
        releaseGuides();
        stateSaved = true;
    }

    /**
     * One release per hasFragment entry, matching the retain that pushEntry made.
     */
    private void releaseGuides() {
        for (NavEntry entry : navigationStack) {
            if (entry.hasFragment())
                releaseGuideMap(entry.guideId);
        }
    }
    /**
     * Resets panoCount and re-pushes each entry, which recounts panoramas and retains guide maps;
     * a null list leaves an empty stack.
     */
    private void restoreStack(ArrayList<NavEntry> parcelableArrayList) {
        navigationStack = new ArrayList<>();
        panoCount = 0;
        if (parcelableArrayList != null) {
            for (NavEntry entry : parcelableArrayList)
                pushEntry(entry);
        }
    }

    @Override
    public GuideMap getGuide(int guideId, ServerManager server) {
        RefCounted<GuideMap> ref = guideMap.get(guideId);
        if (ref == null) {
            ref = new RefCounted<>(new GuideMap(guideId, server.getDatabase()));
            guideMap.put(guideId, ref);
        } else
            ref.retain();
        TextManager.getInstance().pushTranslations(ref.getValue().getLocalizedStrings());
        return ref.getValue();
    }

    @Override
    public void onTrimMemory(int level) {
        final MemoryManager memMgr = MemoryManager.getInstance();
        memMgr.recycleAll();
        super.onTrimMemory(level);
    }
}
