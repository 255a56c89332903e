/*
 * Walks a template body recursively, sorting each sub-expression into streaming actions that run
 * before the matched node's children are processed (leftAction) or after them (rightAction). The
 * first construct that consumes the children (apply-templates with implicit select, copy-of of "."
 * or child::node(), value-of ".", atomizing or string()) records how the children are processed in
 * processChildren and flips beforeChildren. From then on every action goes to the after list, and
 * a second such construct is rejected. Constructs that cannot be streamed raise XPathException,
 * mostly with code SXST0060. The caller runs invert, sets the stack frame, then reads the two
 * lists, the child-processing code and the mode.
 */
package com.welromex.stream;

import com.welromex.stream.action.InstructionAction;
import com.welromex.stream.action.LeftAction;
import com.welromex.stream.action.PopFromStackAction;
import com.welromex.stream.action.PushPositionAction;
import com.welromex.stream.action.RightAction;
import com.welromex.stream.action.StackIteratorAction;
import com.welromex.stream.action.StackMappingAction;
import com.welromex.stream.action.StreamingAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.MappingExpression;
import net.sf.saxon.expr.ParentNodeExpression;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.functions.BaseURI;
import net.sf.saxon.functions.BooleanFn;
import net.sf.saxon.functions.Existence;
import net.sf.saxon.functions.NamePart;
import net.sf.saxon.functions.Nilled;
import net.sf.saxon.functions.Position;
import net.sf.saxon.functions.StringFn;
import net.sf.saxon.instruct.ApplyImports;
import net.sf.saxon.instruct.ApplyTemplates;
import net.sf.saxon.instruct.Block;
import net.sf.saxon.instruct.Copy;
import net.sf.saxon.instruct.CopyOf;
import net.sf.saxon.instruct.DivisibleInstruction;
import net.sf.saxon.instruct.Instruction;
import net.sf.saxon.instruct.ParentNodeConstructor;
import net.sf.saxon.instruct.ResultDocument;
import net.sf.saxon.instruct.SimpleContentConstructor;
import net.sf.saxon.instruct.SimpleNodeConstructor;
import net.sf.saxon.instruct.SlotManager;
import net.sf.saxon.om.Axis;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.RuleTarget;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;

/**
 * Analyses the body of a template rule to decide whether it is streamable, and if it is,
 * inverts it into lists of streaming actions to be performed before and after the
 * children of the matched node are processed.
 */

public class TemplateInversion implements RuleTarget {

    /**
     * The whole template body; it is also the locator for the error raised in setDrillAction.
     */
    private Expression exp;
    /**
     * Stays SKIP_CHILDREN unless some construct in the body consumes the children through
     * setDrillAction.
     */
    private int processChildren = SKIP_CHILDREN;
    /**
     * Set only when children are processed by apply-templates; otherwise it stays null.
     */
    private Mode processChildrenMode;
    private List<StreamingAction> leftAction = new ArrayList<StreamingAction>(4);
    private List<StreamingAction> rightAction = new ArrayList<StreamingAction>(4);

    /**
     * Picks the list that currentActionList returns; setDrillAction turns it false, and it never
     * turns back.
     */
    private boolean beforeChildren = true;

    /**
     * Null until setStackFrame is called; the built-in templates get SlotManager.EMPTY in the
     * static block.
     */
    private SlotManager stackFrame = null;

    /**
     * Codes stored in processChildren, naming how the matched node's children are handled; explain
     * turns each into a name.
     */
    public final static int APPLY_CHILDREN = 1;
    public final static int COPY_OF_CHILDREN = 2;
    public final static int SKIP_CHILDREN = 3;
    public final static int VALUE_OF_CHILDREN = 4;
    public final static int COPY_OF_SELF = 5;
    public final static int NEXT_MATCH = 6;

    /**
     * Construct an action object for a template rule
     *
     * @param exp the expression to be turned into a streaming action
     */

    public TemplateInversion(Expression exp) {
        this.exp = exp;
    }

