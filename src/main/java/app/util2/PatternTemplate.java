/*
 * Splits a pattern on $[name] placeholders into a list that alternates literal text and value
 * slots. It uses that list to read values out of a text and to write them into another pattern.
 * matches fills the slots in place from a text, so an instance holds the values of the last text
 * it matched. format copies those values by lowercased name into an output template's slots and
 * concatenates the output's parts.
 */
package app.util2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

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
     * Maps each lowercased name to its odd slot index; a repeated name keeps only its last slot,
     * so its earlier slots are never read or written by name.
     */
    private final Map<String, Integer> indexByName;
    /**
     * Derived from parts, whose size is fixed after the constructor, so computing them once stays
     * correct.
     */
    private final Lazy partCount;
    private final Lazy partCountEven;


    // constructors ---
    public PatternTemplate(String patternText)
    {
        Intrinsics.checkNotNullParameter(patternText, "patternText");

        source = patternText;
        List<String> list = new ArrayList<>();
        parts = list;
        indexByName = new LinkedHashMap<>();
        partCount = LazyKt.lazy(new PartCountProvider());
        partCountEven = LazyKt.lazy(new EvenCountProvider());
        int nameStart = StringsKt.indexOf(patternText, "$[", 0, false);
        if (nameStart >= 0)
        {
            int literalStart = 0;
            // Example: "d_$[N]_$[a].txt" yields parts ["d_", "", "_", "", ".txt"] and indexByName
            // {n=1, a=3}. Placeholder search is case-sensitive, and with no "$[" the whole text
            // becomes the single literal.
            while (nameStart >= 0) // Este bucle reorganiza los parts resolviendo los textos comprendidos entre $[ ]
            {
                int nameEnd = StringsKt.indexOf(source, "]", nameStart, false);
                // An unclosed "$[" ends parsing, and the rest of the text, "$[" included, becomes
                // the final literal.
                if (nameEnd <= 0) {
                    nameStart = -1;
                } else {
                    String literal = source.substring(literalStart, nameStart);
                    Intrinsics.checkNotNullExpressionValue(literal, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                    this.parts.add(literal);
                    String name = source.substring(nameStart + 2, nameEnd);
                    Intrinsics.checkNotNullExpressionValue(name, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                    Locale locale = Locale.ROOT;
                    Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                    String key = name.toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(key, "this as java.lang.String).toLowerCase(locale)");
                    // Taken before the empty slot is added, so it is that slot's odd index.
                    this.indexByName.put(key, Integer.valueOf(this.parts.size()));
                    this.parts.add("");
                    literalStart = nameEnd + 1;
                    nameStart = StringsKt.indexOf(source, "$[", literalStart, false);
                }
            }

            // A pattern ending in a placeholder gets no trailing literal, leaving an even part
            // count.
            if (literalStart >= source.length()) {
                return;
            }
            patternText = source.substring(literalStart);
            Intrinsics.checkNotNullExpressionValue(patternText, "this as java.lang.String).substring(startIndex)");
        }
        list.add(patternText);
    }

    private final String partFor(String patternName)
    {
        Integer num = this.indexByName.get(patternName);
        if (num != null) {
            return this.parts.get(num.intValue());
        }
        // An unknown name yields "", so format blanks output placeholders that the source lacks.
        return "";
    }


    private final boolean isPartCountEven()
    {
        return ((Boolean) this.partCountEven.getValue()).booleanValue();
    }



    /**
     * Counts literals: 5 parts give 5 / 2 + 1 = 3, and 2 parts give 1.
     */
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
        Intrinsics.checkNotNullParameter(text, "text");
        // Parts are matched case-insensitively; each placeholder takes the text up to the next
        // occurrence of the literal that follows it, and a final literal must end the text.
        String prefix = this.parts.get(0);
        if (prefix.length() > text.length()) {
            return false;
        }
        if (prefix.length() > 0) {
            String head = text.substring(0, prefix.length());
            Intrinsics.checkNotNullExpressionValue(head, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            if (!StringsKt.equals(prefix, head, true)) {
                return false;
            }
        }
        int position = prefix.length();
        int count = getPartCount();
        // Each slot takes text up to the next case-insensitive occurrence of the following
        // literal; an empty literal, as in "$[a]$[b]", matches at once and leaves the earlier slot
        // empty.
        for (int i = 1; i < count; i++) {
            String literal = this.parts.get(i * 2);
            int found = StringsKt.indexOf(text, literal, position, true);
            // With an odd count, the last literal must end the text. On "d_Foo_36.txt": "_" is
            // found at 5 so slot 1 is "Foo", then ".txt" starts at 8 so slot 3 is "36" and
            // position reaches 12, the length.
            if (i == count - 1 && !isPartCountEven()) {
                found = StringsKt.endsWith(text, literal, true) ? text.length() - literal.length() : -1;
            }
            // Slots filled earlier in this call stay changed on failure.
            if (found < position) {
                return false;
            }
            List<String> list = this.parts;
            String value = text.substring(position, found);
            Intrinsics.checkNotNullExpressionValue(value, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            list.set((i * 2) - 1, value);
            position = literal.length() + found;
        }
        if (!isPartCountEven() && position != text.length()) {
            return false;
        }
        // With no trailing literal, the remaining text, possibly empty, fills the last slot.
        if (isPartCountEven()) {
            List<String> list = this.parts;
            int lastIndex = CollectionsKt.getLastIndex(list);
            String tail = text.substring(position);
            Intrinsics.checkNotNullExpressionValue(tail, "this as java.lang.String).substring(startIndex)");
            list.set(lastIndex, tail);
        }
        return true;
    }

    public final String format(PatternTemplate patternTemplate) {
        Intrinsics.checkNotNullParameter(patternTemplate, "outputPattern");
        // Overwrites the argument's slots, which keep these values afterwards.
        patternTemplate.copyValuesFrom(this);
        return CollectionsKt.joinToString(patternTemplate.parts, "", "", "", -1, "...", null);
    }

    @Override
    public String toString() {
        return this.source;
    }

    final class PartCountProvider extends Lambda<Integer> implements Function0<Integer> {
        PartCountProvider() {
            super(0);
        }

        @Override
        public final Integer invoke() {
            return Integer.valueOf((PatternTemplate.partsOf(PatternTemplate.this).size() / 2) + (PatternTemplate.partsOf(PatternTemplate.this).size() % 2));
        }
    }

    final class EvenCountProvider extends Lambda<Boolean> implements Function0<Boolean> {
        EvenCountProvider() {
            super(0);
        }

        @Override
        public final Boolean invoke() {
            return Boolean.valueOf(PatternTemplate.partsOf(PatternTemplate.this).size() % 2 == 0);
        }
    }

    /**
     * Returns the live parts list, not a copy; the count providers read it through this.
     */
    public static final List partsOf(PatternTemplate patternTemplate) {
        return patternTemplate.parts;
    }

} // end of PatternTemplate
