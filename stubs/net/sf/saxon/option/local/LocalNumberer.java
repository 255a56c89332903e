// Stand-in: shared base of the stand-ins for the library's optional localized numberers
// (net.sf.saxon.option.local), which no registry serves. Each language gives its number words
// in lower case and its month and day names; this class applies the word case and the widths.
package net.sf.saxon.option.local;

import java.util.Locale;

import net.sf.saxon.expr.number.AbstractNumberer;

abstract class LocalNumberer extends AbstractNumberer {

    private final String[] months;
    private final String[] days;

    /**
     * @param months the twelve month names, January first, separated by spaces
     * @param days the seven day names, Monday first, separated by spaces
     */
    LocalNumberer(String months, String days) {
        this.months = months.split(" ");
        this.days = days.split(" ");
    }

    /** The cardinal number in words, in lower case (0 included). */
    abstract String cardinal(long number);

    /**
     * The ordinal number in words, in lower case.
     * @param ending the ending the caller asked for (the text after the last "-" of the ordinal
     * parameter, e.g. "er" for "-er"), or null for the default
     */
    abstract String ordinal(long number, String ending);

    public String toWords(long number) {
        return toWords(number, TITLE_CASE);
    }

    public String toWords(long number, int wordCase) {
        return withCase(cardinal(number), wordCase);
    }

    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        int dash = ordinalParam == null ? -1 : ordinalParam.lastIndexOf('-');
        String ending = dash < 0 ? null : ordinalParam.substring(dash + 1).replace(")", "").trim();
        return withCase(ordinal(number, ending), wordCase);
    }

    public String monthName(int month, int minWidth, int maxWidth) {
        return name(months, month - 1, 3, minWidth, maxWidth);
    }

    public String dayName(int day, int minWidth, int maxWidth) {
        return name(days, day - 1, 1, minWidth, maxWidth);
    }

    /**
     * A name cut to maxWidth (but to no fewer than shortest letters, and never to a prefix that
     * another name of the set shares), in title case, padded with spaces to minWidth.
     */
    private static String name(String[] names, int index, int shortest, int minWidth, int maxWidth) {
        String name = names[index];
        int length = Math.max(maxWidth, shortest);
        while (length < name.length() && !unique(names, name.substring(0, length))) {
            length++;
        }
        StringBuilder sb = new StringBuilder(withCase(name.substring(0, Math.min(length, name.length())), TITLE_CASE));
        while (sb.length() < minWidth) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static boolean unique(String[] names, String prefix) {
        int count = 0;
        for (String n : names) {
            if (n.startsWith(prefix)) {
                count++;
            }
        }
        return count == 1;
    }

    /** Lower-case words in upper case, lower case, or title case (each word capitalized). */
    static String withCase(String words, int wordCase) {
        if (wordCase == UPPER_CASE) {
            return words.toUpperCase(Locale.ROOT);
        } else if (wordCase == LOWER_CASE) {
            return words.toLowerCase(Locale.ROOT);
        }
        char[] c = words.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (i == 0 || c[i - 1] == ' ' || c[i - 1] == '-') {
                c[i] = Character.toUpperCase(c[i]);
            }
        }
        return new String(c);
    }

    /** The words with their last part (tail) replaced. */
    static String replaceTail(String words, String tail, String replacement) {
        return words.substring(0, words.length() - tail.length()) + replacement;
    }

    static String join(String head, String tail) {
        return head.length() == 0 ? tail : head + " " + tail;
    }
}