    /**
     * Process the expression to construct the streaming action.
     *
     * @param nodeTest the node test which defines the selection of nodes matched
     *                 by this template rule
     * @throws XPathException if the template body is not streamable. The exception
     *                        message gives the reason.
     */

    public void invert(NodeTest nodeTest) throws XPathException {
        // The node test reaches only the Copy branch, which uses it to decide whether the copied
        // node can have content.
        invertExpression(exp, nodeTest);
    }


    private void invertExpression(Expression exp, NodeTest nodeTest) throws XPathException {
        try {

            // Checked first, so xsl:apply-imports or xsl:next-match is rejected before any later
            // branch can accept it.
            if (exp instanceof ApplyImports) {
                // xsl:next-match and xsl:apply-imports are not supported in streaming templates
                XPathException err = new XPathException(
                        "Template is not streamable: xsl:next-match and xsl:apply-imports are not supported");
                err.setLocator(exp);
                err.setErrorCode("SXST0060");
                throw err;

            } else if (!ExpressionTool.dependsOnFocus(exp)) {
                // Anything that ignores the focus can run whole as one instruction, in whichever
                // list is current.
                currentActionList().add(new InstructionAction(exp));

            } else if (isNonNavigating(exp)) {
                currentActionList().add(new InstructionAction(exp));

            } else if (exp instanceof Position) {
                currentActionList().add(new InstructionAction(exp));

            } else if (exp instanceof Block) {
                // Children are inverted in document order, so instructions after the
                // child-consuming one fall into the after list.
                Iterator<Expression> iter = exp.iterateSubExpressions();
                while (iter.hasNext()) {
                    Expression sub = (Expression) iter.next();
                    invertExpression(sub, nodeTest);
                }

            } else if (exp instanceof LetExpression) {
                Expression select = ((LetExpression) exp).getSequence();
                Expression action = ((LetExpression) exp).getAction();
                // Only one of the let's two parts may descend into the children; the other must be
                // evaluable without descending.
                boolean ds = drillsDown(select);
                boolean da = drillsDown(action);
                if (ds && da) {
                    XPathException err = new XPathException("Only one sub-expression is allowed to access descendant nodes");
                    err.setLocator(exp);
                    err.setErrorCode("SXST0060");
                    throw err;
                } else if (ds && !da) {
                    // The Left and Right actions bracket the actions of the descending part, so
                    // the let's own work surrounds the child processing.
                    currentActionList().add(new LeftAction((DivisibleInstruction) exp));
                    invertExpression(select, nodeTest);
                    currentActionList().add(new RightAction((DivisibleInstruction) exp));
                } else if (da && !ds) {
                    currentActionList().add(new LeftAction((DivisibleInstruction) exp));
                    invertExpression(action, nodeTest);
                    currentActionList().add(new RightAction((DivisibleInstruction) exp));
                    ((LetExpression) exp).setEvalBeforeChildren(true);
                } else {
                    // Neither part descends, so the whole let is run as one instruction.
                    currentActionList().add(new InstructionAction(exp));
                }

            } else if (exp instanceof DivisibleInstruction) {
                DivisibleInstruction inst = (DivisibleInstruction) exp;
                // The LeftAction is added before the content is inverted, so it always lands in
                // the list that is current at this point.
                currentActionList().add(new LeftAction(inst));

                if (exp instanceof Copy) {
                    int kind = nodeTest.getNodeKindMask();
                    // Bit test on the node-kind mask: a node test that can match only attributes,
                    // say, has neither the document nor the element bit, so the Copy's content is
                    // not inverted and only the bracketing actions are added.
                    if ((kind & ((1 << Type.DOCUMENT) | (1 << Type.ELEMENT))) != 0) {
                        invertExpression(((Copy) exp).getContentExpression(), nodeTest);
                    }
                } else if (exp instanceof ParentNodeConstructor) {
                    invertExpression(((ParentNodeConstructor) exp).getContentExpression(), nodeTest);

                } else if (exp instanceof ResultDocument) {
                    invertExpression(((ResultDocument) exp).getContentExpression(), nodeTest);

                } else if (exp instanceof SimpleNodeConstructor) {
                    SimpleNodeConstructor vo = (SimpleNodeConstructor) exp;
                    Expression select = vo.getSelect();
                    // A select that does not navigate downwards runs whole between the
                    // constructor's Left and Right actions.
                    if (isNonNavigating(vo.getSelect())) {
                        currentActionList().add(new InstructionAction(exp));
                    } else {
                        invertExpression(select, nodeTest);
                    }

                } else if (exp instanceof SimpleContentConstructor) {
                    Expression sep = ((SimpleContentConstructor) exp).getSeparatorExpression();
                    Expression select = ((SimpleContentConstructor) exp).getSelectExpression();
                    // With a zero-length separator the select is inverted in place. Failing that,
                    // only a select of "." is allowed, and it reads the children's value.
                    if (sep instanceof StringLiteral && ((StringLiteral) sep).getStringValue().equals("")) {
                        invertExpression(((SimpleContentConstructor) exp).getSelectExpression(), nodeTest);
                    } else if (select instanceof ContextItemExpression) {
                        setDrillAction(VALUE_OF_CHILDREN);
                    } else {
                        XPathException err = new XPathException(
                                "Cannot stream a simple node constructor unless the separator is a zero-length string");
                        err.setLocator(exp);
                        err.setErrorCode("SXST0060");
                        throw err;
                    }

                } else if (exp instanceof CopyOf) {
                    Expression select = ((CopyOf) exp).getSelectExpression();
                    // Attributes can be copied without descending, so the copy-of runs as a single
                    // instruction.
                    if (select instanceof AxisExpression && ((AxisExpression) select).getAxis() == Axis.ATTRIBUTE) {
                        // E.g. xsl:copy-of select="@*"
                        currentActionList().add(new InstructionAction(exp));
                    } else if (select instanceof ContextItemExpression) {
                        // copy-of select="." copies the whole matched node, and
                        // select="child::node()" copies its children. Both use up the children's
                        // single pass.
                        setDrillAction(COPY_OF_SELF);
                    }
                    else if (select instanceof AxisExpression
                            && ((AxisExpression) select).getAxis() == Axis.CHILD
                            && ((AxisExpression) select).getNodeTest() instanceof AnyNodeTest) {
                        setDrillAction(COPY_OF_CHILDREN);
                    } else {
                        // Any other select is inverted recursively, so it must itself be one of
                        // the forms accepted here.
                        invertExpression(select, nodeTest);
                    }
                } else if (exp instanceof Atomizer) {
                    // Atomizing, or calling string(), is treated as reading the string value of
                    // the children.
                    setDrillAction(VALUE_OF_CHILDREN);
                } else if (exp instanceof StringFn) {
                    setDrillAction(VALUE_OF_CHILDREN);
                } else {
                    // This branch sets no error code; the catch below only adds the locator.
                    throw new XPathException("Unknown kind of DivisibleInstruction", exp);
                }

                // The current list is read again here. If the content consumed the children, the
                // RightAction goes to the after list and so runs once the children have been
                // processed.
                currentActionList().add(new RightAction(inst));

                if (exp instanceof Atomizer) {
                    // Added straight to the after list, after the RightAction, whatever the
                    // current list is.
                    rightAction.add(new PopFromStackAction());
                }

            } else if (exp instanceof ApplyTemplates) {
                ApplyTemplates at = (ApplyTemplates) exp;
                // Only apply-templates with the implicit child selection hands the children on. A
                // missing mode means the rule manager's default mode, which must be streamable.
                if (at.isImplicitSelect()) {
                    setDrillAction(TemplateInversion.APPLY_CHILDREN);
                    processChildrenMode = at.getMode();
                    if (processChildrenMode == null) {
                        processChildrenMode = exp.getExecutable().getRuleManager().getDefaultMode();
                    }
                    if (!processChildrenMode.isStreamable()) {
                        XPathException err = new XPathException(
                                "In a streamable template, children must be processed in a streamable mode");
                        err.setLocator(exp);
                        err.setErrorCode("SXST0060");
                        throw err;
                    }
                } else if (isNonNavigating(at.getSelectExpression())) {
                    // An explicit select that does not navigate downwards, such as select="@*",
                    // runs as one instruction without touching the children.
                    currentActionList().add(new InstructionAction(exp));
                } else {
                    XPathException err = new XPathException(
                            "Template is not streamable: invalid call to apply-templates");
                    err.setLocator(exp);
                    err.setErrorCode("SXST0060");
                    throw err;
                }

            } else if (exp instanceof MappingExpression) {
                // Simple mapping chains become push, map and pop actions on a stack, built by
                // generateStackOperation.
                generateStackOperation((MappingExpression) exp);

            } else {
                // The message names the construct: an instruction's display name, a function
                // call's name, or else the class name.
                String construct = "expression " + exp.getClass().getName();
                if (exp instanceof Instruction) {
                    construct = "instruction " +
                            exp.getExecutable()
                                    .getConfiguration()
                                    .getNamePool()
                                    .getDisplayName(((Instruction) exp).getInstructionNameCode());
                } else if (exp instanceof FunctionCall) {
                    construct = "a call to function " + ((FunctionCall) exp).getDisplayName() + "()";
                }

                XPathException err = new XPathException("A streaming template cannot contain " + construct);
                err.setLocator(exp);
                err.setErrorCode("SXST0060");
                throw err;
            }
        } catch (XPathException e) {
            // Each enclosing recursive call catches the same exception again and passes its own
            // expression to setLocator.
            e.setLocator(exp);
            throw e;
        }
    }

