package com.welromex.xsltextn;

import com.welromex.expr.BreakInstr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.style.XSLFallback;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:break element in the stylesheet: ends the containing saxon:iterate without evaluating
 * its saxon:finally. It has no attributes and no content (xsl:fallback apart), and must be the
 * last instruction of the body of the iteration. Compiles to a {@link BreakInstr}.
 */

public class SaxonBreak extends ExtensionInstruction {

    /**
     * This instruction takes no attributes, so each one goes to the unknown-attribute check.
     */
    public void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        for (int a = 0; a < atts.getLength(); a++) {
            checkUnknownAttribute(atts.getNameCode(a));
        }
    }

    public void validate(Declaration decl) throws XPathException {
        SequenceIterator kids = iterateAxis(Axis.CHILD);
        NodeInfo child;
        // Every child other than xsl:fallback is an error, including text that the stylesheet tree
        // keeps.
        while ((child = (NodeInfo) kids.next()) != null) {
            if (!(child instanceof XSLFallback)) {
                compileError("saxon:break must be empty", "XTSE0260");
            }
        }
        // Only the position check matters here; the iteration that is found is not kept.
        SaxonIterate.findIteration(this, "saxon:break");
    }

    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        BreakInstr b = new BreakInstr();
        b.setContainer(this);
        return b;
    }

}
