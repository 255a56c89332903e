/*
 * Lets a PTree resource be passed as a JAXP Source identified only by its system ID; load opens
 * that ID as a URL and builds the tree with PTreeReader. The stream is closed whether reading
 * succeeds or fails, and any IOException is rethrown as XPathException.
 */
package com.welromex.ptree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.trans.XPathException;

/**
 * Class representing a Source that is in Persistent Tree format
 */

public class PTreeSource implements Source {

    private String systemId;

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public DocumentInfo load(Configuration config) throws XPathException {
        try {
            // systemId must already be set to a URL string whose protocol the runtime can open.
            InputStream in = new URL(systemId).openStream();
            try {
                DataInputStream din = new DataInputStream(new BufferedInputStream(in));
                DocumentInfo doc = new PTreeReader().readTree(din, systemId, config);
                doc.setSystemId(systemId);
                return doc;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }
}
