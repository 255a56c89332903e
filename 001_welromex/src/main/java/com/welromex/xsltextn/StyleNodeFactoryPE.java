package com.welromex.xsltextn;

import com.welromex.config.ProfessionalConfiguration;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.expr.sort.IntHashMap;
import net.sf.saxon.style.AbsentExtensionElement;
import net.sf.saxon.style.DataElement;
import net.sf.saxon.style.LiteralResultElement;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.XSLStylesheet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.tree.util.AttributeCollectionImpl;

/**
 * StyleNodeFactory for the Saxon Professional Edition: handles user-defined extension elements.
 *
 */

public class StyleNodeFactoryPE extends StyleNodeFactory implements NodeFactory {

    /**
     * Starts with capacity 4.
     */
    protected IntHashMap<Class> userStyles = new IntHashMap<Class>(4);
    protected boolean allowExtensions;


    /**
     * Create a StyleNodeFactoryPE
     *
     * @param config the Configuration
     */

    public StyleNodeFactoryPE(Configuration config) {
        super(config);
        // Read once at construction, so later changes to the configuration do not affect this
        // factory.
        allowExtensions = config.isAllowExternalFunctions();
    }

    /**
     * create an element node (a StyleElement).
     *
     * @param parent         The factory will not normally attach the new element to its parent,
     *                       but it can use information from the parent (for example, the namespace context) to
     *                       decide on the type of node to create
     * @param nameCode       The name of the element to be created
     * @param typeCode       The type annotation of the element to be created
     * @param attlist        The attributes of the new element
     * @param namespaces     The namespace list (for namespace fixup)
     * @param namespacesUsed Number of entries actually used in namespaces
     * @param pipe           Supplies the document number allocator
     * @param locationId     Identifies the location
     * @param sequence       The sequence number allocated to the node
     */

