package com.welromex.validate;

import com.welromex.schema.Assertion;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.tree.wrapper.VirtualCopy;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Whitespace;

/**
* A Filter in the receiver chain that validates element and attribute events.
*
* <p>This class handles all the checking of contents of an element. It maintains a stack of
* content validators, one for each currently open element, and evaluates any assertions
* defined on complex types.</p>
*/

public class ValidationStack extends ValidatingFilter {

    /**
     * Holds one ContentValidator per open element, innermost on top. When it is empty, the next
     * startElement is treated as the top-level element of the document.
     */
    private Stack stack = new Stack();

    /**
     * Tells whether startContent() has been sent for the element on top of the stack. It is reset
     * to false on every child push, so characters(), endElement() and a child's startElement()
     * send it first if it is still missing.
     */
    private boolean contentStarted = false;

    private Receiver outputReceiver;
        // the next receiver to which events are to be sent.

    private ContentValidator initialValidator;
        // used when this validation stack is set directly by setInitialValidator()

    private SchemaType xsiType;
        // Value of any xsi:type attribute on the current element

    private ConstraintChecker constraintChecker;

    private StartTagBufferEE startTagBuffer;

    private List xsiValidationErrors;
        // Errors found while examining xsi:xxx attributes

    private int initialValidationMode;

    private SchemaType initialType;
    
    private boolean isNilled = false;

    /**
     * -1 means no top-level element name is required.
     */
    private int topLevelElement = -1;

    /**
     * Holds the tree of the outermost open element whose type has assertions. It is null while no
     * such element is open.
     */
    private TinyBuilder builder;
    /**
     * Counts the elements currently open in builder. When it returns to 0, the outermost such
     * element has ended.
     */
    private int builderDepth;

    /**
     * Null means statistics are not kept. Otherwise it maps each schema component to the number of
     * times it was used.
     */
    private Map<SchemaComponent, Integer> statistics;


    /**
    * create a ValidationStack. This is a filter which acts on events representing element and attribute nodes,
    * validating against a given type.
    * @param out  The receiver to which results of validation are written
    * @param initialValidationMode The initial setting of the validation mode (eg. strict or lax)
    * @param initialType The type against which validation is to take place, or null if the type
    * is to be determined from the element declaration
    */

    public ValidationStack(Receiver out,
                           int initialValidationMode,
                           SchemaType initialType) {
        outputReceiver = out;
        setUnderlyingReceiver(out);
        this.initialValidationMode = initialValidationMode;
        this.initialType = initialType;
        // This call goes through the override below, so it may also create a Controller and switch
        // on statistics.
        setPipelineConfiguration(out.getPipelineConfiguration());
    }

    /**
     * Set the PipelineConfiguration
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Assertions are evaluated with the pipeline's Controller in testAssertions(), so one is
        // created when none is present.
        if (pipe.getController() == null) {
            pipe.setController(new Controller(pipe.getConfiguration()));
        }
        // Statistics are switched on whenever a recipient is registered. endDocument() passes the
        // map to that recipient.
        if (pipe.getParseOptions().getValidationStatisticsRecipient() != null) {
            setKeepStatistics(true);
        }
    }

    /**
    * Set the top-level element. That is, specify the only permitted name of the top-level element.
    * The name must match that of the initial element, as well as matching the
    * declared type of the validator
    */

    public void setTopLevelElement(int nameCode) {
        topLevelElement = nameCode;
    }

    /**
    * Get the top-level element, if one has been set
    */

    public int getTopLevelElement() {
        return topLevelElement;
    }

    /**
    * Set a ConstraintChecker to be used with this ValidationStack
    */

    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    /**
     * Set the value of the xsi:type attribute for the current element
     * @param type the schema type
     */

    public void setXSIType(SchemaType type) {
        xsiType = type;
    }

    /**
     * Say whether the current element has been nilled. This should be held as an attribute on the
     * validator, but it gets lost if the validator changes.
     *
     * @param nilled true if the element is currently nilled
     */