    private List<StreamingAction> currentActionList() {
        return beforeChildren ? leftAction : rightAction;
    }

    /**
     * Pushes for the whole chain come first, followed by a single pop that closes it.
     */
    private void generateStackOperation(MappingExpression exp) throws XPathException {
        generateStackOperationInternal(exp);
        currentActionList().add(new PopFromStackAction());
    }

    /**
     * Recurses on the first sub-expression before adding its own mapping action, so the actions
     * run from the innermost outwards. Say M2 has M1 as its first sub-expression and M1 has
     * position(): the result is PushPositionAction, StackMappingAction(M1),
     * StackMappingAction(M2), then the pop added by the caller.
     */
    private void generateStackOperationInternal(Expression exp) throws XPathException {
        if (exp instanceof MappingExpression) {
            Expression op = exp.iterateSubExpressions().next();
            generateStackOperationInternal(op);
            currentActionList().add(new StackMappingAction((MappingExpression) exp));
        } else if (exp instanceof Atomizer && ((Atomizer) exp).getBaseExpression() instanceof ContextItemExpression) {
            // These lists are named explicitly, not taken from currentActionList. setDrillAction
            // runs between the two adds, so the LeftAction runs before the children and the
            // RightAction after them.
            leftAction.add(new LeftAction((DivisibleInstruction) exp));
            setDrillAction(VALUE_OF_CHILDREN);
            rightAction.add(new RightAction((DivisibleInstruction) exp));
        } else if (exp instanceof Position) {
            currentActionList().add(new PushPositionAction());
        } else if (isUpwardsExpression(exp)) {
            currentActionList().add(new StackIteratorAction(exp));
        } else {
            // Raised without an error code.
            throw new XPathException("Cannot use expression " + exp.getClass().getName() + " in a streaming template");
        }
    }

