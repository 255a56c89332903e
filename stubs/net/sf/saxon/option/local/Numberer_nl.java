// Stand-in for the library's optional localized numberer for Dutch (net.sf.saxon.option.local),
// which no registry serves: number words, ordinal words, month and day names.
package net.sf.saxon.option.local;

public class Numberer_nl extends LocalNumberer {

    private static final String[] UNITS = ("nul een twee drie vier vijf zes zeven acht negen tien elf twaalf dertien "
            + "veertien vijftien zestien zeventien achttien negentien").split(" ");
    private static final String[] TENS = "- - twintig dertig veertig vijftig zestig zeventig tachtig negentig".split(" ");

    public Numberer_nl() {
        super("januari februari maart april mei juni juli augustus september oktober november december",
                "maandag dinsdag woensdag donderdag vrijdag zaterdag zondag");
    }

    String cardinal(long number) {
        if (number < 100) {
            return below100((int) number);
        }
        String s = "";
        if (number >= 1000000) {
            long m = number / 1000000;
            s = (m == 1 ? "een" : cardinal(m)) + " miljoen";
        }
        long t = number / 1000 % 1000;
        if (t > 0) {
            s = join(s, (t == 1 ? "" : cardinal(t)) + "duizend");
        }
        int h = (int) (number / 100 % 10);
        int r = (int) (number % 100);
        if (h > 0 || r > 0) {
            // words under a thousand are written together, after a space
            s = join(s, (h == 0 ? "" : (h == 1 ? "" : UNITS[h]) + "honderd") + (r == 0 ? "" : below100(r)));
        }
        return s;
    }

    private static String below100(int n) {
        if (n < 20) {
            return UNITS[n];
        }
        String u = UNITS[n % 10];
        return (n % 10 == 0 ? "" : u + (u.endsWith("e") ? "ën" : "en")) + TENS[n / 10];
    }

    String ordinal(long number, String ending) {
        int r = (int) (number % 100);
        String words = cardinal(number);
        if (r > 0 && r < 20 || number == 0) {
            String t = r == 1 ? "eerste" : r == 3 ? "derde" : r == 8 ? "achtste" : UNITS[r] + "de";
            return replaceTail(words, UNITS[r], t);
        }
        return words + "ste";
    }
}
