/*
 * Parses a link URL into a typed request and checks, against locally cached content and server
 * sessions, whether that request can be opened. The URI scheme picks a type code through
 * actionCode. checkMatch then runs matchesRoute once and keeps the result until invalidate is
 * called or a reset is asked for. The match methods form a chain: guide matching first matches the
 * package, package matching first matches the program, and program matching first resolves the
 * server. Each level writes what it found into the params map, so callers read params after a
 * match.
 */
package app.route;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.bitmap.ParamMap;
import app.bitmap.TextManager;
import app.guide.Poi;
import app.guide.RouteItem;
import app.guide2.PoiCard;
import app.guide2.PoiImage;
import app.server.ServerManager;
import app.server.SessionManager;
import data.content.ItemContentLoader;
import data.content.Program;

public class DeepLink implements Parcelable {
    private static final String[] typeNames = {"program", "package", "guide", "card", "image", "poi", "code", "info", "video", "document", "map", "route", "category", "list"};
    
    private static final String sep = TextUtils.htmlEncode("/");
    private static final String[] pathKeywords = {"programa", "area", "guia", "ficha", "imagen", "poi", "show", "info", "video", "doc", "map", "route", "categoria", "lista"};
    
    private static final String[] showActions = {"showprogram", "showpackage", "showguide", "showcard", "showimage", "showpoi", "show", "showinfo", "showvideo", "showdoc", "showmap", "showroute", "showcategory", "showlist"};
    
    private String url;
    private Uri uri;
    /**
     * Type code from actionCode: -1 when there is no URI, 0 for an unrecognised scheme, 1 for web,
     * 2 for phone, and 3 and up for content links.
     */
    private int type;
    /**
     * Output of the last evaluation, filled by the match methods. It stays null for types 0, 1 and
     * 2, because matchesRoute returns before creating it.
     */
    private ParamMap params;
    /**
     * True when matched and flagged hold a current answer. flagged marks a guide that is known but
     * not ready yet.
     */
    private boolean resolved;
    private boolean matched;
    private boolean flagged;
    /**
     * Session chosen by resolveServer. The POI, card and image checks need it for database access.
     */
    private ServerManager server;
    
    public static final Creator<DeepLink> CREATOR = new Creator<DeepLink>() {
        @Override
        public DeepLink createFromParcel(Parcel source) {
            return new DeepLink(source);
        }

        @Override
        public DeepLink[] newArray(int size) {
            return new DeepLink[size];
        }
    };
    
    
    /**
     * Reads the fields in the order writeToParcel writes them. Because of the && short-circuit,
     * the matched and flagged bytes are read only when resolved was true, which is the only case
     * in which the writer wrote them. setUrl rebuilds uri but reset is not called, so type and
     * resolved come from the parcel and server stays null.
     */
    private DeepLink(Parcel in) {
        type = in.readInt();
        resolved = in.readByte() != 0;
        matched = (resolved && in.readByte() != 0);
        flagged = (resolved && in.readByte() != 0);
        setUrl((String)in.readValue(String.class.getClassLoader()));
        // len is the string count written by writeToParcel. readStringArray fills an array of that
        // length, so the array is allocated first. With zero, params stays null.
        int len = in.readInt();
        if (len > 0) {
            String[] values = new String[len];
            in.readStringArray(values);
            params = ParamMap.fromArray(values);
        }
    }


    public DeepLink(String _url) {
        // reset must run after setUrl, because it derives type from the parsed uri.
        setUrl(_url);
        reset();
    }
    
