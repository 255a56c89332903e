/*
 * Turns a saxon:param element inside xs:appinfo into a global parameter on the enclosing schema.
 * prepareAttributes checks placement and attributes, parses the as type and the select expression
 * against a static context built from this element, and type-checks the expression. It then
 * evaluates the expression once at schema-compile time and registers a GlobalParam whose select is
 * a literal holding that value. makeSequenceType and makeQName turn parse failures into schema
 * errors.
 */
package com.welromex.schema.sdoc;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.TypeChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

public class SaxonParam extends AnnotationParent {

    /**
     * Process the attributes of this element
     *
     * @throws SchemaException if attributes are invalid
     */

    public void prepareAttributes() throws SchemaException {

        // Only the immediate parent is checked, and only by its name-pool fingerprint.
        if (getParent().getFingerprint() != StandardNames.XS_APPINFO) {
            error("The saxon:param element is allowed only as a child of xs:appinfo");
        }

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"as", "name", "select"};
        allowAttributes(atts, allowed);
        requireAttribute(atts, "name");
        // makeQName throws SchemaException on a malformed name, which leaves the method before any
        // parameter is registered.
        String name = atts.getValue("", "name");
        StructuredQName qName = makeQName(name);
        String as = atts.getValue("", "as");
        // A missing as means any sequence, and a missing select means the empty sequence, so a
        // bare saxon:param with only name="p" yields p with an empty default.
        if (as == null) {
            as = "item()*";
        }
        String select = atts.getValue("", "select");
        if (select == null) {
            select = "()";
        }

        // The context carries this element's namespace bindings and base URI, so prefixes in as
        // and select resolve as they do in the schema document.
        XPathStaticContext env = new XPathStaticContext(getConfiguration());
        env.setNamespaceResolver(makeNamespaceContext());
        env.setBaseURI(getBaseURI());

        SequenceType requiredType = makeSequenceType(as, env);

        // If error returns after reporting an XPathException, the parameter is still registered,
        // with this empty default.
        ValueRepresentation defaultValue = EmptySequence.getInstance();
        try {
            Expression expr = ExpressionTool.make(select, env, env, 0, Token.EOF, getLineNumber(), false);
            expr.setContainer(env);
            RoleLocator role = new RoleLocator(RoleLocator.PARAM, name, 0);
            ExpressionVisitor visitor = ExpressionVisitor.make(env, env.getExecutable());
            ItemType contextItemType = Type.ITEM_TYPE;
            expr = visitor.typeCheck(expr, contextItemType);
            // The select result must match the declared type; the RoleLocator names the parameter
            // in any type error.
            expr = TypeChecker.staticTypeCheck(expr, requiredType, false, role, visitor);
            // Slots for variables local to select are allocated in a fresh SlotManager. A stack
            // frame of that size is opened before iterate, so evaluation finds those slots.
            SlotManager stackFrameMap = getConfiguration().makeSlotManager();
            ExpressionTool.allocateSlots(expr, stackFrameMap.getNumberOfVariables(), stackFrameMap);
            XPathContext dynamicContext = new Controller(getConfiguration()).newXPathContext();
            dynamicContext = dynamicContext.newCleanContext();
            ((XPathContextMajor) dynamicContext).openStackFrame(stackFrameMap);
            defaultValue = SequenceExtent.makeSequenceExtent(expr.iterate(dynamicContext));

        } catch (XPathException e) {
            error(e.getMessage());
        }
        GlobalParam param = new GlobalParam();
        param.setVariableQName(qName);
        param.setRequiredType(requiredType);
        // Wrapping the computed value as a Literal fixes the default to the value above, instead
        // of running select again later.
        param.setSelectExpression(new Literal(Value.asValue(defaultValue)));
        getXSDSchema().addGlobalParam(param);
    }

    /**
     * Parses a SequenceType string such as item()* using the given static context; if error
     * returns after a parse failure, ANY_SEQUENCE is used instead.
     */
    public SequenceType makeSequenceType(String sequenceType, StaticContext env)
            throws SchemaException {
        try {
            ExpressionParser parser = new ExpressionParser();
            parser.setLanguage(0, DecimalValue.TWO);
            return parser.parseSequenceType(sequenceType, env);
        } catch (XPathException err) {
            error(err.getMessage());
        }
        return SequenceType.ANY_SEQUENCE;
    }

    /**
     * Make a name from a lexical QName
     *
     * @param lexicalQName the QName as written, in the form "[prefix:]localname"
     * @return the StructuredQName object
     * @throws SchemaException
     *          if the QName is malformed
     */

    public final StructuredQName makeQName(String lexicalQName) throws SchemaException {
        try {
            StructuredQName qName = StructuredQName.fromLexicalQName(lexicalQName, false, getConfiguration().getNameChecker(), this);
            return qName;
        } catch (XPathException e) {
            // Error codes are rewritten to XSLT static codes: FONS0004 becomes XTSE0280, FOCA0002
            // or a missing code becomes XTSE0020, and any other code is kept.
            e.setIsStaticError(true);
            String code = e.getErrorCodeLocalPart();
            if ("FONS0004".equals(code)) {
                e.setErrorCode("XTSE0280");
            } else if ("FOCA0002".equals(code)) {
                e.setErrorCode("XTSE0020");
            } else if (code == null) {
                e.setErrorCode("XTSE0020");
            }
            throw new SchemaException(e);
        }
    }

}
