/*
 * Validates a stream of element events by keeping one ContentValidator per open element on a stack
 * and sending each attribute, character and end event to the validator on top. The first
 * startElement picks the root validator. Later startElement calls ask the parent validator for a
 * child validator and push it. The upstream XSI handler must call the per-element setters
 * (xsi:type, nilled flag, start tag buffer, error list) before each startElement, and the xsi:type
 * is cleared once it has been used. When a validator's type has assertions, that subtree's events
 * are also copied into a TinyBuilder, and the assertions are tested on the finished element at
 * endElement.
 */
package com.welromex.validate;

import com.welromex.schema.Assertion;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.om.VirtualCopy;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Whitespace;

/**
 * The ValidationStack maintains a stack of ContentValidators corresponding
 * to currently open elements.
 */

public class ValidationStack extends ValidatingFilter {

    /**
     * Holds one ContentValidator per open element, innermost on top. An empty stack means the next
     * startElement is the outermost element.
     */
    private Stack stack = new Stack();
    /**
     * False from a startElement until its startContent. Nested startElement, characters and
     * endElement check it and call startContent themselves when no explicit call arrived.
     */
    private boolean contentStarted = false;
    /**
     * Final destination of the pipeline. It is given to every child validator as its underlying
     * receiver and restored as this filter's receiver when the stack empties.
     */
    private Receiver outputReceiver;

    /**
     * xsi:type override for the next element only; startElement resets it to null after use.
     */
    private SchemaType xsiType;
    private ConstraintChecker constraintChecker;
    private StartTagBuffer startTagBuffer;
    /**
     * Errors found in the xsi attributes of the current start tag. They are reported for the new
     * element unless its validator is a SkipValidator.
     */
    private List xsiValidationErrors;
    private int initialValidationMode;
    private SchemaType initialType;
    /**
     * Set per element by the XSI handler; when true, startElement adds flag bits to the properties
     * and the annotation.
     */
    private boolean isNilled = false;

    /**
     * Only the fingerprint bits of this name code are compared against the outermost element.
     */
    private int topLevelElement = -1;

    /**
     * Non-null only while a subtree with assertions is being collected. builderDepth counts the
     * elements open inside it, and the builder is closed and dropped when the depth returns to
     * zero.
     */
    private TinyBuilder builder;
    private int builderDepth;

    /**
     * The output receiver starts as the underlying receiver. setInitialValidator may later replace
     * it with a validator, which the first startElement then reuses for the root.
     */
    public ValidationStack(Receiver out, int initialValidationMode, SchemaType initialType) {
        outputReceiver = out;
        setUnderlyingReceiver(out);
        this.initialValidationMode = initialValidationMode;
        this.initialType = initialType;
    }

