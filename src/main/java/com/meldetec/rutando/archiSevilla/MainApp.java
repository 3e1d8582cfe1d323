/*
 * Sets up process-wide state once at application start: preferences with a cached display scale,
 * settings from a plist asset merged with a raw resource, optional URL rewriting, text and bitmap
 * caches, the session manager and map sizes. Other code reaches this state through the static
 * singletons initialized here, so the order of steps matters.
 */
package com.meldetec.rutando.archiSevilla;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.bitmap.TextManager;
import app.graphics.BitmapCache;
import app.graphics.MemoryManager;
import app.guide.GuideMap;
import app.imageviewer.AppSettings;
import app.resources2.ResourceIds;
import app.route.UrlRouter;
import app.server.SessionManager;
import app.settings.ArrayValue;
import app.settings.DictValue;
import app.settings.PlistSettings;

public class MainApp extends Application {

    private UrlRouter urlSchemaHandler;

    /**
     * Returns the URL unchanged when the settings had no url_schemas array, because the router is
     * built only in that case.
     */
    public String translate(String url) {
        return (urlSchemaHandler != null) ? urlSchemaHandler.rewrite(url) : url;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		Context context = getApplicationContext();

        MemoryManager.initialize();

        AppSettings.init(3, context);
        SharedPreferences preferences = AppSettings.getPreferences();
        // -1 marks a missing entry, so the dimension is read and stored on first launch and later
        // launches reuse the stored value.
        float scale = preferences.getFloat("scale", -1);
        if (scale < 0) {
            scale = context.getResources().getDimension(R.dimen.server_scale);
            preferences.edit().putFloat("scale", scale).apply();
        }

        PlistSettings.loadFromAssets(context, "appData.plist");
        PlistSettings settings = PlistSettings.getInstance();
        settings.merge(DictValue.loadFromResource(context, context.getResources().getIdentifier("app_data", "raw", getPackageName())));

        // These flags are set before SessionManager.init, which receives the inverse of
        // singleGuide.
        AppSettings.singleGuide = settings.getBoolean("singleGuide", false);
        AppSettings.singleProgram = settings.getBoolean("singleProgram", false);
        AppSettings.defaultProgram = settings.getInt("defaultProgram", 0);

        ArrayValue urlSchemas = settings.getArray("url_schemas");
        if (urlSchemas != null) {
            String protocol = settings.getString("base_url_schema", "");
            urlSchemaHandler = UrlRouter.Companion.create(protocol, urlSchemas.getList());
        }

        TextManager.init(context, ResourceIds.class);
        BitmapCache.init(context);

        SessionManager.init(context, settings.getArray(AppSettings.programsKey), scale, !AppSettings.singleGuide);

        GuideMap.baseWidth = getApplicationContext().getResources().getDimension(R.dimen.map_scale);
        // Needs BitmapCache.init above to have run first.
        GuideMap.baseHeight = BitmapCache.getInstance().getDensity();
	}
}
