package com.welromex.xsltextn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NamespaceException;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.RuleManager;
import net.sf.saxon.trans.XPathException;

/**
 * A top-level saxon:mode element in the stylesheet: declares the properties of a mode, named by
 * its name attribute (#default, or absent, for the unnamed mode). The streamable attribute
 * (yes or no) says whether the template rules of the mode are to be evaluated against a
 * streamed input document: the rules of a streamable mode are inverted into streaming watches
 * when the stylesheet is compiled, and their patterns must be streamable.
 */

public class SaxonMode extends StyleElement {

    private StructuredQName modeName;
    private boolean streamable;

    public boolean isDeclaration() {
        return true;
    }

    public void prepareAttributes() throws XPathException {
        String nameAtt = null;
        String streamableAtt = null;
        AttributeCollection atts = getAttributeList();
        for (int a = 0; a < atts.getLength(); a++) {
            int nc = atts.getNameCode(a);
            String f = getNamePool().getClarkName(nc);
            if (f.equals("name")) {
                nameAtt = atts.getValue(a).trim();
            } else if (f.equals("streamable")) {
                streamableAtt = atts.getValue(a).trim();
            } else {
                checkUnknownAttribute(nc);
            }
        }
        // An absent name and "#default" both select the unnamed mode. Values are trimmed, so "
        // #default " matches too.
        if (nameAtt == null || nameAtt.equals("#default")) {
            modeName = Mode.UNNAMED_MODE_NAME;
        } else {
            try {
                modeName = makeQName(nameAtt);
            } catch (NamespaceException err) {
                // On either error modeName stays null, and validate then registers nothing.
                compileError(err.getMessage(), "XTSE0280");
            } catch (XPathException err) {
                compileError("Mode name " + nameAtt + " is not a valid QName", "XTSE0020");
            }
        }
        // Only the exact values "yes" and "no" are accepted after trimming. An absent attribute
        // means no.
        if (streamableAtt == null || streamableAtt.equals("no")) {
            streamable = false;
        } else if (streamableAtt.equals("yes")) {
            streamable = true;
        } else {
            // After this error streamable keeps its default value of false.
            compileError("The streamable attribute of saxon:mode must be yes or no", "XTSE0020");
        }
    }

    /**
     * Check that the element is top-level and empty, and register the properties of the mode
     * with the rule manager of the stylesheet, before the template rules are compiled
     */
    public void validate(Declaration decl) throws XPathException {
        checkTopLevel(null);
        checkEmpty();
        if (modeName == null) {
            return;
        }
        // The setting is written to the mode held by the principal module's rule manager. Because
        // this happens in validate, it is in place before any template rule of the mode is
        // compiled.
        RuleManager rules = getPrincipalStylesheetModule().getSourceElement().getRuleManager();
        Mode mode = (modeName.equals(Mode.UNNAMED_MODE_NAME)
                ? rules.getUnnamedMode()
                : rules.getMode(modeName, true));
        mode.setStreamable(streamable);
    }

    /**
     * The mode is set up when the declaration is validated: there is nothing to compile
     */
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        return null;
    }

}
