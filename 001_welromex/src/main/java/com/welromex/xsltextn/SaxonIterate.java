package com.welromex.xsltextn;

import com.welromex.expr.IterateInstr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLFallback;
import net.sf.saxon.style.XSLIf;
import net.sf.saxon.style.XSLOtherwise;
import net.sf.saxon.style.XSLParam;
import net.sf.saxon.style.XSLWhen;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

/**
 * A saxon:iterate element in the stylesheet: iterates over the items selected by its select
 * attribute, with the xsl:param children as parameters that keep their values from one item to
 * the next unless a saxon:continue changes them, and an optional saxon:finally child that is
 * evaluated when all items have been processed. Compiles to an {@link IterateInstr}.
 */

public class SaxonIterate extends ExtensionInstruction {

    private Expression select;

    /**
     * The iteration parameters are written as xsl:param children
     */
    protected boolean mayContainParam(String attName) {
        return true;
    }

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
        if (selectAtt == null) {
            reportAbsence("select");
            // After the missing attribute is reported, select is set to an empty sequence so that
            // validate and compile still find an expression to type-check and wrap.
            select = Literal.makeEmptySequence();
        } else {
            select = makeExpression(selectAtt);
        }
    }

    /**
     * Check the children: the xsl:param elements (which must come first) are not required;
     * saxon:finally, if present, comes last (xsl:fallback apart)
     */
    public void validate(Declaration decl) throws XPathException {
        select = typeCheck("select", select);
        boolean seenFinally = false;
        SequenceIterator kids = iterateAxis(Axis.CHILD);
        NodeInfo child;
        while ((child = (NodeInfo) kids.next()) != null) {
            if (child instanceof XSLFallback) {
                continue;
            }
            // Any child after saxon:finally other than xsl:fallback is an error, and that includes
            // a second saxon:finally.
            if (seenFinally) {
                compileError("saxon:finally must be the last child of saxon:iterate", "XTSE0010");
            }
            if (child instanceof XSLParam) {
                XSLParam param = (XSLParam) child;
                // Every iteration parameter must be optional; a required one is a static error.
                if (param.isRequiredParam()) {
                    compileError("A parameter of saxon:iterate must not be required", "XTSE0020");
                }
            } else if (child instanceof SaxonFinally) {
                seenFinally = true;
            }
        }
    }

    /**
     * Find the parameter of this iteration that has a given name
     * @param name the name of the parameter
     * @return the xsl:param child with that name, or null if there is none
     */
    public XSLParam getParameter(StructuredQName name) {
        SequenceIterator kids = iterateAxis(Axis.CHILD);
        NodeInfo child;
        try {
            while ((child = (NodeInfo) kids.next()) != null) {
                if (child instanceof XSLParam && ((XSLParam) child).getVariableQName().equals(name)) {
                    return (XSLParam) child;
                }
            }
        } catch (XPathException e) {
            // A failure while reading the children gives the same result as finding no parameter
            // with that name.
            return null;
        }
        return null;
    }

    /**
     * Find the saxon:iterate whose body ends with a given saxon:break or saxon:continue. The
     * instruction must be the last instruction (xsl:fallback apart) of the body, or of an xsl:if,
     * xsl:when or xsl:otherwise that is itself in such a position.
     * @param inst the saxon:break or saxon:continue element
     * @param name the name of the instruction, for the error message
     * @return the saxon:iterate element
     * @throws XPathException if the instruction is not in such a position
     */
    static SaxonIterate findIteration(StyleElement inst, String name) throws XPathException {
        NodeInfo node = inst;
        while (true) {
            // At each level of the climb, any following sibling other than xsl:fallback or
            // saxon:finally makes the instruction misplaced.
            SequenceIterator following = node.iterateAxis(Axis.FOLLOWING_SIBLING);
            NodeInfo sib;
            while ((sib = (NodeInfo) following.next()) != null) {
                if (!(sib instanceof XSLFallback || sib instanceof SaxonFinally)) {
                    misplaced(inst, name);
                }
            }
            NodeInfo parent = node.getParent();
            if (parent instanceof SaxonIterate) {
                return (SaxonIterate) parent;
            } else if (parent instanceof XSLIf) {
                // Inside xsl:if, the climb moves to the xsl:if, which must then be last within its
                // own parent.
                node = parent;
            } else if (parent instanceof XSLWhen || parent instanceof XSLOtherwise) {
                // From xsl:when or xsl:otherwise, the climb skips to the enclosing xsl:choose, so
                // the whole xsl:choose must be in final position.
                node = parent.getParent();
            } else {
                misplaced(inst, name);
                // misplaced always throws, so this return is never reached.
                return null;
            }
        }
    }

    private static void misplaced(StyleElement inst, String name) throws XPathException {
        XPathException err = new XPathException(name + " must be the last instruction of the body of saxon:iterate" +
                " (or of an xsl:if or xsl:choose in that position)");
        err.setErrorCode("XTSE0010");
        err.setLocator(inst);
        err.setIsStaticError(true);
        throw err;
    }

    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        List<Expression> params = new ArrayList<Expression>();
        List<NodeInfo> body = new ArrayList<NodeInfo>();
        Expression finallyExp = null;
        SequenceIterator kids = iterateAxis(Axis.CHILD);
        NodeInfo child;
        while ((child = (NodeInfo) kids.next()) != null) {
            if (child instanceof XSLParam) {
                // Parameters are compiled in document order, and a parameter that compiles to null
                // is left out of the initial block.
                Expression p = ((StyleElement) child).compile(exec, decl);
                if (p != null) {
                    params.add(p);
                }
            } else if (child instanceof SaxonFinally) {
                finallyExp = ((SaxonFinally) child).compile(exec, decl);
            } else {
                // Everything that is neither a parameter nor saxon:finally, xsl:fallback included,
                // goes into the body.
                body.add(child);
            }
        }
        Expression action = compileSequenceConstructor(exec, decl, new ListIterator(body), true);
        if (action == null) {
            action = Literal.makeEmptySequence();
        }
        // With no parameters, initially is null rather than an empty block.
        Expression initially = (params.isEmpty() ? null : Block.makeBlock(params));
        IterateInstr iterate = new IterateInstr(select, initially, action, finallyExp);
        iterate.setContainer(this);
        return iterate;
    }

}