    /**
     * Computes the result without caching; callers go through checkMatch. Each content type
     * receives the URI's query parameters and hostname, which is host plus path, as its id
     * sources. Any type without a case here, such as 10 to 15, yields false.
     */
    private boolean matchesRoute(RouteSource route) {
        boolean ok;
        String hostname;

        if (type == -1)
            return false;
        
        // Web links, phone links and unknown schemes need no content lookup
        if (type == 1 || type == 2 || type == 0) {
            return true;
        }
        
        // Starts a fresh result map so that values from an earlier evaluation do not carry over.
        params = new ParamMap();


        hostname = getHostAndPath();
        switch (type) {
            case 3:
                ok = (matchProgram(ParamMap.fromUri(uri), hostname, route) != 0);
                break;
                
            case 4:
                ok = (matchPackage(ParamMap.fromUri(uri), hostname, route) != 0);
                break;
                
            case 5:
                ok = (matchGuide(ParamMap.fromUri(uri), hostname, route) != 0);
                break;
            
            case 6:
                ok = matchCard(ParamMap.fromUri(uri), hostname, route);
                break;
                
            case 7:
                ok = matchImages(ParamMap.fromUri(uri), hostname, route);
                break;
                
            case 8:
                ok = matchPoi(ParamMap.fromUri(uri), hostname, route);
                break;
                
            case 9:
                ok = resolveServer(ParamMap.fromUri(uri), route);
                break;
                
            case 16:
                ok = matchFilter(ParamMap.fromUri(uri), hostname, route);
                break;
                
            default:
                ok = false;
                break;
        }
        
        return ok;
    }
    
    private int matchProgram(ParamMap params, String hostname, RouteSource route) {
        int programId;
        String param;

        if (!resolveServer(params, route))
            return 0;

        param = (TextManager.isEmpty(hostname) ? params.getString("program", null) : hostname );
        if (route == null && TextManager.isEmpty(param))
            return 0;
        
        // A non-numeric param does not match.
        try {
            programId = ((route != null && TextManager.isEmpty(param)) ? route.getProgramId() : Integer.parseInt(param) );
        } catch (NumberFormatException e) {
            return 0;
        }
        if (Program.isCached(programId)) {
            this.params.put("program", String.valueOf(programId));
            return programId;
        }
        
        return 0;
    }
    
    private int matchPackage(ParamMap params, String hostname, RouteSource route) {
        int packageId;
        String param;

        // Called with a null hostname, so the server and program come only from query parameters
        // or the route. Its result is ignored here; the call just fills params.
        matchProgram(params, null, route);

        param = (TextManager.isEmpty(hostname) ? params.getString("package", null) : hostname );
        if (route == null && TextManager.isEmpty(param))
            return 0;

        try {
            packageId = ((route != null && TextManager.isEmpty(param)) ? route.getPackageId() : Integer.parseInt(param) );
        } catch (NumberFormatException e) {
            return 0;
        }
        // The package id is taken the same way as the program id and must be cached by
        // ItemContentLoader to match.
        if (ItemContentLoader.isCached(packageId)) {
            this.params.put("package", String.valueOf(packageId));
            return packageId;
        }

        return 0;
    }
    
    private int matchGuide(ParamMap params, String hostname, RouteSource route) {
        int guideId;
        String param;

        // Builds on matchPackage in the same way, so server, program and package get recorded as
        // well.
        matchPackage(params, null, route);

        param = (TextManager.isEmpty(hostname) ? params.getString("guide", null) : hostname );
        if (route == null && TextManager.isEmpty(param))
            return 0;

        try {
            guideId = ((route != null && TextManager.isEmpty(param)) ? route.getGuideId() : Integer.parseInt(param) );
        } catch (NumberFormatException e) {
            return 0;
        }
        // 0: unknown guide, 1: known but not available yet, 2: ready
        int state = RouteItem.getStateFor(guideId);
        if (state != 0)
            this.params.put("guide", String.valueOf(guideId));

        // Only state 2 counts as a match. The returned guide id is what the POI, card, image and
        // filter checks rely on.
        if (state == 2)
            return guideId;

        // Reached only for states 0 and 1, so flagged is cleared for an unknown guide and set for
        // one that is known but not ready.
        flagged = (state == 1);
        return 0;
    }
    
