package com.welromex.xsltextn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:finally element in the stylesheet: the last child of saxon:iterate, whose content is
 * evaluated when the iteration has processed all its items without a saxon:break
 */

public class SaxonFinally extends ExtensionInstruction {

    public boolean mayContainSequenceConstructor() {
        return true;
    }

    public void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        for (int a = 0; a < atts.getLength(); a++) {
            checkUnknownAttribute(atts.getNameCode(a));
        }
    }

    public void validate(Declaration decl) throws XPathException {
        // Only the parent is checked here; that saxon:finally comes last is enforced by
        // SaxonIterate.validate.
        if (!(getParent() instanceof SaxonIterate)) {
            compileError("saxon:finally must be a child of saxon:iterate", "XTSE0010");
        }
    }

    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        Expression content = compileSequenceConstructor(exec, decl, iterateAxis(Axis.CHILD), true);
        // Empty content compiles to an empty sequence rather than null, so the iteration always
        // receives a non-null finally expression.
        return (content == null ? Literal.makeEmptySequence() : content);
    }

}
