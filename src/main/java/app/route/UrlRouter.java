/*
 * Rewrites URLs that start with a base URL by passing the rest to an ordered list of schema
 * mappings. create builds the router from a list of dictionary entries, and rewrite returns the
 * first mapping result or the input unchanged.
 */
package app.route;

import app.settings.PlistValue;
import app.util2.PatternTemplate;

import java.util.HashMap;
import java.util.List;

public final class UrlRouter {
    /**
     * Single holder of the create factory, reached as UrlRouter.Companion.
     */
    public static final Companion Companion = new Companion();
    private final String baseUrl;
    private final SchemaMapping[] schemas;

    public UrlRouter(String baseUrl, SchemaMapping[] urlSchemas) {
        this.baseUrl = baseUrl;
        this.schemas = urlSchemas;
    }

    public final String rewrite(String url) {
        String result;
        // Case-insensitive prefix check against the base URL
        if (url.regionMatches(true, 0, this.baseUrl, 0, this.baseUrl.length())) {
            String substring = url.substring(this.baseUrl.length());
            for (SchemaMapping schemaMapping: this.schemas) {
                if ((result = schemaMapping.apply(substring)) != null) {
                    return result;
                }
            }
        }
        return url;
    }


    public static final class Companion {
        private Companion() {}

        // Each entry is a dictionary holding a "url" pattern and the "schema" it maps to
        public final UrlRouter create(String baseUrl, List<? extends PlistValue> schemaList) {
            int size = schemaList.size();
            SchemaMapping[] mappings = new SchemaMapping[size];
            for (int i = 0; i < size; i++) {
                HashMap<String, PlistValue> asDict = schemaList.get(i).asDict();
                // A missing url or schema key becomes the text null through String.valueOf, and
                // that text is then used as the pattern.
                mappings[i] = new SchemaMapping(new PatternTemplate(String.valueOf(asDict.get("url"))), new PatternTemplate(String.valueOf(asDict.get("schema"))));
            }
            return new UrlRouter(baseUrl, mappings);
        }
    }
}