    /**
     * Set the pipeline configuration, and install a Controller if there isn't one
     *
     * @param pipe the pipeline configuration
     */
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // testAssertions passes the pipeline's controller to each assertion, so one must exist.
        if (pipe.getController() == null) {
            pipe.setController(new Controller(pipe.getConfiguration()));
        }

    }

    /**
     * Set the name of top-level element(s) required to be present. This is set to -1 if
     * any element name is allowed.
     *
     * @param nameCode The top-level element name. If -1, all top-level elements are allowed.
     */

    public void setTopLevelElement(int nameCode) {
        topLevelElement = nameCode;
    }

    public int getTopLevelElement() {
        return topLevelElement;
    }


    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    public void setXSIType(SchemaType type) {
        xsiType = type;
    }

    public void setIsNilled(boolean nilled) {
        isNilled = nilled;
    }

    public void setStartTagBuffer(StartTagBuffer resolver) {
        startTagBuffer = resolver;
    }

    public void setXsiValidationErrors(List errors) {
        this.xsiValidationErrors = errors;
    }

    /**
     * Notify the start of an element.
     *
     * @throws ValidationException
     *          if the element is not valid.
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {

        // The extra bit goes into the properties that reach the checker or output, the parent
        // validator and the builder.
        if (isNilled) {
            properties |= 0x10;   // nilled element
        }

        try {
            if (stack.isEmpty()) {

                // This is the outermost element

                if (topLevelElement != -1) {
                    // Masking drops the bits above the fingerprint, so only the fingerprint
                    // decides whether the names match.
                    if ((topLevelElement & 0xfffff) != (nameCode & 0xfffff)) {
                        String required = Err.wrap(getNamePool().getDisplayName(topLevelElement), 1);
                        String actual = Err.wrap(getNamePool().getDisplayName(nameCode), 1);
                        // If two distinct names display the same way, Clark names, which include
                        // the namespace URI, are used so the message shows the difference.
                        if (required.equals(actual)) {
                            required = getNamePool().getClarkName(topLevelElement);
                            actual = getNamePool().getClarkName(nameCode);
                        }
                        ValidationException ve =
                                new ValidationException(
                                        "Top-level element name is " +
                                                actual +
                                                ", required name is " +
                                                required);
                        reportValidationError(ve, false, locationId);
                    }
                }

                Receiver initialReceiver = getUnderlyingReceiver();
                ContentValidator initial;
                // With xsi:type set, general-purpose validators are replaced by a validator for
                // the xsi:type. Simple and complex validators keep their identity but are retyped,
                // after a check that xsi:type derives from their current type. Any other receiver
                // gets a validator built from the global declaration plus the xsi:type.
                if (xsiType != null) {


                    if ((initialReceiver instanceof EmptyContentValidator) ||
                            (initialReceiver instanceof AnyTypeValidator) ||
                            (initialReceiver instanceof LaxValidator)) {
                        initial = ContentValidator.makeValidatorForType(
                                null, xsiType, getPipelineConfiguration(), outputReceiver);
                    } else if (initialReceiver instanceof SimpleContentValidator) {
                        SchemaType type = ((SimpleContentValidator) initialReceiver).getSchemaType();
                        try {
                            // check the new type is derived from the old
                            getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                        } catch (SchemaException s) {
                            // The derivation failure is wrapped as a plain XPathException, so the
                            // ValidationException handler at the end of this method does not catch
                            // it.
                            throw new XPathException(s);
                        }
                        ((SimpleContentValidator) initialReceiver).setSchemaType(xsiType);
                        initial = (ContentValidator) getUnderlyingReceiver();
                    } else if (initialReceiver instanceof ComplexContentValidator) {
                        SchemaType type = ((ComplexContentValidator) initialReceiver).getSchemaType();
                        try {
                            // check the new type is derived from the old
                            getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                        } catch (SchemaException s) {
                            throw new XPathException(s);
                        }
                        ((ComplexContentValidator) initialReceiver).setSchemaType((UserComplexType) xsiType);
                        initial = (ContentValidator) getUnderlyingReceiver();
                    } else {
                        ElementDecl decl = (ElementDecl)
                                getConfiguration().getElementDeclaration(nameCode & 0xfffff);
                        initial = ContentValidator.makeValidator(
                                decl, nameCode, locationId, startTagBuffer, xsiType, initialValidationMode,
                                getPipelineConfiguration(), outputReceiver);
                    }

                } else if (initialReceiver instanceof ContentValidator) {
                    initial = (ContentValidator) getUnderlyingReceiver();
                } else if (initialType != null) {
                    initial = ContentValidator.makeValidatorForType(
                            null, initialType, getPipelineConfiguration(), outputReceiver);
                } else {
                    ElementDecl decl = (ElementDecl)
                            getConfiguration().getElementDeclaration(nameCode & 0xfffff);
                    initial = ContentValidator.makeValidator(
                            decl, nameCode, locationId, startTagBuffer, xsiType, initialValidationMode,
                            getPipelineConfiguration(), outputReceiver);
                }

                // Every root path must end with the shared buffer and error code set on the chosen
                // validator.
                initial.setStartTagBuffer(startTagBuffer);
                initial.setErrorCode(getErrorCode());
                // The root's annotation is the type annotation of its validator, not the incoming
                // typeCode.
                int annotation = initial.getAnnotation();
                if (isNilled) {
                    annotation |= 0x20000000;   // nilled flag
                }

                // A SkipValidator suppresses the xsi attribute errors, since skipped content is
                // not validated.
                if (!(initial instanceof SkipValidator) && !xsiValidationErrors.isEmpty()) {
                    for (int i = 0; i < xsiValidationErrors.size(); i++) {
                        ValidationException err = (ValidationException) xsiValidationErrors.get(i);
                        reportValidationError(err, false, locationId);
                    }
                }

                // if we have assertions, collect the element subtree in a tinytree
                SchemaType type = initial.getSchemaType();
                // The root builder keeps line numbers. builderDepth starts at 0 and becomes 1 when
                // the root event is copied further down.
                if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                    builder = new TinyBuilder();
                    builder.setPipelineConfiguration(getPipelineConfiguration());
                    builder.setLineNumbering(true);
                    builder.open();
                    builderDepth = 0;
                }

                // With a checker present, the root start event goes to the checker instead of
                // directly to the output, after the checker has been given the declaration when
                // one is known.
                if (constraintChecker != null) {
                    ElementDecl element = initial.getElementDeclaration();
                    if (element != null) {
                        constraintChecker.setElementDeclaration(element);
                        }
                    constraintChecker.startElement(nameCode, annotation, locationId, properties);
                } else {
                    outputReceiver.startElement(nameCode, annotation, locationId, properties);
                }

                // Pushed last, so a failure above leaves the stack empty and no root recorded.
                stack.push(initial);

            } else {
                // not the outermost element.

                if (!contentStarted) {
                    // A nested start tag means the parent's start tag has ended.
                    startContent();
                }

                // Pass the startElement() call to the current validator

                ContentValidator parent = (ContentValidator) stack.peek();
                // The parent receives the xsi:type and buffer before its startElement, because
                // that call builds the validator that getChildValidator returns.
                parent.setXSIType(xsiType);
                parent.setStartTagBuffer(startTagBuffer);
                parent.startElement(nameCode, typeCode, locationId, properties);

                ContentValidator child = parent.getChildValidator();

                child.setStartTagBuffer(startTagBuffer);

                // Push the ContentValidator for the new element onto the stack

                child.setUnderlyingReceiver(outputReceiver);
                child.setPipelineConfiguration(getPipelineConfiguration());
                child.setErrorCode(getErrorCode());
                // The underlying receiver follows the top of the stack, and endElement moves it
                // back to the parent.
                setUnderlyingReceiver(child);
                stack.push(child);

                // The child's own start tag is now open.
                contentStarted = false;

                if (!(child instanceof SkipValidator) && !xsiValidationErrors.isEmpty()) {
                    for (int i = 0; i < xsiValidationErrors.size(); i++) {
                        ValidationException err = (ValidationException) xsiValidationErrors.get(i);
                        reportValidationError(err, false, locationId);
                    }                                   
                }

                // Only the outermost asserted type in an open subtree creates a builder. Nested
                // asserted types share it and are tested at their own endElement on a virtual
                // copy.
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

            // Cleared on every path, so a stale xsi:type cannot reach a later sibling or child.
            xsiType = null; // only applies to current element
            // This copy comes after builder creation, so a newly created builder's first element
            // is the one with the assertions, and builderDepth counts it.
            if (builder != null) {
                builder.startElement(nameCode, typeCode, locationId, properties);
                builderDepth++;
            }

        } catch (ValidationException ve) {
            // The report is made only once even if the exception passes through several filters,
            // and the exception is always rethrown.
            if (!ve.hasBeenReported()) {
                reportValidationError(ve, true, locationId);
                ve.setHasBeenReported(true);
            }
            throw ve;
        }


    }

    /**
     * Replace the initial ContentValidator used for validation.
     *
     * @param validator the ContentValidator to be inserted into the filter pipeline
     */

    public void setInitialValidator(ContentValidator validator) {
        // The validator forwards to the output receiver. Installing it as the underlying receiver
        // makes the first startElement take it through the ContentValidator branch.
        validator.setUnderlyingReceiver(outputReceiver);
        setUnderlyingReceiver(validator);
    }

    /**
     * Notify an attribute.
     *
     * @exception ValidationException
     *          if the attribute is not valid
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // Attributes go to the open element's validator on the stack, not through the underlying
        // receiver.
        ContentValidator validator = (ContentValidator) stack.peek();
        validator.attribute(nameCode, typeCode, value, locationId, properties);
        if (builder != null) {
            builder.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }


    /**
     * Notify the start of content, that is, the end of the start tag
     */

    public final void startContent() throws XPathException {
        contentStarted = true;
        ContentValidator validator = (ContentValidator) stack.peek();
        validator.startContent();
        if (builder != null) {
            builder.startContent();
        }
    }

    /**
     * Handle a character data item
     */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
        // Text directly after a start tag closes that tag first.
        if (!contentStarted) {
                startContent();
            }
        ContentValidator validator = (ContentValidator) stack.peek();
        validator.characters(chars, locationId, properties);
        if (builder != null) {
            builder.characters(chars, locationId, properties);
        }
    }


    /**
     * Notify the end of an element.
     */

    public void endElement() throws XPathException
    {
        if (!contentStarted) {
            // there was only a start-tag, no contents
            startContent();
        }
        // The popped validator's endElement performs its end-of-content checks. A failure there
        // marks this whole filter invalid.
        ContentValidator validator = (ContentValidator) stack.pop();
        validator.endElement();

        if (validator.isInvalid()) {
            setInvalid(true);
        }

        if (builder != null) {
            // The builder's element is closed first so that getLastCompletedElement returns this
            // element. Example: root A with assertions containing B: depth 1 after A, 2 after B, 1
            // after B ends (B has no assertions, nothing tested), 0 after A ends, then A is tested
            // and the builder closed.
            builder.endElement();
            builderDepth--;
            SchemaType type = validator.getSchemaType();
            if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                NodeInfo root = builder.getLastCompletedElement();
                if (builderDepth != 0) {
                    // a nested element: test the assertions against a copy rooted at this element
                    root = VirtualCopy.makeVirtualCopy(root, root);
                }
                testAssertions(root, (UserComplexType)type);
            }
            if (builderDepth == 0) {
                builder.close();
                builder = null;
            }
        }
        // Errors gathered by the checker also mark this filter invalid, and its error code's local
        // name is copied over.
        if (constraintChecker != null) {
            if (constraintChecker.isInvalid()) {
                setInvalid(true);
                StructuredQName qCode = constraintChecker.getErrorCode();
                if (qCode != null) {
                    setErrorCode(qCode.getLocalName());
                }
            }
        }

        // Routing goes back to the parent's validator, or to the output when the root has closed.
        if (!stack.isEmpty()) {
            setUnderlyingReceiver((ContentValidator) stack.peek());
        } else {
            setUnderlyingReceiver(outputReceiver);
        }
    }

    public void endDocument() throws XPathException {
        // Invalidity is reported before the end of document is passed on.
        reportIfInvalid();
        nextReceiver.endDocument();
    }

    /**
     * For simple content, the element's string value is converted to the typed value of the
     * content type, which each assertion receives. A null result from test means the assertion
     * held. An empty list gives a plain message, and otherwise up to 50 offending items are
     * listed: nodes by path, other items by string value. Example: 120 offending items add
     * "(1-50)" and 50 lines.
     */
    public void testAssertions(NodeInfo root, UserComplexType type) throws XPathException {
        Set assertions = type.getAssertions();
        ValueRepresentation value = null;
        if (type.isSimpleContent()) {
            CharSequence s = root.getStringValueCS();
            SimpleType st = type.getSimpleContentType();
            // A namespace resolver is built from the element's in-scope namespaces only when the
            // content type needs one to parse its value.
            NamespaceResolver ns = (st.isNamespaceSensitive() ?new InscopeNamespaceResolver(root) : null);
            NameChecker nc = getConfiguration().getNameChecker();
            value = SequenceExtent.makeSequenceExtent(st.getTypedValue(s, ns, nc));
        }
        Iterator iter = assertions.iterator();
        while (iter.hasNext()) {
            Assertion assertion = (Assertion)iter.next();
            List /*Item*/ offendingItems = assertion.test(root, value, getPipelineConfiguration().getController());
            if (offendingItems != null) {
                String message = "Element " + root.getDisplayName() + " does not satisfy assertion";
                if (assertion.getMessage() != null) {
                    message += ". " + assertion.getMessage();
                } else {
                    message += " " + Whitespace.collapseWhitespace(assertion.getConditionText());
                }
                if (offendingItems.isEmpty()) {
                    // The node itself is passed as the source location of the error.
                    ValidationException error = new ValidationException(message, (SourceLocator)root);
                    reportValidationError(error, true, 0);
                } else {
                    message += ". Offending items are: ";
                    int limit = offendingItems.size();
                    if (limit > 50) {
                        limit = 50;
                        message += "(1-50)";
                    }
                    for (int i=0; i<limit; i++) {
                        Item item = (Item)offendingItems.get(i);
                        if (item instanceof NodeInfo) {
                            message += "\n    " + Navigator.getPath((NodeInfo)item);
                        } else {
                            message += "\n    " + item.getStringValue();
                        }                                                                          
                    }
                    ValidationException error = new ValidationException(message, (SourceLocator)root);
                    reportValidationError(error, true, 0);
                }
            }
        }
    }

}
