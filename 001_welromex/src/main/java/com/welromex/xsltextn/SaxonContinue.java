package com.welromex.xsltextn;

import com.welromex.expr.NextIteration;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.style.XSLFallback;
import net.sf.saxon.style.XSLParam;
import net.sf.saxon.style.XSLWithParam;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:continue element in the stylesheet: gives new values, in its xsl:with-param children,
 * to the parameters of the containing saxon:iterate for the processing of the next item. It must
 * be the last instruction of the body of the iteration. Compiles to a {@link NextIteration}.
 */

public class SaxonContinue extends ExtensionInstruction {

    /**
     * Set by validate; stays null when no containing iteration is found, and postValidate then
     * does nothing.
     */
    private SaxonIterate iteration;

    public void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        for (int a = 0; a < atts.getLength(); a++) {
            checkUnknownAttribute(atts.getNameCode(a));
        }
    }

    /**
     * Check the position of the instruction, and that each xsl:with-param child names a
     * parameter of the iteration (and no tunnel parameter)
     */
    public void validate(Declaration decl) throws XPathException {
        iteration = SaxonIterate.findIteration(this, "saxon:continue");
        SequenceIterator kids = iterateAxis(Axis.CHILD);
        NodeInfo child;
        while ((child = (NodeInfo) kids.next()) != null) {
            if (child instanceof XSLWithParam) {
                XSLWithParam wp = (XSLWithParam) child;
                // A tunnel parameter is reported without the name check, so each child gives at
                // most one error.
                if (wp.isTunnelParam()) {
                    compileError("The parameters of saxon:continue must not be tunnel parameters", "XTSE0020");
                } else if (iteration.getParameter(wp.getVariableQName()) == null) {
                    compileError("Parameter " + wp.getVariableDisplayName() +
                            " is not declared in the containing saxon:iterate", "XTSE0680");
                }
            } else if (!(child instanceof XSLFallback)) {
                compileError("Only xsl:with-param is allowed within saxon:continue", "XTSE0010");
            }
        }
    }

    /**
     * Check each new value against the type declared for its parameter, converting it where the
     * function conversion rules allow (nothing to check when the instruction is misplaced)
     */
    public void postValidate() throws XPathException {
        if (iteration == null) {
            return;
        }
        SequenceIterator kids = iterateAxis(Axis.CHILD);
        NodeInfo child;
        while ((child = (NodeInfo) kids.next()) != null) {
            if (child instanceof XSLWithParam) {
                XSLParam param = iteration.getParameter(((XSLWithParam) child).getVariableQName());
                // A parameter with no declared type accepts any value, so there is nothing to
                // check.
                if (param != null && param.getRequiredType() != null) {
                    ((XSLWithParam) child).checkAgainstRequiredType(param.getRequiredType());
                }
            }
        }
    }

    /**
     * Each new value is given the slot number of the iteration parameter that it replaces
     */
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        NextIteration next = new NextIteration();
        next.setContainer(this);
        WithParam[] params = getWithParamInstructions(exec, decl, false, next);
        for (int i = 0; i < params.length; i++) {
            XSLParam param = iteration.getParameter(params[i].getVariableQName());
            // Taking the iteration parameter's slot makes the new value overwrite that parameter
            // for the next item.
            params[i].setSlotNumber(param.getSlotNumber());
        }
        next.setParameters(params);
        return next;
    }

}
