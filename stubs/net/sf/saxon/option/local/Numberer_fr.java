// Stand-in for the library's optional localized numberer for French (net.sf.saxon.option.local),
// which no registry serves: number words (soixante-dix, quatre-vingts), ordinal words, month and day names.
package net.sf.saxon.option.local;

public class Numberer_fr extends LocalNumberer {

    private static final String[] UNITS = ("zéro un deux trois quatre cinq six sept huit neuf dix onze douze treize "
            + "quatorze quinze seize dix-sept dix-huit dix-neuf").split(" ");

    private final String[] tens;

    public Numberer_fr() {
        this("soixante", "quatre-vingt");
    }

    /** @param seventy the word for 70, or "soixante" for 60 + 10; ninety likewise, after "quatre-vingt" */
    Numberer_fr(String seventy, String ninety) {
        super("janvier février mars avril mai juin juillet août septembre octobre novembre décembre",
                "lundi mardi mercredi jeudi vendredi samedi dimanche");
        tens = ("- dix vingt trente quarante cinquante soixante " + seventy + " quatre-vingt " + ninety).split(" ");
    }

    String cardinal(long number) {
        return words(number, true);
    }

    /** plural: whether a final "vingt" or "cent" takes its "s" (not before "mille", nor in an ordinal) */
    private String words(long n, boolean plural) {
        if (n < 100) {
            return below100((int) n, plural);
        }
        String s = "";
        if (n >= 1000000) {
            long m = n / 1000000;
            s = m == 1 ? "un million" : words(m, true) + " millions";
        }
        long t = n / 1000 % 1000;
        if (t > 0) {
            s = join(s, t == 1 ? "mille" : words(t, false) + " mille");
        }
        int h = (int) (n / 100 % 10);
        int r = (int) (n % 100);
        if (h > 0) {
            s = join(s, h == 1 ? "cent" : UNITS[h] + " cent" + (r == 0 && plural ? "s" : ""));
        }
        return r == 0 ? s : join(s, below100(r, plural));
    }

    private String below100(int n, boolean plural) {
        if (n < 20) {
            return UNITS[n];
        }
        int u = n % 10;
        String base = tens[n / 10];
        if (base.equals(tens[n / 10 - 1])) {
            u += 10;                            // soixante-dix, quatre-vingt-dix: the tens of the decade before
        }
        if (u == 0) {
            return base + (base.equals("quatre-vingt") && plural ? "s" : "");
        }
        boolean et = (u == 1 || u == 11) && !base.equals("quatre-vingt");
        return base + (et ? " et " : "-") + UNITS[u];
    }

    String ordinal(long number, String ending) {
        if (number == 1) {
            return ending != null && (ending.startsWith("e") || ending.startsWith("è")) ? "première" : "premier";
        }
        String s = words(number, false).replaceAll("millions$", "million");
        if (s.endsWith("e")) {
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("cinq")) {
            s += "u";
        } else if (s.endsWith("neuf")) {
            s = replaceTail(s, "f", "v");
        }
        return s + "ième";
    }
}
