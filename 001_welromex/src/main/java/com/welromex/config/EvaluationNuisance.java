package com.welromex.config;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.trans.XPathException;

/**
 * Receiver that inserts an asterisk after every ten characters of text passed through it.
 */

public class EvaluationNuisance extends ProxyReceiver {

    /**
     * An asterisk goes after each tenth character of every separate call. The count restarts on
     * each call, so text split over several calls gets its asterisks at other places.
     */
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // The length of the input is only an initial capacity; the buffer grows to fit the added
        // asterisks.
        FastStringBuffer fsb = new FastStringBuffer(chars.length());
        for (int i=0; i<chars.length(); i++) {
            fsb.append(chars.charAt(i));
            if (i%10 == 9) {
                fsb.append('*');
            }
        }
        super.characters(fsb, locationId, properties);
    }
}
