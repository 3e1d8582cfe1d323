package app.util2;

import b3.d_2;
import b3.e_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import l3.a_2;
import m3.g_2;
import m3.h_2;

/**
 * Example:
 * pattern = "template/templateData_$[name]_$[age].txt
 * pattern.matches("template/templateData_Foo_36.txt")
 * ==> true
 * val anotherTemplate = "I have my name is $[name] and I have $[age]
 * pattern.format(anotherTemplate)
 * ==> "I have my name is Foo and I have 36"
 *
 */
public final class PatternTemplate
{
    // fields

    private final String source;

    // first field of list is always literal, then alternating name, literal. No format elements if empty
    private final List<String> parts;  //by convention always literal are on even position and names on odd ones

    /**
     * Lower-cased placeholder name mapped to its odd index in parts; a repeated name keeps only
     * its last index.
     */
    private final Map<String, Integer> indexByName;
    /**
     * Number of literal parts, computed on first use from the size of parts.
     */
    private final d_2 partCount;
    /**
     * True when parts ends with a name, meaning no literal follows the last placeholder.
     */
    private final d_2 partCountEven;


    // constructors ---
    public PatternTemplate(String patternText)
    {
        g_2.e(patternText, "patternText");

        source = patternText;
        List<String> list = new ArrayList<>();
        parts = list;
        indexByName = new LinkedHashMap<>();
        partCount = e_2.a(new PartCountProvider());
        partCountEven = e_2.a(new EvenCountProvider());
        // With no "$[" the whole text becomes the single literal part.
        int nameStart = t3.c_2.n(patternText, "$[", 0, false, 6, null);
        if (nameStart >= 0)
        {
            int literalStart = 0;
            while (nameStart >= 0) // Este bucle reorganiza los parts resolviendo los textos comprendidos entre $[ ]
            {
                int nameEnd = t3.c_2.n(source, "]", nameStart, false, 4, null);
                // An unclosed "$[" ends parsing; that text is neither a name nor added as a
                // literal.
                if (nameEnd <= 0) {
                    nameStart = -1;
                } else {
                    String literal = source.substring(literalStart, nameStart);
                    g_2.d(literal, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                    this.parts.add(literal);
                    String name = source.substring(nameStart + 2, nameEnd);
                    g_2.d(name, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                    Locale locale = Locale.ROOT;
                    g_2.d(locale, "ROOT");
                    String key = name.toLowerCase(locale);
                    g_2.d(key, "this as java.lang.String).toLowerCase(locale)");
                    // The name's index is the slot about to be added, and that slot is then filled
                    // with an empty value.
                    this.indexByName.put(key, Integer.valueOf(this.parts.size()));
                    this.parts.add("");
                    literalStart = nameEnd + 1;
                    nameStart = t3.c_2.n(source, "$[", literalStart, false, 4, null);
                }
            }

            // Nothing follows the last "]", so no trailing literal is added and parts ends on a
            // name.
            if (literalStart >= t3.c_2.h(source)) {
                return;
            }
            patternText = source.substring(literalStart);
            g_2.d(patternText, "this as java.lang.String).substring(startIndex)");
        }
        list.add(patternText);
    }

    private final String partFor(String patternName)
    {
        Integer num = this.indexByName.get(patternName);
        if (num != null) {
            return this.parts.get(num.intValue());
        }
        return "";
    }


    private final boolean isPartCountEven()
    {
        return ((Boolean) this.partCountEven.getValue()).booleanValue();
    }



    private final int getPartCount()
    {
        return ((Number) this.partCount.getValue()).intValue();
    }


    private final void setPart(String patternName, String value)
    {
        Integer num = this.indexByName.get(patternName);
        if (num != null) {
            this.parts.set(num.intValue(), value);
        }
    }


    private final void copyValuesFrom(PatternTemplate patternTemplate) {
        for (Map.Entry<String, Integer> entry : this.indexByName.entrySet()) {
            setPart(entry.getKey(), patternTemplate.partFor(entry.getKey()));
        }
    }


    public final boolean matches(String text) {
        g_2.e(text, "text");
        // Parts are matched case-insensitively; each placeholder takes the text up to the next
        // occurrence of the literal that follows it.
        String prefix = this.parts.get(0);
        if (prefix.length() > text.length()) {
            return false;
        }
        if (prefix.length() > 0) {
            String head = text.substring(0, prefix.length());
            g_2.d(head, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            if (!t3.c_2.d(prefix, head, true)) {
                return false;
            }
        }
        int position = prefix.length();
        int count = getPartCount();
        for (int i = 1; i < count; i++) {
            String literal = this.parts.get(i * 2);
            int found = t3.c_2.j(text, literal, position, true);
            if (found < 0) {
                return false;
            }
            List<String> list = this.parts;
            String value = text.substring(position, found);
            g_2.d(value, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            // Matching writes captured values into this template's parts, so a template holds the
            // results of its last match.
            list.set((i * 2) - 1, value);
            position = literal.length() + found;
        }
        // When the pattern ends with a name, that name takes the rest of the text.
        if (isPartCountEven()) {
            List<String> list = this.parts;
            int lastIndex = c3.g_2.c(list);
            String tail = text.substring(position);
            g_2.d(tail, "this as java.lang.String).substring(startIndex)");
            list.set(lastIndex, tail);
        }
        return true;
    }

    public final String format(PatternTemplate patternTemplate) {
        g_2.e(patternTemplate, "outputPattern");
        // Overwrites the values in the output template, which is changed by this call; names not
        // in this template become empty.
        patternTemplate.copyValuesFrom(this);
        return c3.g_2.k(patternTemplate.parts, "", null, null, 0, null, null, 62, null);
    }

    @Override
    public String toString() {
        return this.source;
    }

    /**
     * Literal count: for parts of size 5 (literal, name, literal, name, literal) this gives 5/2 +
     * 5%2 = 3.
     */
    final class PartCountProvider extends h_2 implements a_2<Integer> {
        PartCountProvider() {
            super(0);
        }

        @Override
        public final Integer a() {
            return Integer.valueOf((PatternTemplate.partsOf(PatternTemplate.this).size() / 2) + (PatternTemplate.partsOf(PatternTemplate.this).size() % 2));
        }
    }

    final class EvenCountProvider extends h_2 implements a_2<Boolean> {
        EvenCountProvider() {
            super(0);
        }

        @Override
        public final Boolean a() {
            return Boolean.valueOf(PatternTemplate.partsOf(PatternTemplate.this).size() % 2 == 0);
        }
    }

    public static final List partsOf(PatternTemplate patternTemplate) {
        return patternTemplate.parts;
    }

} // end of PatternTemplate