    /**
     * Needs a ready guide and a server for its database. The POI code, from the host or the poi
     * parameter, must exist in that guide.
     */
    private boolean matchPoi(ParamMap params, String hostname, RouteSource route) {
        String poiCode;
        int guideId;

        guideId = matchGuide(params, null, route);
        if (guideId == 0 || server == null)
            return false;

        poiCode = (TextManager.isEmpty(hostname) ? params.getString("poi", null) : hostname );
        if (TextManager.isEmpty(poiCode))
            return false;

        if (!TextManager.isEmpty(poiCode)) {
            this.params.put("poi", poiCode);
        }

        return Poi.existsInDb(poiCode, guideId, server.getDatabase());
    }
    
    /**
     * A type parameter fixes the card type, and then only the POI's existence is checked. Without
     * it, the type is looked up in the database. A type of -1 means no match. On success, params
     * holds both type and card.
     */
    private boolean matchCard(ParamMap params, String hostname, RouteSource route) {
        int guideId;
        String poiCode;
        int cardType;

        guideId = matchGuide(params, null, route);
        if (guideId == 0 || server == null)
            return false;

        poiCode = (TextManager.isEmpty(hostname) ? params.getString("card", null) : hostname );
        if (TextManager.isEmpty(poiCode))
            return false;

        cardType = params.getInt("type", -1);
        if (!TextManager.isEmpty(poiCode)) {
            if (cardType == -1)
                cardType = PoiCard.typeOf(poiCode, guideId, server.getDatabase());
            else if (!PoiCard.hasPoi(poiCode, guideId, server.getDatabase()))
                return false;

            this.params.put("type", String.valueOf(cardType));
            this.params.put("card", poiCode);
        }

        return (cardType != -1);
    }
    
    /**
     * The host or image parameter may list several codes separated by commas. They are lowercased,
     * and only those with an image in the guide are kept, in order, under the images key. For
     * A1,b2 where only b2 has an image, images becomes b2 and the link matches. If none has an
     * image, images is empty and the link does not match.
     */
    private boolean matchImages(ParamMap params, String hostname, RouteSource route) {
        int guideId;
        StringBuilder vals;
        String poiCode;
        String[] pImages;

        guideId = matchGuide(params, null, route);
        if (guideId == 0 || server == null)
            return false;

        poiCode = (TextManager.isEmpty(hostname) ? params.getString("image", null) : hostname );
        if (TextManager.isEmpty(poiCode))
            return false;

        pImages = poiCode.toLowerCase().split(",");
        vals = new StringBuilder();
        for (String p: pImages) {
            if (PoiImage.hasImage(p, guideId, server.getDatabase())) {
                if (vals.length() > 0)
                    vals.append(",");
                vals.append(p);
            }
        }
        this.params.put("images", vals.toString());

        return (vals.length() > 0);
    }
    
    /**
     * Used for showlist links. Only a ready guide is required. The filter, from the host or the
     * filter parameter, is optional and stored when present, and no server check follows.
     */
    private boolean matchFilter(ParamMap params, String hostname, RouteSource route) {
        int guideId;
        String poiCode;

        guideId = matchGuide(params, null, route);
        if (guideId == 0)
            return false;

        poiCode = (TextManager.isEmpty(hostname) ? params.getString("filter", null) : hostname );
        if (!TextManager.isEmpty(poiCode))
            this.params.put("filter", poiCode);

        return true;
    }
    
    /**
     * Picks the session named by the server parameter, else the one named by the route, else the
     * active session. It records the session id even when that session is inactive, but only an
     * active session counts as a match. Type 9 (show) links are checked by this alone.
     */
    private boolean resolveServer(ParamMap params, RouteSource route) {
        String serverId = params.getString("server", null);
        
        if (route != null && TextManager.isEmpty(serverId)) {
            serverId = route.getServer();
        }
        
        server = (TextManager.isEmpty(serverId) ? SessionManager.getInstance().getActiveSession() : SessionManager.getInstance().findSession(serverId) );
        
        if (server != null)
            this.params.put("server", server.getServerId());

        return (server != null && server.isActive());
    }
    
