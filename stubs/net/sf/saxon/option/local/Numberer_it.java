// Stand-in for the library's optional localized numberer for Italian (net.sf.saxon.option.local),
// which no registry serves: number words, ordinal words, month and day names.
package net.sf.saxon.option.local;

public class Numberer_it extends LocalNumberer {

    private static final String[] UNITS = ("zero uno due tre quattro cinque sei sette otto nove dieci undici dodici "
            + "tredici quattordici quindici sedici diciassette diciotto diciannove").split(" ");
    private static final String[] TENS = "- - venti trenta quaranta cinquanta sessanta settanta ottanta novanta".split(" ");
    private static final String[] ORDINALS = ("zeresimo primo secondo terzo quarto quinto sesto settimo ottavo nono "
            + "decimo").split(" ");

    public Numberer_it() {
        super("gennaio febbraio marzo aprile maggio giugno luglio agosto settembre ottobre novembre dicembre",
                "lunedì martedì mercoledì giovedì venerdì sabato domenica");
    }

    String cardinal(long number) {
        String s = words(number);
        // a final "tre" in a compound is accented: ventitré, centotré
        return number > 10 && number % 10 == 3 && number % 100 != 13 ? replaceTail(s, "e", "é") : s;
    }

    /** Words without the accent of a final "tre". */
    private static String words(long n) {
        if (n < 100) {
            return below100((int) n);
        }
        String s = "";
        if (n >= 1000000) {
            long m = n / 1000000;
            s = (m == 1 ? "un milione" : words(m) + " milioni") + (n % 1000000 == 0 ? "" : " ");
        }
        long t = n / 1000 % 1000;
        if (t > 0) {
            s += t == 1 ? "mille" : words(t).replaceAll("uno$", "un") + "mila";
        }
        int h = (int) (n / 100 % 10);
        int r = (int) (n % 100);
        String tail = r == 0 ? "" : below100(r);
        if (h > 0) {
            s += (h == 1 ? "" : UNITS[h]) + (tail.startsWith("ott") ? "cent" : "cento");
        }
        return s + tail;
    }

    private static String below100(int n) {
        if (n < 20) {
            return UNITS[n];
        }
        int u = n % 10;
        String tens = TENS[n / 10];
        // the tens lose their last vowel before uno and otto: ventuno, trentotto
        return (u == 1 || u == 8 ? tens.substring(0, tens.length() - 1) : tens) + (u == 0 ? "" : UNITS[u]);
    }

    String ordinal(long number, String ending) {
        String s;
        if (number <= 10) {
            s = ORDINALS[(int) number];
        } else {
            s = words(number);
            if (s.endsWith("mila")) {
                s = replaceTail(s, "mila", "mill");
            } else if (!s.endsWith("tre") && !s.endsWith("sei")) {
                s = s.substring(0, s.length() - 1);
            }
            s += "esimo";
        }
        // a feminine ending ("-a") gives prima, ventesima
        return "a".equals(ending) ? replaceTail(s, "o", "a") : s;
    }
}