    /**
     * Test whether an expression contains a construct that drills down to the descendants
     * of the context item. This is used because only one subexpression of a LetExpression
     * is permitted to drill down.
     *
     * @param exp the expression to inspect
     * @return true if the expression (or any of its descendants) contains a construct
     * that drills down into the descendants of the context item.
     */

    private boolean drillsDown(Expression exp) {
        // An expression that does not depend on the focus cannot reach the children.
        if (!ExpressionTool.dependsOnFocus(exp)) {
            return false;
        }
        // A bare "." or an axis step counts as drilling down; ancestor steps are still counted,
        // since this test is coarse, but attribute steps are not.
        if (exp instanceof ContextItemExpression
                || (exp instanceof AxisExpression && !isNonNavigating(exp))) {
            return true;
        }
        Iterator<Expression> iter = exp.iterateSubExpressions();
        while (iter.hasNext()) {
            Expression sub = (Expression) iter.next();
            // Only sub-expressions that depend on the focus and navigate are searched further; any
            // one that drills down is enough to answer true.
            if (ExpressionTool.dependsOnFocus(sub) && !isNonNavigating(sub) && drillsDown(sub)) {
                return true;
            }
        }
        return false;
    }

    private void setDrillAction(int action) throws XPathException {
        // The children can be consumed only once. The error's locator is the whole template, and
        // the catch in invertExpression then sets it again.
        if (!beforeChildren) {
            XPathException err =
                    new XPathException("In a streamable template, cannot process the children more than once");
            err.setErrorCode("SXST0060");
            err.setLocator(exp);
            throw err;
        }
        beforeChildren = false;
        processChildren = action;
    }

