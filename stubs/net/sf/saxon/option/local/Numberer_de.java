// Stand-in for the library's optional localized numberer for German (net.sf.saxon.option.local),
// which no registry serves: number words, ordinal words, month and day names.
package net.sf.saxon.option.local;

public class Numberer_de extends LocalNumberer {

    private static final String[] UNITS = ("null eins zwei drei vier fünf sechs sieben acht neun zehn elf zwölf "
            + "dreizehn vierzehn fünfzehn sechzehn siebzehn achtzehn neunzehn").split(" ");
    private static final String[] TENS = "- - zwanzig dreißig vierzig fünfzig sechzig siebzig achtzig neunzig".split(" ");

    public Numberer_de() {
        super("januar februar märz april mai juni juli august september oktober november dezember",
                "montag dienstag mittwoch donnerstag freitag samstag sonntag");
    }

    String cardinal(long number) {
        return number == 0 ? "null" : words(number, true);
    }

    /** Words for number > 0; a final 1 is "eins" when last, else "ein" (as in "eintausend"). */
    private static String words(long n, boolean last) {
        String s = "";
        if (n >= 1000000) {
            long m = n / 1000000;
            s = m == 1 ? "eine million" : words(m, false) + " millionen";
            n %= 1000000;
            if (n == 0) {
                return s;
            }
            s += " ";
        }
        if (n >= 1000) {
            s += words(n / 1000, false) + "tausend";
            n %= 1000;
        }
        if (n >= 100) {
            s += words(n / 100, false) + "hundert";
            n %= 100;
        }
        if (n == 1) {
            s += last ? "eins" : "ein";
        } else if (n > 0 && n < 20) {
            s += UNITS[(int) n];
        } else if (n > 0) {
            int u = (int) (n % 10);
            s += (u == 0 ? "" : (u == 1 ? "ein" : UNITS[u]) + "und") + TENS[(int) (n / 10)];
        }
        return s;
    }

    String ordinal(long number, String ending) {
        int r = (int) (number % 100);
        String stem;
        if (number == 0) {
            stem = "nullt";
        } else if (r == 0 || r >= 20) {
            stem = words(number, true) + "st";
        } else {
            String t = r == 1 ? "erst" : r == 3 ? "dritt" : r == 7 ? "siebt" : r == 8 ? "acht" : UNITS[r] + "t";
            stem = replaceTail(words(number, true), UNITS[r], t);
        }
        return stem + (ending == null || ending.length() == 0 ? "e" : ending);
    }
}