    public void setIsNilled(boolean nilled) {
        isNilled = nilled;
    }

    /**
    * Set the StartTagBufferEE holding information about the element and its attributes
    */

    public void setStartTagBuffer(StartTagBufferEE resolver) {
        startTagBuffer = resolver;
    }

    /**
    * Set the list of any errors detected during processing of the xsi:xxx attributes; these are
    * reported when the validator for the current element has been established
    */

    public void setXsiValidationErrors(List errors) {
        xsiValidationErrors = errors;
    }

    /**
    * startElement() event - validate the content of the element
    */

    public void startElement (int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {

        // The nilled flag supplied by XSIAttributeHandler for this element is folded into
        // properties as bit 0x10 before anything is forwarded.
        if (isNilled) {
            properties |= 0x10;
        }

        try {

            if (stack.isEmpty()) {     // validating against an externally-given type

                ContentValidator initial;

                // A supplied initial validator is used as it stands only when there is no
                // xsi:type. On this path it is not given the start tag buffer or the error code.
                if (initialValidator != null && xsiType==null) {
                    initial = initialValidator;
                } else {
                    // Only the low 20 bits of the two name codes are compared. A mismatch is
                    // reported but not thrown, so processing carries on.
                    if (topLevelElement != -1  &&
                            ((topLevelElement & NamePool.FP_MASK) != (nameCode & NamePool.FP_MASK))) {

                        String required = Err.wrap(getNamePool().getDisplayName(topLevelElement), 1);
                        String actual = Err.wrap(getNamePool().getDisplayName(nameCode), 1);
                        // Equal display names mean the same lexical name in different namespaces,
                        // so Clark names such as {ns1}a and {ns2}a are shown to make the
                        // difference visible.
                        if (required.equals(actual)) {
                            required = getNamePool().getClarkName(topLevelElement);
                            actual = getNamePool().getClarkName(nameCode);
                        }
                        ValidationException ve = new ValidationException(
                                "Top-level element name is " +
                                 actual + ", required name is " + required);
                        reportValidationError(ve, false, locationId, 1);
                        // Validation may continue with the element not validated - if we don't halt.
                    }

                    Receiver initialReceiver = getUnderlyingReceiver();
                    if (xsiType != null) {
                        // If the receiver is already an anyType, empty or lax validator, xsi:type
                        // simply replaces it. A simple or complex validator keeps its place, but
                        // xsi:type must derive from its type, and a SchemaException from the
                        // derivation check is rethrown as an XPathException.
                        if (initialReceiver instanceof EmptyContentValidator ||
                                initialReceiver instanceof AnyTypeValidator ||
                                initialReceiver instanceof LaxValidator) {
                            // top-level is anyType or that is what our template specifies.
                            initial = ContentValidator.makeValidatorForType(null, xsiType, getPipelineConfiguration(), outputReceiver);
                        } else if (initialReceiver instanceof SimpleContentValidator) {
                            SchemaType type = ((SimpleContentValidator)initialReceiver).getSchemaType();
                            try {
                                getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                            } catch (SchemaException e) {
                                throw new XPathException(e);
                            }
                            ((SimpleContentValidator)initialReceiver).setSchemaType(xsiType);
                            initial = (ContentValidator)getUnderlyingReceiver();
                        } else if (initialReceiver instanceof ComplexContentValidator) {
                            SchemaType type = ((ComplexContentValidator)initialReceiver).getSchemaType();
                            try {
                                getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                            } catch (SchemaException e) {
                                throw new XPathException(e);
                            }
                            ((ComplexContentValidator)initialReceiver).setSchemaType((UserComplexType)xsiType);
                            initial = (ContentValidator)getUnderlyingReceiver();
                        } else {
                            // we have xsi:type on the top-level element. We'll create a new validator to
                            // validate it
                            ElementDecl decl = (ElementDecl)getConfiguration()
                            .getElementDeclaration(nameCode & NamePool.FP_MASK);
                            initial = ContentValidator.makeValidator(
                                    decl, nameCode, locationId, startTagBuffer, xsiType, initialValidationMode, getPipelineConfiguration(), outputReceiver);
                        }
                    } else if (initialReceiver instanceof ContentValidator) {
                        initial = (ContentValidator)getUnderlyingReceiver();
                    } else if (initialType != null) {
                        initial = ContentValidator.makeValidatorForType(null, initialType, getPipelineConfiguration(), outputReceiver);
                    } else {
                        ElementDecl decl = (ElementDecl)getConfiguration()
                        .getElementDeclaration(nameCode & NamePool.FP_MASK);
                        initial = ContentValidator.makeValidator(
                                decl, nameCode, locationId, startTagBuffer, xsiType, initialValidationMode, getPipelineConfiguration(), outputReceiver);
                    }

                    initial.setStartTagBuffer(startTagBuffer);
                    initial.setErrorCode(getErrorCode());
                }


                // This is the annotation sent downstream. A nilled element also gets bit
                // 0x20000000.
                int annotation = initial.getAnnotation();
                if (isNilled) {
                    annotation |= 0x20000000;
                }
                
                // Report any errors found while processing the xsi: attributes

                if (!(initial instanceof SkipValidator)) {
                    if (!xsiValidationErrors.isEmpty()) {
                        for (int i=0; i<xsiValidationErrors.size(); i++) {
                            ValidationException err = (ValidationException)xsiValidationErrors.get(i);
                            reportValidationError(err, false, locationId, 1);
                        }
                    }
                }

                // A tree is built only when the top-level type has assertions. At endElement()
                // that tree is passed to testAssertions().
                SchemaType type = initial.getSchemaType();
                if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                    builder = new TinyBuilder();
                    builder.setPipelineConfiguration(getPipelineConfiguration());
                    builder.setLineNumbering(true);
                    builder.open();
                    builderDepth = 0;
                }


                // now generate a callback on the output if a constraint checker is present

                if (constraintChecker!=null) {
                    ElementDecl element = initial.getElementDeclaration();
                    if (element != null) {
                        constraintChecker.setElementDeclaration(element);
                    }
                    constraintChecker.startElement(nameCode, annotation, locationId, properties);
                } else {
                    outputReceiver.startElement(nameCode, annotation, locationId, properties);
                }

                stack.push(initial);

            } else {
                // A child start tag ends the parent's start tag, so the parent's content start
                // must be sent first.
                if (!contentStarted) startContent();

                ContentValidator parent = (ContentValidator)stack.peek();

                // The parent needs xsi:type before its startElement() call, because that call
                // chooses the child validator.
                parent.setXSIType(xsiType);

                parent.setStartTagBuffer(startTagBuffer);
                parent.startElement(nameCode, typeCode, locationId, properties);

                ContentValidator child = parent.getChildValidator();

                // The following step must be done at this time, not before, because
                // until we've called parent.getChildValidator() we don't have the right validator.
                child.setStartTagBuffer(startTagBuffer);
                child.setUnderlyingReceiver(outputReceiver);
                child.setPipelineConfiguration(getPipelineConfiguration());
                child.setErrorCode(getErrorCode());
                if (statistics != null) {
                    incrementStatistics(child.getElementDeclaration());
                    incrementStatistics(child.getSchemaType());
                }

                // Element-level events go to the child validator until its endElement() call.
                setUnderlyingReceiver(child);
                stack.push(child);
                contentStarted = false;      // this is reset in startContent() and in characters()

                // Report any errors found while processing the xsi: attributes

                if (!(child instanceof SkipValidator)) {
                    if (!xsiValidationErrors.isEmpty()) {
                        for (int i=0; i<xsiValidationErrors.size(); i++) {
                            ValidationException err = (ValidationException)xsiValidationErrors.get(i);
                            reportValidationError(err, false, locationId, 1);
                        }
                    }
                }
                
                // Only the outermost element with assertions opens a builder. Nested elements with
                // assertions are recorded in the same tree.
                if (builder == null) {
                    SchemaType type = child.getSchemaType();
                    if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                        builder = new TinyBuilder();
                        builder.setPipelineConfiguration(getPipelineConfiguration());
                        builder.open();
                        builderDepth = 0;
                    }
                }
            }

            // xsi:type applies only to the element just started. It is cleared so it cannot carry
            // over to the next element.
            xsiType = null;
            if (builder != null) {
                // Every element within the builder's scope, including the one that opened it, is
                // copied so the tree mirrors the subtree.
                builder.startElement(nameCode, typeCode, locationId, properties);
                builderDepth++;
            }

        } catch (ValidationException ve) {
            // The flag stops the same error from being reported again as the exception passes back
            // up through the pipeline.
            if (!ve.hasBeenReported()) {
                reportValidationError(ve, true, locationId, 1);
                ve.setHasBeenReported(true);
            }
            throw ve;
        }
    }

    /**
     * Supply the ContentValidator for the top-level element. It is used unless an xsi:type
     * attribute is present on the top-level element.
     * @param validator the ContentValidator
     */

    public void setInitialValidator(ContentValidator validator) {
        this.initialValidator = validator;
    }

    /**
    * attribute() event - validate the attribute
    */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
        throws XPathException {
        // Attributes belong to the element on top of the stack. Stack.peek() throws
        // EmptyStackException if no element is open.
        ContentValidator current = (ContentValidator)stack.peek();
        current.setStartTagBuffer(startTagBuffer);
        current.attribute(nameCode, typeCode, value, locationId, properties);
        if (builder != null) {
            builder.attribute(nameCode, typeCode, value, locationId, properties);
        }
        // The type of the last validated attribute is counted only when the validator reports one.
        if (statistics != null && current instanceof AttributeValidator) {
            SimpleType type = ((AttributeValidator)current).getMostRecentAttributeType();
            if (type != null) {
                incrementStatistics(type);
            }
        }
    }

    /**
    * startContent() event: start of the element content, that is, the first child node
    */

    public final void startContent() throws XPathException {
        contentStarted = true;
        ContentValidator current = (ContentValidator)stack.peek();
        current.startContent();
        if (builder != null) {
            builder.startContent();
        }
    }

    /**
    * characters() event - validate the text against the current element
    */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (!contentStarted) {
            startContent();
        }
        ContentValidator current = (ContentValidator)stack.peek();
        current.characters(chars, locationId, properties);
        if (builder != null) {
            builder.characters(chars, locationId, properties);
        }
    }

    /**
    * endElement() event - complete validation of the current element
    */

    public void endElement () throws XPathException {
        if (!contentStarted) {
            startContent();
        }
        // The element is popped before the checks below, so after this point the top of the stack
        // is its parent. Invalidity is recorded here and reported later.
        ContentValidator current = (ContentValidator)stack.pop();
        current.endElement();
        if (current.isInvalid()) {
            // can't report the errors now, so pass them up the stack
            setInvalidity(current.getInvalidity());
        }

        if (builder != null) {
            builder.endElement();
            builderDepth--;
            SchemaType type = current.getSchemaType();
            if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                NodeInfo root = builder.getLastCompletedElement();
                // A nonzero depth means the completed element sits inside the outer one. A virtual
                // copy rooted at it lets the assertion see a tree whose root is this element.
                if (builderDepth != 0) {
                    // This is a nested element
                    root = VirtualCopy.makeVirtualCopy(root, root);
                }
                testAssertions(root, (UserComplexType)type);
            }
            // The builder is closed and dropped once the outermost element ends. A later element
            // with assertions starts a new one.
            if (builderDepth == 0) {
                builder.close();
                builder = null;
            }
        }

        // A failure in the constraint checker marks invalidity 1 and copies the local name of its
        // error code.
        if (constraintChecker != null) {
            if (constraintChecker.isInvalid()) {
                setInvalidity(1);
                StructuredQName qCode = constraintChecker.getErrorCode();
                if (qCode != null) {
                    setErrorCode(qCode.getLocalName());
                }
            }
        }


        // Once the top-level element ends, later events go straight to the output receiver.
        if (stack.isEmpty()) {
            setUnderlyingReceiver(outputReceiver);
            reportIfInvalid();
        } else {
            setUnderlyingReceiver((ContentValidator)stack.peek());
        }
    }

    /**
    * Notify the end of the document
    */

    public void endDocument() throws XPathException {
        // The end of the document is passed on before any accumulated invalidity is reported.
        nextReceiver.endDocument();
        reportIfInvalid();
        if (statistics != null) {
            getPipelineConfiguration().getParseOptions().getValidationStatisticsRecipient().notifyValidationStatistics(statistics);
        }
    }

    /**
     * Evaluate any assertions on the element
     * @param root a tree representing the element and its descendants
     * @param type the complex type whose assertions are to be tested
     * @throws XPathException
     */

    public void testAssertions(NodeInfo root, UserComplexType type) throws XPathException {
        Set assertions = type.getAssertions();
        ValueRepresentation value = null;
        // For simple content, the typed value of the text is computed once and shared by all
        // assertions. For other content it stays null.
        if (type.isSimpleContent()) {
            CharSequence s = root.getStringValueCS();
            SimpleType st = type.getSimpleContentType();
            // A namespace resolver is needed only for namespace-sensitive types. It is built from
            // the element's in-scope namespaces.
            NamespaceResolver ns = st.isNamespaceSensitive()
                    ? new InscopeNamespaceResolver(root)
                    : null;
            getConfiguration().getNameChecker();
            value = SequenceExtent.makeSequenceExtent(
                st.getTypedValue(s, ns, getConfiguration().getConversionRules()));
        }
        Iterator iter = assertions.iterator();
        while (iter.hasNext()) {
            Assertion assertion = (Assertion)iter.next();
            List offendingItems = assertion.test(root, value, getPipelineConfiguration().getController());
            // Null means the assertion held. An empty list means it failed without naming any
            // items.
            if (offendingItems != null) {
                // assertion failure
                String message = "Element " + root.getDisplayName() + " does not satisfy assertion";
                if (assertion.getMessage() != null) {
                    message += ". " + assertion.getMessage();
                } else {
                    message += " " + Whitespace.collapseWhitespace(assertion.getConditionText());
                }
                if (offendingItems.isEmpty()) {
                    ValidationException error = new ValidationException(message, (SourceLocator)root);
                    reportValidationError(error, true, 0, 1);
                } else {
                    message += ". Offending items are: ";
                    int limit = offendingItems.size();
                    // At most 50 items are listed. For example, 120 offending items give 50 lines
                    // and the marker (1-50).
                    if (limit > 50) {
                        limit = 50;
                        message += "(1-50)";
                    }
                    for (int i=0; i<limit; i++) {
                        Item item = (Item)offendingItems.get(i);
                        // Nodes are shown by their path, other items by their string value.
                        if (item instanceof NodeInfo) {
                            message += "\n    " + Navigator.getPath((NodeInfo)item);
                        } else {
                            message += "\n    " + item.getStringValue();
                        }
                    }
                    ValidationException error = new ValidationException(message, (SourceLocator)root);
                    reportValidationError(error, true, 0, 1);
                }
            }
        }
    }

    /**
     * The first occurrence of a component stores 1, and each later one adds 1.
     */
    private void incrementStatistics(SchemaComponent component) {
        Integer count = statistics.get(component);
        if (count == null) {
            statistics.put(component, 1);
        } else {
            statistics.put(component, count.intValue() + 1);
        }
    }

    /**
     * Say whether coverage statistics are to be kept
     * @param keep true if statistics are to be collected
     */

    public void setKeepStatistics(boolean keep) {
        // Enabling statistics replaces any existing map, which discards the counts gathered so
        // far.
        if (keep) {
            statistics = new HashMap<SchemaComponent, Integer>();
        } else {
            statistics = null;
        }
    }

    /**
     * Get the coverage statistics (return null if not requested)
     * @return the statistics as a map
     */

    public Map<SchemaComponent, Integer> getCoverageStatistics() {
        return statistics;
    }
}
