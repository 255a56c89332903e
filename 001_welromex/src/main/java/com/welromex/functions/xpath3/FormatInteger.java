package com.welromex.functions.xpath3;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.number.IrregularGroupFormatter;
import net.sf.saxon.expr.number.NumericGroupFormatter;
import net.sf.saxon.expr.number.RegularGroupFormatter;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Numberer;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

/**
 * Implements the XPath 3.0 function format-integer($value, $picture, $lang?). The picture is a
 * primary format token, optionally followed by a semicolon and a format modifier: "o" (ordinal,
 * optionally with a parenthesized ordinal suffix) or "c" (cardinal), then optionally "a"
 * (alphabetic) or "t" (traditional). A decimal-digit token may contain grouping separators.
 */

public class FormatInteger extends SystemFunction {

    public Item evaluateItem(XPathContext context) throws XPathException {
        IntegerValue value = (IntegerValue)argument[0].evaluateItem(context);
        // An empty value gives the zero-length string, whatever the picture.
        if (value == null) {
            return StringValue.EMPTY_STRING;
        }
        String picture = argument[1].evaluateAsString(context).toString();
        String lang = null;
        if (argument.length > 2) {
            Item langVal = argument[2].evaluateItem(context);
            if (langVal != null) {
                lang = langVal.getStringValue();
            }
        }

        // the format modifier follows the last semicolon
        int semi = picture.lastIndexOf(';');
        String primary = (semi < 0 ? picture : picture.substring(0, semi));
        String modifier = (semi < 0 ? "" : picture.substring(semi + 1));
        if (primary.length() == 0) {
            throw invalidPicture("the primary format token is zero-length", context);
        }

        String ordinal = "";
        String letterValue = "";
        int i = 0;
        // For example, "o(-e)" sets the ordinal suffix to "-e" and a bare "o" sets it to "yes". A
        // parenthesis after "c" is read and skipped.
        if (modifier.length() > 0 && (modifier.charAt(0) == 'o' || modifier.charAt(0) == 'c')) {
            boolean isOrdinal = modifier.charAt(0) == 'o';
            i = 1;
            if (i < modifier.length() && modifier.charAt(i) == '(') {
                int close = modifier.indexOf(')', i);
                if (close < 0) {
                    throw invalidPicture("no closing parenthesis in the format modifier", context);
                }
                if (isOrdinal) {
                    ordinal = modifier.substring(i + 1, close);
                }
                i = close + 1;
            } else if (isOrdinal) {
                ordinal = "yes";
            }
        }
        // An "a" or "t" may follow on its own or after the o/c part; for example, "ot" means
        // ordinal, traditional.
        if (i < modifier.length() && (modifier.charAt(i) == 'a' || modifier.charAt(i) == 't')) {
            letterValue = (modifier.charAt(i) == 'a' ? "alphabetic" : "traditional");
            i++;
        }
        // Any character left over fails, so "ox" or "aa" is rejected with FODF1310.
        if (i != modifier.length()) {
            throw invalidPicture("invalid format modifier '" + modifier + "'", context);
        }

        // Values beyond the xs:long range raise FOAR0002 instead of being truncated.
        if (value instanceof BigIntegerValue && !((BigIntegerValue)value).isWithinLongRange()) {
            // the numberer formats long values only
            XPathException err = new XPathException("format-integer(): the value " + value.getStringValue() +
                    " is outside the range of xs:long", "FOAR0002");
            err.setXPathContext(context);
            throw err;
        }
        Numberer numberer = context.getConfiguration().makeNumberer(lang, null);
        long n = value.longValue();
        String sign = "";
        // The sign is formatted separately, and the numberer receives only the magnitude.
        if (n < 0) {
            sign = "-";
            n = -n;
        }

        if (isDecimalDigitPattern(primary)) {
            // Separate the digits (which give the minimum width) from the grouping separators,
            // whose positions are counted in digit positions from the right
            StringBuilder digits = new StringBuilder();
            List<Integer> positions = new ArrayList<Integer>();
            List<Integer> separators = new ArrayList<Integer>();
            int pos = 0;
            // The token is scanned from the right. For example, "#,##0" gives the digits "0" and
            // one separator "," at position 3, so 1234567 becomes "1,234,567".
            for (int k = primary.length() - 1; k >= 0; k--) {
                char c = primary.charAt(k);
                if (Character.isDigit(c)) {
                    digits.insert(0, c);
                    pos++;
                } else if (c == '#') {
                    pos++;
                } else {
                    // A separator at the right end (no digit after it) or at the left end (no
                    // digit before it) is rejected.
                    if (pos == 0 || k == 0) {
                        throw invalidPicture("a grouping separator must be between two digits", context);
                    }
                    positions.add(pos);
                    separators.add((int)c);
                }
            }
            // A token made only of "#" signs and separators, such as "#,###", is rejected here.
            if (digits.length() == 0) {
                throw invalidPicture("the decimal digit pattern contains no digit", context);
            }
            NumericGroupFormatter grouping = makeGroupFormatter(positions, separators);
            String result = (grouping == null
                    ? numberer.format(n, digits.toString(), 0, "", letterValue, ordinal)
                    : numberer.format(n, digits.toString(), grouping, letterValue, ordinal));
            return new StringValue(sign + result);
        }
        return new StringValue(sign + numberer.format(n, primary, 0, "", letterValue, ordinal));
    }

    /**
     * Test whether a primary format token is a decimal digit pattern: at least one digit or "#" sign,
     * and otherwise only grouping separators (characters that are neither letters nor digits). One
     * with no digit is then rejected as a picture.
     */

    private static boolean isDecimalDigitPattern(String token) {
        boolean hasDigit = false;
        for (int k = 0; k < token.length(); k++) {
            char c = token.charAt(k);
            // A "#" counts as a digit for this test.
            if (Character.isDigit(c) || c == '#') {
                hasDigit = true;
            } else if (Character.isLetter(c)) {
                return false;
            }
        }
        return hasDigit;
    }

    /**
     * Make a formatter for the grouping separators: regular if one separator recurs at equal
     * intervals, otherwise irregular. Returns null if there are no separators.
     */

    private static NumericGroupFormatter makeGroupFormatter(List<Integer> positions, List<Integer> separators) {
        if (positions.isEmpty()) {
            return null;
        }
        int first = positions.get(0);
        boolean regular = true;
        for (int k = 0; k < positions.size(); k++) {
            // Separators at positions [3, 6] with the same character form a regular group of 3.
            // The token "#,##,###" gives positions [3, 5], which is irregular.
            if (positions.get(k) != first * (k + 1) || !separators.get(k).equals(separators.get(0))) {
                regular = false;
                break;
            }
        }
        if (regular) {
            return new RegularGroupFormatter(first, new String(Character.toChars(separators.get(0))));
        }
        int[] pos = new int[positions.size()];
        int[] seps = new int[separators.size()];
        for (int k = 0; k < pos.length; k++) {
            pos[k] = positions.get(k);
            seps[k] = separators.get(k);
        }
        return new IrregularGroupFormatter(pos, seps);
    }

    private static XPathException invalidPicture(String message, XPathContext context) {
        // Every picture error uses the error code FODF1310.
        XPathException err = new XPathException("Invalid picture for format-integer(): " + message, "FODF1310");
        err.setXPathContext(context);
        return err;
    }
}
