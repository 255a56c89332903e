package com.welromex.xsltextn;

import com.welromex.expr.TryCatch;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.style.XSLFallback;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

/**
 * A saxon:try element in the stylesheet: the expression to be evaluated is given by the select
 * attribute or by the content, and is followed by one or more saxon:catch children that say
 * what to do with the dynamic errors it raises. Compiles to a {@link TryCatch}.
 */

public class SaxonTry extends ExtensionInstruction {

    private Expression select;

    public boolean mayContainSequenceConstructor() {
        return true;
    }

    public void prepareAttributes() throws XPathException {
        String selectAtt = null;
        AttributeCollection atts = getAttributeList();
        for (int a = 0; a < atts.getLength(); a++) {
            int nc = atts.getNameCode(a);
            String f = getNamePool().getClarkName(nc);
            if (f.equals("select")) {
                selectAtt = atts.getValue(a);
            } else {
                checkUnknownAttribute(nc);
            }
        }
        // Without a select attribute select stays null, and compile falls back to the content.
        if (selectAtt != null) {
            select = makeExpression(selectAtt);
        }
    }

    /**
     * Check the children: at least one saxon:catch, the saxon:catch children after all the
     * others (xsl:fallback apart), and no other content when there is a select attribute
     */
    public void validate(Declaration decl) throws XPathException {
        if (select != null) {
            select = typeCheck("select", select);
        }
        boolean seenCatch = false;
        SequenceIterator kids = iterateAxis(Axis.CHILD);
        NodeInfo child;
        while ((child = (NodeInfo) kids.next()) != null) {
            // Rules: xsl:fallback may appear anywhere, any other non-catch child after a
            // saxon:catch is an error, and any other content at all is an error when select is
            // present.
            if (child instanceof SaxonCatch) {
                seenCatch = true;
            } else if (child instanceof XSLFallback) {
                // allowed anywhere
            } else if (seenCatch) {
                compileError("saxon:catch must come after the other children of saxon:try", "XTSE0010");
            } else if (select != null) {
                compileError("saxon:try must be empty when it has a select attribute", "XTSE0010");
            }
        }
        if (!seenCatch) {
            compileError("saxon:try must have at least one saxon:catch child", "XTSE0010");
        }
    }

    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        List<NodeInfo> body = new ArrayList<NodeInfo>();
        List<SaxonCatch> catches = new ArrayList<SaxonCatch>();
        SequenceIterator kids = iterateAxis(Axis.CHILD);
        NodeInfo child;
        while ((child = (NodeInfo) kids.next()) != null) {
            // Only saxon:catch is separated out; xsl:fallback children end up in the body list.
            if (child instanceof SaxonCatch) {
                catches.add((SaxonCatch) child);
            } else {
                body.add(child);
            }
        }
        // A select attribute takes precedence, and the body is then ignored. Validate has already
        // rejected non-fallback content in that case.
        Expression tryExpr = select;
        if (tryExpr == null) {
            tryExpr = compileSequenceConstructor(exec, decl, new ListIterator(body), true);
            if (tryExpr == null) {
                // A try with empty content compiles to an empty sequence rather than null.
                tryExpr = Literal.makeEmptySequence();
            }
        }
        TryCatch tryCatch = new TryCatch(tryExpr);
        tryCatch.setContainer(this);
        // Catches are added in document order. Each catch pairs its error test with its compiled
        // content.
        for (SaxonCatch c : catches) {
            tryCatch.addCatchExpression(c.getErrorTest(), c.compile(exec, decl));
        }
        return tryCatch;
    }

}
