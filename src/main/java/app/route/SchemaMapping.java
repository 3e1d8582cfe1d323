/*
 * Maps one URL form to another: apply returns inputPattern formatted with outputPattern when the
 * schema matches, and null otherwise so that UrlRouter tries the next mapping.
 */
package app.route;

import app.util2.PatternTemplate;

public final class SchemaMapping {
    private final PatternTemplate inputPattern;
    private final PatternTemplate outputPattern;

    public SchemaMapping(PatternTemplate inputPattern, PatternTemplate outputPattern) {
        this.inputPattern = inputPattern;
        this.outputPattern = outputPattern;
    }

    public final String apply(String schema) {
        if (this.inputPattern.matches(schema)) {
            return this.inputPattern.format(this.outputPattern);
        }
        return null;
    }
}
