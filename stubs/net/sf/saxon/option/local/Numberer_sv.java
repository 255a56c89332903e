// Stand-in for the library's optional localized numberer for Swedish (net.sf.saxon.option.local),
// which no registry serves: number words, ordinal words, month and day names.
package net.sf.saxon.option.local;

public class Numberer_sv extends LocalNumberer {

    private static final String[] UNITS = ("noll ett två tre fyra fem sex sju åtta nio tio elva tolv tretton fjorton "
            + "femton sexton sjutton arton nitton").split(" ");
    private static final String[] TENS = "- - tjugo trettio fyrtio femtio sextio sjuttio åttio nittio".split(" ");
    private static final String[] ORDINALS = ("nollte första andra tredje fjärde femte sjätte sjunde åttonde nionde "
            + "tionde elfte tolfte trettonde fjortonde femtonde sextonde sjuttonde artonde nittonde").split(" ");

    public Numberer_sv() {
        super("januari februari mars april maj juni juli augusti september oktober november december",
                "måndag tisdag onsdag torsdag fredag lördag söndag");
    }

    String cardinal(long number) {
        if (number < 100) {
            return below100((int) number);
        }
        String s = "";
        if (number >= 1000000) {
            long m = number / 1000000;
            s = (m == 1 ? "en miljon" : cardinal(m) + " miljoner") + (number % 1000000 == 0 ? "" : " ");
        }
        long t = number / 1000 % 1000;
        if (t > 0) {
            // three like consonants are written as two: "ett" + "tusen" is "ettusen"
            s += (cardinal(t) + "tusen").replace("tttusen", "ttusen");
        }
        int h = (int) (number / 100 % 10);
        if (h > 0) {
            s += UNITS[h] + "hundra";
        }
        int r = (int) (number % 100);
        return r == 0 ? s : s + below100(r);
    }

    private static String below100(int n) {
        return n < 20 ? UNITS[n] : TENS[n / 10] + (n % 10 == 0 ? "" : UNITS[n % 10]);
    }

    String ordinal(long number, String ending) {
        int r = (int) (number % 100);
        String words = cardinal(number);
        if (r > 0 || number == 0) {
            String t = r < 20 ? ORDINALS[r] : TENS[r / 10] + (r % 10 == 0 ? "nde" : ORDINALS[r % 10]);
            return replaceTail(words, below100(r), t);
        } else if (number % 1000000 != 0) {
            return words + "de";                // "hundrade", "tusende"
        }
        return words.replaceAll("miljoner$", "miljon") + "te";
    }
}