    /**
     * Set the stack frame map needed to evaluate stacked expressions. If there are no
     * variables, the method can be called with the value {@link SlotManager#EMPTY}.
     *
     * @param frame the stack frame map, allocating slots to variables if they are
     *              present.
     */

    public void setStackFrame(SlotManager frame) {
        stackFrame = frame;
    }

    /**
     * Get the stack frame map needed to evaluate stacked expressions.
     *
     * @return the stack frame map, allocating slots to variables if they are
     * present.
     */

    public SlotManager getStackFrame() {
        return stackFrame;
    }

    public List<StreamingAction> getLeftAction() {
        return leftAction;
    }

    public List<StreamingAction> getRightAction() {
        return rightAction;
    }

    public int getChildProcess() {
        return processChildren;
    }

    public Mode getProcessChildrenMode() {
        return processChildrenMode;
    }

    /**
     * Ask if an expression is non-navigating, that is, if it can be evaluated without
     * navigating downwards from the context node. The test may be overly restrictive.
     */

    private static boolean isNonNavigating(Expression exp) {
        // Checks run in order. The first that proves the expression non-navigating returns true,
        // and a check that fails falls through to the later ones.
        if (!ExpressionTool.dependsOnFocus(exp)) {
            return true;
        }
        if (exp instanceof Position) {
            return true;
        }
        if (exp instanceof NamePart ||
                exp instanceof BaseURI ||
                exp instanceof BooleanFn ||
                exp instanceof Existence ||
                exp instanceof Nilled) {
            FunctionCall fc = (FunctionCall) exp;
            // Applied to ".", to an upward path, or to no argument at all, these functions read
            // only the node itself or its ancestors. The zero-argument test comes first, so
            // getArguments()[0] is never read on an empty argument list.
            if (fc.getNumberOfArguments() == 0 ||
                    fc.getArguments()[0] instanceof ContextItemExpression) {
                return true;
            }
            if (isUpwardsExpression(fc.getArguments()[0])) {
                return true;
            }
        }
        if (exp instanceof AxisExpression &&
                ((AxisExpression) exp).getAxis() == Axis.ATTRIBUTE) {
            return true;
        }
        // The path may start with an upward axis and end with a non-navigating step. For ../@id,
        // the first step uses the parent axis, and the remaining step is an attribute step, which
        // is non-navigating.
        if (exp instanceof SlashExpression) {
            Expression last = ((SlashExpression) exp).getLastStep();
            if (isNonNavigating(last)) {
                Expression first = ((SlashExpression) exp).getFirstStep();
                if (first instanceof AxisExpression) {
                    int ax = ((AxisExpression) first).getAxis();
                    return (ax == Axis.PARENT || ax == Axis.ANCESTOR || ax == Axis.ANCESTOR_OR_SELF) &&
                            isNonNavigating(((SlashExpression) exp).getRemainingSteps());
                }
                return false;
            }
        }
        if (exp instanceof SimpleContentConstructor) {
            return isNonNavigating(((SimpleContentConstructor) exp).getSelectExpression());
        }
        // An expression with no intrinsic dependency on the focus is non-navigating when all its
        // sub-expressions are; this clause recurses into each of them.
        if (exp.getIntrinsicDependencies() == 0) {
            Iterator<Expression> subi = exp.iterateSubExpressions();
            while (subi.hasNext()) {
                Expression sub = subi.next();
                if (!isNonNavigating(sub)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Ask if an expression selects only along upward axes (parent, ancestor, ancestor-or-self).
     * @param exp the expression to be tested
     * @return true if the expression is one of a permitted set of upwards expressions
     */

    private static boolean isUpwardsExpression(Expression exp) {
        // The expression is upward when it is a single step on the parent, ancestor or
        // ancestor-or-self axis, or a path whose controlling and controlled parts are both upward.
        // For example, ancestor::x/.. qualifies, and ancestor::x/child::y does not.
        if (exp instanceof AxisExpression) {
            int axis = ((AxisExpression) exp).getAxis();
            return axis == Axis.PARENT || axis == Axis.ANCESTOR || axis == Axis.ANCESTOR_OR_SELF;
        } else if (exp instanceof ParentNodeExpression) {
            return true;
        } else if (exp instanceof PathExpression) {
            return isUpwardsExpression(((PathExpression) exp).getControllingExpression())
                && isUpwardsExpression(((PathExpression) exp).getControlledExpression());
        } else {
            return false;
        }
    }

    /**
     * Writes the location, then a beforeDescent element listing the left actions, a
     * processChildren element carrying the action's name, and an afterDescent element listing the
     * right actions.
     */
    public void explain(ExpressionPresenter presenter) {
        presenter.emitAttribute("line", exp.getLineNumber() + "");
        presenter.emitAttribute("module", exp.getSystemId());
        presenter.startElement("beforeDescent");
        for (StreamingAction act : leftAction) {
            act.explain(presenter);
        }
        presenter.endElement();
        presenter.startElement("processChildren");
        String action;
        switch (processChildren) {
            case APPLY_CHILDREN:
                action = "applyTemplates";
                break;
            case COPY_OF_CHILDREN:
                action = "copyOfChildren";
                break;
            case SKIP_CHILDREN:
                action = "skipChildren";
                break;
            case VALUE_OF_CHILDREN:
                action = "valueOfChildren";
                break;
            case COPY_OF_SELF:
                action = "copyOfSelf";
                break;
            case NEXT_MATCH:
                action = "nextMatch";
                break;
            default:
                // Any value other than the six codes is reported as "????".
                action = "????";
        }
        presenter.emitAttribute("action", action);
        presenter.endElement();
        presenter.startElement("afterDescent");
        for (StreamingAction act : rightAction) {
            act.explain(presenter);
        }
        presenter.endElement();
    }

    /**
     * Static placeholder for the built-in template rule for elements and document nodes
     */

    public final static TemplateInversion BUILT_IN_DOCUMENT_TEMPLATE =
            new TemplateInversion(new Literal(EmptySequence.getInstance()));

    /**
     * Like the document template above, this one has an empty body, so both of its action lists
     * stay empty.
     */
    public final static TemplateInversion BUILT_IN_ELEMENT_TEMPLATE =
            new TemplateInversion(new Literal(EmptySequence.getInstance()));

    static {
        // invert is never run on the built-ins. They are set directly to apply templates to the
        // children, with an empty stack frame; their mode stays null.
        BUILT_IN_DOCUMENT_TEMPLATE.processChildren = APPLY_CHILDREN;
        BUILT_IN_DOCUMENT_TEMPLATE.setStackFrame(SlotManager.EMPTY);
        BUILT_IN_ELEMENT_TEMPLATE.processChildren = APPLY_CHILDREN;
        BUILT_IN_ELEMENT_TEMPLATE.setStackFrame(SlotManager.EMPTY);
    }


}
