// Stand-in for the library's optional localized numberer for Danish (net.sf.saxon.option.local),
// which no registry serves: number words (with the vigesimal tens), ordinal words, month and day names.
package net.sf.saxon.option.local;

public class Numberer_da extends LocalNumberer {

    private static final String[] UNITS = ("nul en to tre fire fem seks syv otte ni ti elleve tolv tretten fjorten "
            + "femten seksten sytten atten nitten").split(" ");
    private static final String[] TENS = "- - tyve tredive fyrre halvtreds tres halvfjerds firs halvfems".split(" ");
    private static final String[] ORDINALS = ("nulte første anden tredje fjerde femte sjette syvende ottende niende "
            + "tiende ellevte tolvte trettende fjortende femtende sekstende syttende attende nittende").split(" ");
    private static final String[] ORDINAL_TENS = ("- - tyvende tredivte fyrretyvende halvtredsindstyvende "
            + "tresindstyvende halvfjerdsindstyvende firsindstyvende halvfemsindstyvende").split(" ");

    public Numberer_da() {
        super("januar februar marts april maj juni juli august september oktober november december",
                "mandag tirsdag onsdag torsdag fredag lørdag søndag");
    }

    String cardinal(long number) {
        if (number < 100) {
            return below100((int) number);
        }
        String s = "";
        if (number >= 1000000) {
            long m = number / 1000000;
            s = m == 1 ? "en million" : cardinal(m) + " millioner";
        }
        long t = number / 1000 % 1000;
        if (t > 0) {
            // a count ending in one takes the neuter "et": et tusind, et hundrede og et tusind
            s = join(s, (t % 100 == 1 ? replaceTail(cardinal(t), "en", "et") : cardinal(t)) + " tusind");
        }
        int h = (int) (number / 100 % 10);
        if (h > 0) {
            s = join(s, (h == 1 ? "et" : UNITS[h]) + " hundrede");
        }
        int r = (int) (number % 100);
        return r == 0 ? s : s + " og " + below100(r);
    }

    private static String below100(int n) {
        return n < 20 ? UNITS[n] : (n % 10 == 0 ? "" : UNITS[n % 10] + "og") + TENS[n / 10];
    }

    String ordinal(long number, String ending) {
        int r = (int) (number % 100);
        String words = cardinal(number);
        if (r > 0 || number == 0) {
            String t = r < 20 ? ORDINALS[r] : (r % 10 == 0 ? "" : UNITS[r % 10] + "og") + ORDINAL_TENS[r / 10];
            return replaceTail(words, below100(r), t);
        } else if (number % 1000 != 0) {
            return words;                       // "hundrede" is its own ordinal
        } else if (number % 1000000 != 0) {
            return words + "e";                 // "tusinde"
        }
        return words.replaceAll("millioner$", "million") + "te";
    }
}