    /**
     * Only the $[lang] token is substituted, using the current language in lower case. For
     * .../$[lang]/info and language ES, the result is .../es/info.
     */
    private String resolveLang(String url) {
        String lang;
        
        if (url == null)
            return null;
        
        if (url.contains("$[")) {
            lang = TextManager.getInstance().getLanguage().toLowerCase();
            url = url.replace("$[lang]", lang);
        }

        return url;
    }
    
    /**
     * Maps a URI scheme to a type code, ignoring case. showficha is an alias of showcard, and both
     * http and https give 1. Null or unknown schemes give 0, which matchesRoute treats as a match
     * that needs no lookup.
     */
    private int actionCode(String action) {
        String act;
        
        if (action == null)
            return 0;
        
        act = action.toLowerCase();
        switch (act) {
            case "http":
            case "https":
                return 1;
            case "showphone":
                return 2;
            case "showprogram":
                return 3;
            case "showguide":
                return 5;
            case "showpackage":
                return 4;
            case "showcard":
            case "showficha":
                return 6;
            case "showimage":
                return 7;
            case "showpoi":
                return 8;
            case "show":
                return 9;
            case "showinfo":
                return 10;
            case "showvideo":
                return 11;
            case "showdoc":
                return 12;
            case "showmap":
                return 13;
            case "showroute":
                return 14;
            case "showcategory":
                return 15;
            case "showlist":
                return 16;
        }
        
        return 0;
    }

    
    /**
     * True only for ACTION_VIEW intents that carry a data URI.
     */
    public static boolean isViewIntent(Intent i) {
        String action = i.getAction();
        if (action != null && action.equals(Intent.ACTION_VIEW) && i.getData() != null) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Clears the match state and derives type from the scheme. A null URL gives no uri and so type
     * -1, which never matches.
     */
    private void reset() {
        resolved  = false;
        params    = null;
        server    = null;
        
        type = (uri != null ? actionCode(uri.getScheme()) : -1);
    }
    
    
    /**
     * Substitutes the language token before parsing, so url and uri both hold the expanded form.
     */
    private void setUrl(String _url) {
        url = resolveLang(_url);
        uri = (url != null ? Uri.parse(url) : null);
    }
    
    
    /*
     * Parcelable methods
     */
    @Override
    public int describeContents() {
        return 0;
    }
    

    public ParamMap getParams() {
        return params;
    }

    public String getHostAndPath() {
        String path = uri.getPath();
        if (path != null)
            return uri.getHost() + path;
        else
            return uri.getHost();
    }


    public int getType() {
        return type;
    }


    public Uri getUri() {
        return uri;
    }

    public String getUrl() {
        return url;
    }


    /**
     * Meaningful only after an evaluation has run.
     */
    public boolean isFlagged() {
        return flagged;
    }


    /**
     * Returns the cached result when there is one, so a different route passed later is ignored
     * until invalidate is called.
     */
    public boolean matches(RouteSource route) {
        return checkMatch(route, false);
    }


    /**
     * Passing reset as true forces a fresh evaluation with the given route. Otherwise the first
     * call evaluates and later calls reuse matched.
     */
    public boolean checkMatch(RouteSource route, boolean reset) {

        if (reset || !resolved) {
            matched  = matchesRoute(route);
            resolved = true;
        }

        return matched;
    }


    /**
     * Only marks the cache stale; params and server keep their values until the next evaluation.
     */
    public void invalidate() {
        resolved = false;
    }
    
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int len;
        dest.writeInt(type);
        dest.writeByte((byte)(resolved ? 1 : 0));
        if (resolved) {
            dest.writeByte((byte) (matched ? 1 : 0));
            dest.writeByte((byte) (flagged ? 1 : 0));
        }
        dest.writeValue(url);
        // The count written is twice the map size, and the reader sizes its array from it, so
        // toStringArray must return that many strings.
        len = (params != null ? params.size() * 2 : 0 );
        dest.writeInt(len);
        if (params != null)
            dest.writeStringArray(params.toStringArray());
    }

    
}
