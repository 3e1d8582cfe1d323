/*
 * Resolves text by key and formats it for display, from a single shared instance created by init.
 * Construction first loads the typefaces in assets/fonts, keyed by file name without extension. It
 * then reflects the given class's public int fields into lowercase name-to-id and id-to-name maps
 * and reads the unit and template strings through those maps, so that lookup must be ready before
 * loadUnits runs. Every string lookup lowercases its key and tries the top layer of a push/pop
 * translation stack before falling back to resources. The distance, time, coordinate and track
 * formatters fill the templates cached at setup, and fromHtml swaps HTML typeface spans for ones
 * backed by the loaded fonts.
 */
package app.bitmap;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TextManager {

    /**
     * Set once by init; before that getInstance returns null, which readStyledString and fromHtml
     * check for.
     */
    private static TextManager instance;
    /**
     * "#.#" keeps at most one fraction digit and drops trailing zeros, so 12.0 gives "12" and
     * 12.34 gives "12.3". Both formats use the default locale's symbols, so the separator may be a
     * comma.
     */
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("#.#");
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("#.##");
    /**
     * Top of translationStack, or null when the stack is empty; getStringOrDefault consults only
     * this layer before resources.
     */
    private HashMap<String, String> currentTranslations;

    /**
     * Format templates read once in loadUnits; a later pushTranslations does not change them.
     */
    private String slopeUnit;
    private String distanceUnitM;
    private String distanceUnitKm;
    private String distanceUnitNumberKm;
    private String latitudeUnitN;
    private String latitudeUnitS;
    private String longitudeUnitW;
    private String longitudeUnitE;
    private String latLonUnit;
    private String gpsUnit;
    private String timeUnitH;
    private String timeUnitMin;
    private String timeUnitHMin;
    private String currentLanguage;
    private String resourceLanguage;
    private String languageSuffix;
    /**
     * Comes from the "language" string, or "ES" when absent, uppercased in setup; the language
     * fields below start from it.
     */
    private String defaultLanguage;           // language to be used by default
    /**
     * Only ever assigned in setup, so getLanguage keeps returning the default even after the
     * select methods run.
     */
    private String uppercaseLanguage;
    private HashMap<String, Typeface> fontTypefaces;
    /**
     * Templates indexed by formatTrackInfo: 0 for distance and time, 1 for distance only, 2 for
     * time only.
     */
    private String[] guideTrackInfo = new String[3];
    /**
     * Key/value pairs for replacePlaceholders. "recorridoKm" and "recorridoMin" become
     * $[recorridoKm] and $[recorridoMin], and slots 1 and 3 hold their values. Slots not updated
     * by a call keep what an earlier call wrote.
     */
    private String[] trackDistanceLabels = {"recorridoKm", null, "recorridoMin", null};
    private String[] guideDifficulty = new String[10];

    private Resources resources;
    /**
     * Lowercased field name to id; idNames is the reverse. These maps let getString(int) route
     * through name-keyed translation layers.
     */
    private HashMap<String, Integer> stringIds;
    private SparseArray<String> idNames;
    private ArrayList<HashMap<String,String>> translationStack;

    /**
     * Fonts load first because setup does not need them; setup itself has an internal order,
     * described there.
     */
    public TextManager(Context context, Class<?> R) {
        loadFonts(context);
        setup(context, R);
    }

    @SuppressLint("ParcelCreator")
    private class FontSpan extends TypefaceSpan {

        private Typeface typeface;

        FontSpan(String family) {
            super(family);
            typeface = fontTypefaces != null ? fontTypefaces.get(family) : null;
        }

        private boolean hasTypeface() {
            return typeface != null;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            if (typeface != null)
                applyTypeface(paint);
            else
                super.updateDrawState(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            if (typeface != null)
                applyTypeface(paint);
            else
                super.updateMeasureState(paint);
        }

        /**
         * Fake bold is always set, true or false, from the style's BOLD bit. The skew is only
         * applied for ITALIC and is never reset here.
         */
        private void applyTypeface(Paint paint) {
            int style = typeface.getStyle();

            paint.setFakeBoldText((style & Typeface.BOLD) != 0);

            if ((style & Typeface.ITALIC) != 0)
                paint.setTextSkewX(-0.25f);
            paint.setSubpixelText(true);
            paint.setTypeface(typeface);
        }
    }

    /** Joins the lines of a text into one line, trimming each line and separating them with spaces. */
    public static String joinLines(String text) {
        if (text == null) return null;

        String substrings[] = text.split("\n");
        // Single-line text is returned unchanged and untrimmed. Since split drops trailing empty
        // pieces, "a\n" also comes back as-is. Inner blank lines leave double spaces: "a\n\nb"
        // gives "a  b".
        if (substrings.length > 1) {
            StringBuilder newString = new StringBuilder(text.length());
            for (String aparte : substrings) {
                if (newString.length() > 0)
                    newString.append(" ");
                newString.append(aparte.trim());
            }
            text = newString.toString();
        }
        return text;
    }

    /**
     * With a manager, the attribute's resource id goes through getString(int), so translation
     * layers apply and an id of 0 yields null. Without one, the typed array's own string is
     * returned. getIndex maps the position to the attribute index first.
     */
    public static String readStyledString(TypedArray ta, int index) {
        TextManager tm = TextManager.getInstance();
        int resIndex = ta.getIndex(index);
        if (tm != null) {
            int id = ta.getResourceId(resIndex, 0);
            return tm.getString(id);
        }
        return ta.getString(resIndex);
    }

    /**
     * Every line, the last included, gets a trailing "\n", so non-empty input always ends with a
     * newline and "\r\n" endings become "\n". A read error returns null; a close error is only
     * logged.
     */
    public static String readStream(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }
        } catch (Exception err) {
            Log.e("JGTextManager", "Error reading from string, " + err.getMessage());
            return null;
        }
        try {
            bufferedReader.close();
        } catch (IOException err) {
            Log.e("JGTextManager", "Error closing reader, " + err.getMessage());
        }
        return result.toString();
    }

    /**
     * The key must already be lowercase. This lookup skips translation layers. Resources.getString
     * throws NotFoundException when the id is not a string resource, and the id map holds every
     * int field of the class.
     */
    private String lookupString(String lowerCaseKey) {
        Integer id = stringIds.get(lowerCaseKey);
        return id != null ? resources.getString(id) : null;
    }

    private String lookupStringOrDefault(String lowerCaseKey, String defaultValue) {
        Integer id = stringIds.get(lowerCaseKey);
        return id != null ? resources.getString(id) : defaultValue;
    }

    /**
     * For example, 45 fills timeUnitMin with 45, 120 fills timeUnitH with 2, and 135 fills
     * timeUnitHMin with 2 and 15.
     */
    private String formatTime(int minutes) {
        if (minutes < 60) {
            return String.format(timeUnitMin, minutes);
        } else {
            int remainingMinutes = minutes % 60;
            if (remainingMinutes == 0) {
                return String.format(timeUnitH, minutes / 60);
            }
            return String.format(timeUnitHMin, minutes / 60, remainingMinutes);
        }
    }

    /**
     * Only the first call builds the instance; later calls are ignored, even with a different
     * context or class.
     */
    public static void init(Context context, Class<?> R) {
        if (instance == null) {
            instance = new TextManager(context, R);
        }
    }

    public static Boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private void loadFonts(Context context) {

        AssetManager assetManager = context.getAssets();
        try {
            // An empty folder yields an empty map rather than null, so applyFontSpans still runs
            // but finds no matches.
            String[] fontNames = assetManager.list("fonts");
            if (fontNames != null) {
                fontTypefaces = new HashMap<>(fontNames.length, 1);
                for (String fontName : fontNames) {
                    Typeface font = Typeface.createFromAsset(assetManager, String.format("fonts/%s", fontName));
                    if (font != null) {
                        // "Roboto-Bold.ttf" is stored as "Roboto-Bold". A name whose only dot is
                        // at position 0 keeps its full name, since dotPosition must be above 0.
                        int dotPosition = fontName.lastIndexOf('.');
                        if (dotPosition > 0)
                            fontTypefaces.put(fontName.substring(0, dotPosition), font);
                        else
                            fontTypefaces.put(fontName, font);
                    }
                }
            } else
                fontTypefaces = null;
        } catch (IOException err) {
            Log.e("JGTextView", "Fonts folder doesn't exits");
            fontTypefaces = null;
        }
    }

    private void loadIntFields(Class<?> R) {
        Field[] allFields = R.getFields();
        stringIds = new HashMap<>(allFields.length);
        idNames = new SparseArray<>(allFields.length);
        // getFields also returns inherited public fields, and only int-typed ones are kept. A
        // later field whose name differs only in case replaces the earlier name entry, and a
        // repeated id replaces the earlier id entry.
        for (Field field : allFields) {
            if (field.getType() == Integer.TYPE) {
                try {
                    String lowerName = field.getName().toLowerCase();
                    // The argument is ignored when reading a static field.
                    int id = field.getInt(field);
                    stringIds.put(lowerName, id);
                    idNames.put(id, lowerName);
                } catch (IllegalAccessException err) {
                    Log.d("JGTextManager", "field invalid value or null " + field.getName());
                }
            }
        }
    }

    /**
     * Every value goes through getString while currentTranslations is still null, so these come
     * from resources alone. A missing key leaves null. The loops read guide_track_info_0..2 and
     * guide_difficulty_0..9.
     */
    private void loadUnits() {
        slopeUnit = getString("global_slope_unit");
        distanceUnitM = getString("global_distance_unit_m");
        distanceUnitKm = getString("global_distance_unit_km");
        distanceUnitNumberKm = getString("global_distance_unit_number_km");
        latitudeUnitN = getString("global_latitude_unit_n");
        latitudeUnitS = getString("global_latitude_unit_s");
        longitudeUnitW = getString("global_longitude_unit_w");
        longitudeUnitE = getString("global_longitude_unit_e");
        latLonUnit = getString("global_lat_lon_unit");
        gpsUnit = getString("global_gps_unit");
        timeUnitH = getString("global_time_unit_h");
        timeUnitMin = getString("global_time_unit_min");
        timeUnitHMin = getString("global_time_unit_h_min");
        for(int i= 0; i < guideTrackInfo.length; i++) {
            guideTrackInfo[i] = getString("guide_track_info_"+i);
        }

        for(int i= 0; i < guideDifficulty.length; i++) {
            guideDifficulty[i] = getString("guide_difficulty_" + i);
        }
    }

    public static ParamMap toMap(String[] array) {
        // A flat array {k0, v0, k1, v1} becomes k0→v0, k1→v1. A null or odd-length array gives
        // null, and an empty array gives an empty map.
        if (array == null || array.length % 2 != 0) return null;
        ParamMap map = new ParamMap(array.length / 2);

        for (int i=0; i < array.length; i += 2) {
            map.put(array[i], array[i+1]);
        }
        return map;
    }

    private void setup(Context context, Class<?> R) {
        resources = context.getResources();
        // The maps must exist before loadUnits and the "language" lookup, because both resolve
        // keys through them. translationStack is created last, while currentTranslations is still
        // null.
        loadIntFields(R);
        loadUnits();
        currentLanguage = defaultLanguage = getStringOrDefault("language", "es").toUpperCase();
        uppercaseLanguage = resourceLanguage = languageSuffix = defaultLanguage;
        translationStack = new ArrayList<>();
    }

    /**
     * Arguments are flat key/value pairs, and a trailing odd element is ignored. A key not
     * starting with "$" is wrapped, so "name" matches $[name] and "Hi $[name]" with ("name",
     * "Ana") gives "Hi Ana". Every occurrence is replaced, and pairs apply in list order.
     */
    public static String replacePlaceholders(String text, List<String> arguments) {
        if (text == null) return "";
        if (arguments == null) return text;

        StringBuilder newText = new StringBuilder(text);
        int argumentCount = arguments.size() / 2;
        for (int argument = 0; argument < argumentCount; argument++) {
            String key = arguments.get(argument * 2);
            if (!key.startsWith("$")) key = "$[" + key + "]";
            String value = arguments.get(argument * 2 + 1);
            int index = -1;
            while (true) {
                index = newText.indexOf(key, index);
                if(index == -1) break;
                newText.replace(index, index + key.length(), value);
            }
        }
        return newText.toString();
    }
    /**
     * Same substitution as the List overload, over an array.
     */
    public static String replacePlaceholders(String text, String[] arguments) {
        StringBuilder newText = new StringBuilder(text);
        int argumentCount = arguments.length / 2;
        for (int argument = 0; argument < argumentCount; argument++) {
            String key = arguments[argument * 2];
            if (!key.startsWith("$")) key = "$[" + key + "]";
            String value = arguments[argument * 2 + 1];
            int index = -1;
            while (true) {
                index = newText.indexOf(key, index);
                if(index == -1) break;
                newText.replace(index, index + key.length(), value);
            }
        }

        return newText.toString();
    }

    /**
     * Appends "prefix:0", line0, "prefix:1", line1, … for a multi-line string. It then adds blank
     * pairs for keys 1 to lineCount-1, whatever was added before. With "desc", "a\nb" and 3 it
     * adds desc:0→a, desc:1→b, desc:1→"", desc:2→"". replacePlaceholders applies earlier pairs
     * first, so $[desc:1] becomes "b" and $[desc:2] is blanked. A string without "\n" adds only
     * the blank pairs.
     */
    public static List<String> addLines(String keyPrefix, String string, int lineCount, List<String> lines){
        String key = keyPrefix + ":%d";
        if (keyPrefix != null && string != null && string.contains("\n")) {
            String[] stringLines = string.replace("\r", "").split("\n");
            for (int p = 0; p < stringLines.length; p++) {
                lines.add(String.format(key, p));
                lines.add(stringLines[p]);
            }
        }
        for(int p = 1; p < lineCount; p++) {
            lines.add(String.format(key, p));
            lines.add("");
        }
        return lines;
    }

    private void applyFontSpans(Spannable text) {

        if (fontTypefaces == null) return;

        // replace typeface spans with ones that use the loaded fonts
        for (TypefaceSpan span : text.getSpans(0, text.length(), TypefaceSpan.class)) {
            // The spans array was fetched before the loop, so newly set FontSpans are not
            // revisited. Spans with no loaded typeface are left as they were.
            FontSpan newSpan = new FontSpan(span.getFamily());
            if (newSpan.hasTypeface()) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                text.removeSpan(span);
                // The replacement gets flags 0, not the original span's flags.
                text.setSpan(newSpan, spanStart, spanEnd, 0);
            }
        }
    }

    public static String removeAccents(String word) {

        // Parallel tables of equal length: a character's index in the first selects its
        // replacement in the second. Lowercasing first means only lowercase entries are needed, so
        // "Canción" becomes "cancion".
        String accentedChars = "áàäéèëíìïóòöúùuñç";
        String unaccentedChars = "aaaeeeiiiooouuunc";
        StringBuilder buffer = new StringBuilder(word.toLowerCase());
        int length = buffer.length();
        for (int pos = 0; pos < length; pos++) {
            int pAc = accentedChars.indexOf(buffer.charAt(pos));
            if (pAc >= 0) {
                buffer.setCharAt(pos, unaccentedChars.charAt(pAc));
            }
        }
        return buffer.toString();
    }

    public static ArrayList<Integer> parseIntList(String list, String delimeter) {
        if (isEmpty(list)) return null;

        // The delimiter is a regular expression, as String.split requires. " 1, ,2 " with ","
        // yields [1, 2]. Input with no numbers yields null, and a non-numeric piece throws
        // NumberFormatException.
        String[] values = list.split(delimeter);
        ArrayList<Integer> result = new ArrayList<Integer>(values.length);
        for (String value : values) {
            value = value.trim();
            if (value.length() > 0) {
                result.add(Integer.parseInt(value));
            }
        }
        return result.size() > 0 ? result : null;
    }

    public static ArrayList<String> parseStringList(String list, String delimeter) {
        if (isEmpty(list)) return null;

        String[] values = list.split(delimeter);
        ArrayList<String> result = new ArrayList<String>(values.length);
        for (String value : values) {
            value = value.trim();
            if (value.length() > 0) {
                result.add(value);
            }
        }
        return result.size() > 0 ? result : null;
    }

    public static String truncate(String text, int maxLength) {
        // Text at exactly maxLength goes through substring and keeps the same content.
        return text == null || text.length() < maxLength ?
            text : text.substring(0, maxLength);
    }

    public static String escapeHtml(String str) {
        // "&" is escaped first so the ampersands added by later entities are not escaped again.
        return str.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#x27;").replace(">", "&gt;").replace("<", "&lt;");
    }


    /**
     * Uses fixed English units, e.g. 999.6 rounds to "1000 m", 5432 gives "5.43 Km", exactly 10000
     * gives "10 Km", 12345 gives "12.3 Km" and 60000 gives "60 Km". The two decimal branches use
     * default-locale formatting, unlike the integer ones.
     */
    public static String formatDistance(float meters) {
        if (meters < 1000)
            return String.format(Locale.ENGLISH, "%d m", Math.round(meters));
        else if (meters > 50000)
            return String.format(Locale.ENGLISH,"%d Km", Math.round(0.001f * meters));
        else if (meters > 10000)
            return String.format("%s Km", oneDecimalFormat.format(0.001f * meters));
        else
            return String.format("%s Km", twoDecimalFormat.format(0.001f * meters));
    }

    /**
     * Values above 100 are rounded to an integer into distanceUnitKm. Values of 100 or less keep
     * at most one decimal in distanceUnitNumberKm, so 3.27 becomes "3.3". formatTrackInfo passes
     * its distance argument here unscaled.
     */
    private String formatDistanceShort(float meters) {
        if (meters>100)
            return String.format(distanceUnitKm, Math.round(meters));
        else
            return String.format(distanceUnitNumberKm, oneDecimalFormat.format(meters));
    }


    public static Spannable fromHtml(String html) {
        if (html != null && html.length() > 0) {
            // The one-argument fromHtml is used below Android N. Fonts are swapped only once init
            // has run.
            Spannable text = (Spannable) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html));
            TextManager textManager = TextManager.getInstance();
            if (textManager != null) textManager.applyFontSpans(text);
            return text;
        } else {
            return null;
        }
    }

    public static TextManager getInstance() {
        return instance;
    }

    /**
     * With default "ES", ["en", "es"] gives "ES" and ["en", "fr"] gives "EN". A null or empty list
     * gives the default.
     */
    private String pickLanguage(List<String> supported) {
        if (supported != null && supported.size() > 0) {
            for(String language : supported) {
                if (language.equalsIgnoreCase(defaultLanguage))
                    return language.toUpperCase();
            }
            // otherwise return first supported language
            return supported.get(0).toUpperCase();
        } else {
            return defaultLanguage;
        }
    }

    /** Formats the distance and duration of a track with the template matching the values that are set. */
    public String formatTrackInfo(float distanceInMeters, int durationInMin) {
        // A distance counts as set above 0.001 and a duration above 0. With neither, the method
        // returns null.
        int guideTrackStringTemplateIndex = -1;
        if (durationInMin>0) {
            if (distanceInMeters > 0.001f) {
                guideTrackStringTemplateIndex = 0;
            } else {
                guideTrackStringTemplateIndex = 2;
            }
        } else if (distanceInMeters > 0.001f) {
            guideTrackStringTemplateIndex = 1;
        }
        // Locked because trackDistanceLabels is one shared array filled before substitution. For
        // example, 2.5 and 90 put formatDistanceShort(2.5) in slot 1 and timeUnitHMin with 1 and
        // 30 in slot 3, then fill template 0.
        synchronized (this) {
            switch (guideTrackStringTemplateIndex) {
                case 0:
                    trackDistanceLabels[1] = formatDistanceShort(distanceInMeters);
                    trackDistanceLabels[3] = formatTime(durationInMin);
                    break;
                case 1:
                    trackDistanceLabels[1] = formatDistanceShort(distanceInMeters);
                    break;
                case 2:
                    trackDistanceLabels[3] = formatTime(durationInMin);
                    break;
                default:
                    return null;
            }
            return replacePlaceholders(guideTrackInfo[guideTrackStringTemplateIndex], trackDistanceLabels);
        }
    }

    public String getString(int id) {
        // Maps the id back to its field name so name-keyed translation layers can override it. An
        // id of 0 gives null, and an unknown id gives null through the null-key path.
        return id != 0 ? getString(idNames.get(id)) : null;
    }

    public String getStringOr(int id, String defaultValue) {
        // An id of 0 returns null rather than defaultValue; an unknown id returns defaultValue.
        return id != 0 ? getStringOrDefault(idNames.get(id), defaultValue) : null;
    }

    public String getString(String key) {
        return getStringOrDefault(key, null);
    }

    public String getStringOrDefault(String key, String defaultValue) {

        if (key == null) return defaultValue;

        // translate to lower case
        key = key.toLowerCase();

        // Only the topmost layer is checked, so lower layers do not fill its gaps. Translation
        // maps need lowercase keys to match.
        if (currentTranslations != null) {
            String translation = currentTranslations.get(key);
            if (translation != null) return translation;
        }

        return lookupStringOrDefault(key, defaultValue);
    }

    /**
     * Removing a layer makes the one below it current. Popping the last layer leaves only the
     * resource strings.
     */
    public void popTranslations() {
        // On an empty stack the pop only logs and leaves the current layer as it was.
        if (translationStack.size() > 0) {
            translationStack.remove(translationStack.size() -1);
            if (translationStack.size() > 0) {
                currentTranslations = translationStack.get(translationStack.size() -1);
            } else {
                currentTranslations = null;
            }
        } else {
            Log.e("JGTextManager", "Try to pop loadedCodes on an empty loadedTranslationsCodes");
        }
    }

    public void pushTranslations(HashMap<String, String> translations) {
        // The map is stored by reference, so later changes to it are visible to lookups.
        translationStack.add(translations);
        currentTranslations = translations;
    }

    /** Select language from a list of supported languages. If the default language is found in
     *  supported then the default language is selected. Otherwise the first supported language
     *  is selected.
     */
    public String selectLanguage(List<String> supported) {
        // Stores the result in languageSuffix, which the withLanguageSuffix methods append.
        return languageSuffix = pickLanguage(supported);
    }

    /** Select language from a list of supported languages. If the default language is found in
     *  supported then the default language is selected. Otherwise the first supported language
     *  is selected.
     */
    public void selectCurrentLanguage(List<String> supported) {
        // Affects only getCurrentLanguage; none of the select methods change getLanguage.
        currentLanguage = pickLanguage(supported);
    }
    /** Select language from a list of supported languages. If the default language is found in
     *  supported then the default language is selected. Otherwise the first supported language
     *  is selected.
     */
    public void selectResourceLanguage(List<String> supported) {
        // resourceLanguage is what withResourceLanguage and withResourceLanguageRes append.
        resourceLanguage = pickLanguage(supported);
    }

    public void showInfoDialog(String message,DialogInterface.OnClickListener listener,Context context){

        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);


            // Reads message+"_message", "_title" and "_ok". A missing message becomes "", while a
            // missing title or button label stays null. Non-cancelable, so only the button
            // dismisses the dialog.
            builder.setMessage(getStringOrDefault(message + "_message", ""));
            builder.setTitle(getString(message + "_title"));
            builder.setPositiveButton(getString( message + "_ok"), listener);
            builder.setCancelable(false);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public void showInfoDialogFormatted(String message,DialogInterface.OnClickListener listener,Context context, String ... args){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // $[name] placeholders in the message and title are filled from args taken as key/value
        // pairs.
        builder.setMessage(replacePlaceholders(getStringOrDefault(message+"_message",""),args));
        builder.setTitle(replacePlaceholders(getStringOrDefault(message+"_title",""),args));
        builder.setPositiveButton(getString( message + "_ok"), listener);
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void showYesNoDialog(String message,DialogInterface.OnClickListener buttonListenerSi,DialogInterface.OnClickListener buttonListenerNo,Context context){

        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Reads message+"_message", "_title", "_yes" and "_no"; here the title defaults to ""
            // and the message can be null.
            builder.setMessage(getString(message + "_message"));
            builder.setTitle(getStringOrDefault(message + "_title", ""));
            builder.setPositiveButton(getString(message + "_yes"), buttonListenerSi);
            builder.setNegativeButton(getString(message + "_no"), buttonListenerNo);
            builder.setCancelable(false);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public void showYesNoDialogFormatted(String message, DialogInterface.OnClickListener buttonListenerYes, DialogInterface.OnClickListener buttonListenerNo, Context context, Object ... args){
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Uses printf-style arguments, applied only to the message; the title is left
            // unformatted.
            builder.setMessage(String.format(getStringOrDefault(message + "_message",""),args));
            builder.setTitle(getString(message + "_title"));
            builder.setPositiveButton(getString(message + "_yes"), buttonListenerYes);
            builder.setNegativeButton(getString(message + "_no"), buttonListenerNo);
            builder.setCancelable(false);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public void showYesNoDialogArgs(String message, DialogInterface.OnClickListener buttonListenerYes, DialogInterface.OnClickListener buttonListenerNo, Context context, String ... args) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(replacePlaceholders(getStringOrDefault(message + "_message", ""), args));
            builder.setTitle(replacePlaceholders(getStringOrDefault(message + "_title", ""), args));
            builder.setPositiveButton(getString(message + "_yes"), buttonListenerYes);
            builder.setNegativeButton(getString(message + "_no"), buttonListenerNo);
            builder.setCancelable(false);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public void showToast(String toast,Context context,int duration){

        if (context != null) {
            // Reads toast+"_message", showing an empty toast when the key is missing.
            Toast.makeText(context, getStringOrDefault(toast + "_message",""),duration).show();

        }
    }

    public void showToastFormatted(String toast, Context context, int duration, Object ... args ){
        if (context != null) {
            // Formats toast+"_message" with printf-style arguments.
            Toast.makeText(context, String.format(getStringOrDefault(toast + "_message",""), args), duration).show();
        }
    }

    public void showToastArgs(String toast, Context context, int duration, String ... args) {
        if (context != null) {

            // Fills $[name] placeholders from args taken as key/value pairs.
            Toast.makeText(context, replacePlaceholders(getStringOrDefault(toast + "_message", ""), args), duration).show();
        }
    }

    String formatMeters(float meters) {
        // At most one fraction digit and no unit, e.g. 3.0 gives "3".
        return oneDecimalFormat.format(meters);
    }

    public String getLanguage() {
        return uppercaseLanguage;
    }

    /**
     * Same thresholds as formatDistance but with the localized templates, e.g. 750.4 gives
     * distanceUnitM with 750 and 23456 gives distanceUnitNumberKm with "23.5".
     */
    public String formatDistanceAuto(float meters) {
        if (meters < 1000) {
            return String.format(distanceUnitM, Math.round(meters));
        } else if (meters > 50000) {
            return String.format(distanceUnitKm, Math.round(0.001f * meters));
        } else if (meters > 10000) {
            return String.format(distanceUnitNumberKm, oneDecimalFormat.format(0.001f * meters));
        } else {
            return String.format(distanceUnitNumberKm, twoDecimalFormat.format(0.001f * meters));
        }
    }

    String formatAltitude(float meters) {
        // Anything below -9990 formats as an empty string.
        return meters < -9990 ? "" : String.format(distanceUnitM, Math.round(meters));
    }

    public Typeface getTypeface(String name) {
        // Names are font file names without extension, as stored by loadFonts.
        if (name == null) return null;
        return fontTypefaces != null ? fontTypefaces.get(name) : null;
    }

    public int getFontSize(String tag, int defaultSize) {
        // The tag is not lowercased here and translation layers are skipped, so it must match the
        // lowercased field name. A value that is not an integer is logged and the default
        // returned.
        String size = lookupString(tag);
        if (size != null) {
            try {
                return Integer.parseInt(size);
            } catch (Exception err) {
                Log.e("JGTextManager", "font size in strings " + tag + " doesn't exists");
            }
        }
        return defaultSize;
    }

    public String formatCoordinates(double lon, double lat) {
        // Takes longitude first, but fills the template with latitude then longitude.
        return String.format(gpsUnit, formatLatitude(lat), formatLongitude(lon));
    }

    public List<String> toLowerCaseList(List<String> list) {
        if (list == null) {
            return null;
        }
        List<String> newList = new ArrayList<String>(list.size());
        for (String elem : list) {
            // Keeps only the text after the first "-", so "es-ES" becomes "es" and "pt-BR" becomes
            // "br". Entries without a hyphen are just lowercased.
            int start = elem.indexOf("-");
            if (start != -1) {
                elem = elem.substring(start + 1);
            }
            newList.add(elem.toLowerCase());
        }
        return newList;
    }

    public String formatLatitude(double latitude) {
        String hemisphere;
        if (latitude < 0) {
            latitude = -latitude;
            hemisphere = latitudeUnitS;
        } else {
            hemisphere = latitudeUnitN;
        }
        // Splits the magnitude into degrees, whole minutes and rounded seconds. For -40.5 that
        // gives 40, 30, 0 with the south unit; 40.4168 gives 40, 25, 0.
        int degrees = (int) latitude;
        double totalMinutes = (latitude - degrees) * 60;
        int minutes = (int) totalMinutes;
        long seconds = Math.round((totalMinutes - minutes) * 60);
        return String.format(latLonUnit, degrees, minutes, seconds, hemisphere);
    }

    public String formatLongitude(double longitude) {
        String side;
        if (longitude < 0) {
            longitude = -longitude;
            side = longitudeUnitW;
        } else {
            side = longitudeUnitE;
        }
        // Same split as formatLatitude; negative values take the west unit.
        int degrees = (int) longitude;
        double totalMinutes = (longitude - degrees) * 60;
        int minutes = (int) totalMinutes;
        long seconds = Math.round((totalMinutes - minutes) * 60);
        return String.format(latLonUnit, degrees, minutes, seconds, side);
    }

    public String withLanguageSuffix(String text) {
        // For example, "title" with suffix "ES" gives "titleES", and the _res variant gives
        // "titleES_res".
        return text + languageSuffix;
    }

    public String withLanguageSuffixRes(String text) {
        return text + languageSuffix + "_res";
    }

    public String withResourceLanguage(String text) {
        return text + resourceLanguage;
    }

    public String withResourceLanguageRes(String text) {
        return text + resourceLanguage + "_res";
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }
}