    public ElementImpl makeElementNode(
            NodeInfo parent, int nameCode, int typeCode, AttributeCollectionImpl attlist,
            int[] namespaces, int namespacesUsed, PipelineConfiguration pipe,
            int locationId, int sequence) {

        boolean toplevel = (parent instanceof XSLStylesheet);

        short uriCode = namePool.getURICode(nameCode);
        // XSLT elements, everything when extensions are disabled, children of data elements, and
        // top-level elements outside the Saxon namespace all take the standard route.
        if (uriCode == NamespaceConstant.XSLT_CODE || !allowExtensions
                || parent instanceof DataElement
                || (toplevel && uriCode != NamespaceConstant.SAXON_CODE)) {
            return super.makeElementNode(parent, nameCode, typeCode, attlist,
                    namespaces, namespacesUsed, pipe, locationId, sequence);
        }

        // see if it's a user-defined extension element, and if so, return its class

        Class extensionClass = null;
        String uri;
        uri = namePool.getURIFromURICode(uriCode);
        // Assumes the configuration is a ProfessionalConfiguration; any other configuration fails
        // here with a ClassCastException.
        ExtensionElementFactory eef = (ExtensionElementFactory)
                ((ProfessionalConfiguration) config).getExtensionElementFactory(uri);
        if (eef != null) {
            String localName = namePool.getLocalName(nameCode);
            extensionClass = (eef == null ? null : eef.getExtensionClass(localName));
        }

        // A namespace with no registered factory, or a name the factory does not know, is handled
        // as if it were not an extension.
        if (extensionClass == null) {
            // element not found
            return super.makeElementNode(parent, nameCode, typeCode, attlist,
                    namespaces, namespacesUsed, pipe, locationId, sequence);

        } else {
            // we have an extension element

            String baseURI = null;
            // Stays at -1 and the base URI stays null when the pipeline supplies no location
            // provider.
            int lineNumber = -1;
            int columnNumber = -1;
            LocationProvider locator = pipe.getLocationProvider();
            if (locator != null) {
                baseURI = locator.getSystemId(locationId);
                lineNumber = locator.getLineNumber(locationId);
                columnNumber = locator.getColumnNumber(locationId);
            }

            String localname = namePool.getLocalName(nameCode);

            Class requiredClass = extensionClass;
            StyleElement temp;

            // Extensions are always enabled on this path, because the early return handles the
            // disabled case; the else branch is kept as a fallback.
            if (allowExtensions) {
                try {
                    // Requires the extension class to have an accessible no-argument constructor;
                    // a failure here is raised as an unchecked exception.
                    temp = (StyleElement)extensionClass.newInstance();
                } catch (InstantiationException e1) {
                    throw new IllegalStateException(e1);
                } catch (IllegalAccessException e1) {
                    throw new IllegalStateException(e1);
                }
            } else {
                temp = new AbsentExtensionElement();
                XPathException reason = new XPathException("Extension instructions are disabled");
                temp.setValidationError(reason, StyleElement.REPORT_IF_INSTANTIATED);
                requiredClass = AbsentExtensionElement.class;
            }

            temp.setNamespaceDeclarations(namespaces, namespacesUsed);

            try {
                // Initialisation failures are not thrown; they are recorded on the node and
                // reported during validation.
                temp.initialise(nameCode, typeCode, attlist, parent, sequence);
                temp.setLocation(baseURI, lineNumber, columnNumber);
                temp.processStandardAttributes("http://www.w3.org/1999/XSL/Transform");
            } catch (XPathException err) {
                temp.setValidationError(err, StyleElement.REPORT_ALWAYS);
            }

            // a saxon: element whose namespace is not declared in extension-element-prefixes
            // is treated as a literal result element
            if (uriCode == NamespaceConstant.SAXON_CODE
                    && !toplevel
                    && !temp.isExtensionNamespace(uriCode)) {
                try {
                    XPathException te = new XPathException("saxon:" + localname + " is not being " +
                            "treated as an extension instruction because the namespace " +
                            " http://saxon.sf.net/ has not been declared in extension-element-prefixes");
                    te.setLocator(temp);
                    te.setErrorCode("SXWN9008");
                    // A failure while reporting the warning is ignored, so it never stops the
                    // stylesheet from building.
                    pipe.getErrorListener().warning(te);
                } catch (TransformerException err2) {
                    // ignore any failure here
                }
                requiredClass = LiteralResultElement.class;
            }

            StyleElement node;
            // When the class is unchanged, the temporary node is used directly; otherwise a new
            // instance takes over its state through substituteFor.
            if (requiredClass.equals(temp.getClass())) {
                node = temp;
            } else {
                try {
                    // This needs a no-argument constructor; a failure is reported as a factory
                    // configuration error.
                    node = (StyleElement)requiredClass.newInstance();
                } catch (InstantiationException err) {
                    throw new TransformerFactoryConfigurationError(err, "Failed to create instance of " + requiredClass.getName());
                } catch (IllegalAccessException err) {
                    throw new TransformerFactoryConfigurationError(err, "Failed to access class " + requiredClass.getName());
                }
                node.substituteFor(temp);
            }

            return node;
        }
    }

    /**
     * Test whether a particular extension element is available. This is true if
     * the superclass recognises it, or if extensions are allowed and the factory
     * registered for the namespace supplies a class for it that is an instruction
     */

    public boolean isElementAvailable(String uri, String localName) {

        boolean b = super.isElementAvailable(uri, localName);
        // Names the superclass already supports are available whether or not extensions are
        // allowed.
        if (b) return true;
        
        if (!allowExtensions) return false;

        ExtensionElementFactory factory = (ExtensionElementFactory)
                ((ProfessionalConfiguration) config).getExtensionElementFactory(uri);
        if (factory == null) {
            return false;
        } else {
            try {
                Class actualClass = factory.getExtensionClass(localName);
                // A null class from the factory causes a NullPointerException here, so the catch
                // below returns false for unknown names.
                StyleElement s = (StyleElement)actualClass.newInstance();
                // Only instructions count as available; a declaration-only extension element
                // returns false.
                return s.isInstruction();
            } catch (Exception e) {
                return false;
            }
        }
    }


}
