package com.welromex.config;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.IConfigurationReader;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * Reads a configuration file into a configuration. The document element is
 * <code>configuration</code>; its <code>edition</code> attribute (HE, PE or EE) names the kind of
 * configuration that is made, and each attribute of its <code>global</code> child sets the
 * configuration property <code>http://saxon.sf.net/feature/</code> + the attribute's local name.
 */

public class ConfigurationReader implements IConfigurationReader {

    private static final String FEATURE_PREFIX = "http://saxon.sf.net/feature/";

    /**
     * Create a configuration from a configuration file.
     * @param source the configuration file
     * @return the configuration of the edition that the file names, with its properties set
     * @throws XPathException if the file cannot be read, or names an unknown edition or property
     */

    public Configuration makeConfiguration(Source source) throws XPathException {
        // A plain configuration only parses the file; the configuration returned is a separate
        // object made from the edition.
        DocumentInfo doc = new Configuration().buildDocument(source);
        NodeInfo root = (NodeInfo)doc.iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT).next();
        // Also rejects a document with no element child, where next() returns null.
        if (root == null || !"configuration".equals(root.getLocalPart())) {
            throw new XPathException("The document element of a configuration file must be <configuration>");
        }
        // A missing edition attribute gives the HE configuration.
        Configuration config = makeEdition(attribute(root, "edition"));
        AxisIterator children = root.iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = (NodeInfo)children.next()) != null) {
            // Only global children are read; every global element applies, and a property set
            // twice keeps the later value.
            if ("global".equals(child.getLocalPart())) {
                AxisIterator atts = child.iterateAxis(Axis.ATTRIBUTE);
                NodeInfo att;
                while ((att = (NodeInfo)atts.next()) != null) {
                    String value = att.getStringValue();
                    // Only exact lower-case "true" or "false" become Boolean; "TRUE" and every
                    // other value stay strings.
                    Object property = ("true".equals(value) || "false".equals(value)) ? Boolean.valueOf(value) : value;
                    try {
                        config.setConfigurationProperty(FEATURE_PREFIX + att.getLocalPart(), property);
                    } catch (IllegalArgumentException e) {
                        throw new XPathException("Configuration file: " + e.getMessage());
                    }
                }
            }
        }
        return config;
    }

    private static Configuration makeEdition(String edition) throws XPathException {
        // Edition names are case-sensitive, so "ee" is rejected as unknown.
        if (edition == null || "HE".equals(edition)) {
            return new Configuration();
        } else if ("PE".equals(edition)) {
            return new ProfessionalConfiguration();
        } else if ("EE".equals(edition)) {
            return new EnterpriseConfiguration();
        } else {
            throw new XPathException("Unknown edition in configuration file: " + edition);
        }
    }

    /**
     * Matches on local name only, ignoring namespace; returns the first match, or null when
     * absent.
     */
    private static String attribute(NodeInfo element, String localName) {
        AxisIterator atts = element.iterateAxis(Axis.ATTRIBUTE);
        NodeInfo att;
        while ((att = (NodeInfo)atts.next()) != null) {
            if (localName.equals(att.getLocalPart())) {
                return att.getStringValue();
            }
        }
        return null;
    }
}
