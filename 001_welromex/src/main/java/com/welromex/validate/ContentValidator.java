package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.TypeAlternative;
import com.welromex.schema.UserComplexType;

import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

public abstract class ContentValidator extends ValidatingFilter {

    /**
     * Nillability codes: NIL_IGNORED means no declaration is known, otherwise nillable was read
     * from the declaration.
     */
    public final static int NIL_IGNORED = 0;    // no value in xsi:nil
    public final static int NIL_ALLOWED = 1;    // nillable is true
    public final static int NIL_DISALLOWED = 2; // nillable is false


    /**
     * -1 means no containing element is known; messages then say just "element".
     */
    private int containingElement = -1;  // used for diagnostics
    private int containingElementLocation;
    protected SchemaType xsiType;

    protected boolean nil = false;
    private int nillability = NIL_IGNORED;

    private ElementDecl elementDecl;
    private StartTagBufferEE startTagBuffer;

    // default type annotation code, used until a type is assigned
    private int annotation = StandardNames.XS_UNTYPED;

    protected List<String> pendingMessages;

    /**
     * Set the fingerprint of the containing element (used for diagnostics)
     *
     * @param fingerprint    the element name
     * @param locationId the containing element location
     */

    public void setContainingElement(int fingerprint, int locationId) {
        containingElement = fingerprint;
        containingElementLocation = locationId;
    }

    /**
     * Set the ElementDecl associated with this validator
     *
     * @param decl the ElementDecl
     */

    protected void setElementDeclaration(ElementDecl decl) {
        elementDecl = decl;
    }


    /**
     * Get the ElementDecl associated with this element (if known, otherwise null)
     *
     * @return the Element Declaration
     */

    protected ElementDecl getElementDeclaration() {
        return elementDecl;
    }

    /**
     * Get the fingerprint of the containing element (used for diagnostics)
     */

    public int getContainingElement() {
        return containingElement;
    }

    /**
     * Get the location Id of the containing element
     *
     * @return the locationId
     */

    public int getContainingElementLocationId() {
        return containingElementLocation;
    }


    /**
     * Get a description of the containing element (for use in error messages)
     */

    protected String getContainingElementName() {
        // -1 has no name in the pool, so it must be checked before the lookup.
        int fp = getContainingElement();
        if (fp == -1) {
            return "element";
        } else {
            return "element " + Err.wrap(getNamePool().getDisplayName(fp), Err.ELEMENT);
        }
    }

    /**
     * Get the [simple or complex] datatype used for validation
     *
     * @return the type
     */

    public abstract SchemaType getSchemaType();

    /**
     * Set the type annotation associated with this content validator: the code that will be used as the
     * type annotation on elements that are successfully validated
     *
     * @param annotation the type annotation code
     */

    protected final void setAnnotation(int annotation) {
        this.annotation = annotation;
    }

    /**
     * Get the type annotation associated with this content validator: the code that will be used as the
     * type annotation on elements that are successfully validated
     *
     * @return the type annotation code
     */

    protected final int getAnnotation() {
        return annotation;
    }

    /**
     * Set the xsi:type of the current element, if there is one
     *
     * @param xsiType the xsi:type
     */

    public void setXSIType(SchemaType xsiType) {
        this.xsiType = xsiType;
    }

    /**
     * Set the StartTagBuffer
     * @param startTag the StartTagBuffer
     */

    public void setStartTagBuffer(StartTagBufferEE startTag) {
        startTagBuffer = startTag;
    }

    /**
     * Get the start tag buffer
     * @return the start tag buffer
     */

    public StartTagBufferEE getStartTagBuffer() {
        return startTagBuffer;
    }

    /**
     * Get the NamespaceResolver (the start tag buffer)
     * @return the NamespaceResolver
     */

     public NamespaceResolver getNamespaceResolver() {
         return startTagBuffer;
     }

    /**
    * Say whether the element is capable of being nilled
    *
    *  @param nillability indicates whether nillable is true or false. Possible values are
    *  NIL_ALLOWED, NIL_DISALLOWED, and NIL_IGNORED.
    */

    public void setNillability(int nillability) {
        this.nillability = nillability;
    }

     /**
    * Get the nillability.
    *  @return an indication of whether nillable is true or false. Possible values are
    *  NIL_ALLOWED, NIL_DISALLOWED, and NIL_IGNORED.
    */

    public int getNillability() {
        return nillability;
    }

    /**
     * Ask whether the element is nilled.
     *
     * @return true only if the element is marked as nil
     */

    public boolean isNil() {
        return nil;
    }


    /**
     * Notify the start of an element
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        // xsi:type applies to one start tag only, so it is cleared before the next element is
        // handled.
        xsiType = null;
        // Pass any element decl associated with this element to the constraint checker
        if (nextReceiver instanceof ConstraintChecker) {
            // Passing the child's declaration lets the checker set up that element's
            // identity-constraint watches before the start tag reaches it.
            ElementDecl element = getChildValidator().getElementDeclaration();
            if (element != null) {
                ((ConstraintChecker) nextReceiver).setElementDeclaration(element);
            }
        }
        // Validation errors from downstream are reported through this validator's error path
        // instead of being thrown out of the pipeline.
        try {
            nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        } catch (ValidationException ve) {
            reportValidationError(ve, true, locationId, 1);
        }
    }

    
    /**
     * Static factory method to create the right kind of ContentValidator
     * for an element
     *
     *
     * @param decl the element declaration for the element
     * @param nameCode the name code identifying the element name
     *                 for which validation is required.
     * @param locationId the locationId (used for error reporting)
     * @param startTagBuffer the StartTagBuffer (for accessing namespaces)
     * @param governingType the type against which validation is required. In some cases the governingType
     *                      is known even when the element declaration is not (e.g. @xsi:type on wildcards)
     * @param validation the validation mode code
     * @param pipe the pipeline configuration
     * @param nextReceiver the receiver to which the validator's output is sent
     * @return a ContentValidator responsible for checking the element
     * @throws XPathException
     *          if any error occurs
     */

    public static ContentValidator makeValidator(
            ElementDecl decl,
            int nameCode,
            int locationId,
            StartTagBufferEE startTagBuffer,
            SchemaType governingType,
            int validation,
            PipelineConfiguration pipe,
            Receiver nextReceiver)
            throws XPathException {
        Configuration config = pipe.getConfiguration();
        ContentValidator val;
        // Kept as the full name code; the prefix bits are masked off only when set as the
        // containing element, with -1 kept as is.
        final int displayFingerprint = nameCode;
        int nillability = NIL_IGNORED;
        // Validation codes used here: 4 skips unless a type is given, 8 validates against the
        // supplied type only, 1 is strict and fails without a declaration, other values fall back
        // to lax.
        if (validation == 4 && governingType == null) {
            // if we only need untypedAtomic annotations, we don't need to validate children unless
            // there's an explicit type annotation
            val = new SkipValidator();
        } else if (validation == Validation.BY_TYPE) {
            // validate against the supplied type only
            val = makeValidatorForType(null, governingType, pipe, nextReceiver);
        } else if (decl == null) {
            if (governingType != null) {
                val = makeValidatorForType(null, governingType, pipe, nextReceiver);
            } else {
                if (validation == Validation.STRICT) {
                    String message = "Cannot validate " + Err.wrap(config.getNamePool().getClarkName(nameCode), Err.ELEMENT) + ": no element declaration available";
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-elt", "1");
                    throw ve;
                } else {
                    val = new LaxValidator();
                    val.setUnderlyingReceiver(nextReceiver);
                }
            }

        } else {

            // An abstract declaration can never govern an element instance, so this fails at once,
            // before any type is chosen.
            if (decl.isAbstract()) {
                String msg = "Invalid element " + Err.wrap(config.getNamePool().getDisplayName(nameCode), Err.ELEMENT)
                        + ": the element is declared to be abstract";
                throw new ValidationException(msg);
            }

            nillability = decl.isNillable() ? NIL_ALLOWED : NIL_DISALLOWED;

            // The target namespace of a used declaration is sealed in the configuration.
            config.sealNamespace(decl.getTargetNamespace());

            if (governingType != null && governingType.getFingerprint() == StandardNames.XS_UNTYPED_ATOMIC) {
                throw new ValidationException("Cannot use xs:untypedAtomic as governing type for validation");
            }

            SchemaType elType = decl.getType();

            // Type alternatives need the attributes, so they are only evaluated when a start tag
            // buffer is present.
            if (startTagBuffer != null && decl.hasTypeAlternatives()) {
                elType = getConditionalType(startTagBuffer, decl);
            }

            // The type is the actual type if no xsi:type is found,
            // or the xsi:type if it is derived from the actual type

            if (elType != null && governingType != null) {
                // Blocking from both the declaration and its type restricts which xsi:type
                // derivations are allowed.
                int block = decl.getBlock() | elType.getBlock();
                try {
                    config.checkTypeDerivationIsOK(governingType, elType, block);
                    // A valid xsi:type replaces the declared type.
                    elType = governingType;
                } catch (SchemaException err) {
                    ValidationException ve = new ValidationException("The xsi:type is not validly derived from the declared type. " + err.getMessage());
                    ve.setConstraintReference(1, "cvc-elt", "4.3");
                    throw ve;
                }
            }

            if (elType == null) {
                if (governingType == null) {
                    val = new AnyTypeValidator();
                    val.setUnderlyingReceiver(nextReceiver);
                } else {
                    val = makeValidatorForType(decl, governingType, pipe, nextReceiver);
                }
            } else if (elType instanceof UserComplexType && ((ComplexType) elType).isAbstract()) {
                if (governingType == null) {
                    ValidationException ve = new ValidationException("Invalid element " + Err.wrap(config.getNamePool().getDisplayName(nameCode), Err.ELEMENT)
                            + ": the element's type is abstract and no xsi:type is supplied");
                    ve.setConstraintReference(1, "cvc-type", "2");
                    throw ve;
                } else {
                    val = makeValidatorForType(decl, governingType, pipe, nextReceiver);
                }
            } else {
                governingType = elType;
                val = makeValidatorForType(decl, elType, pipe, nextReceiver);
            }
        }

        val.setPipelineConfiguration(pipe);
        val.setContainingElement(displayFingerprint == -1 ? -1 : displayFingerprint & NamePool.FP_MASK, locationId);
        val.setStartTagBuffer(startTagBuffer);
        val.setNillability(nillability);
        val.setElementDeclaration(decl);
        // The annotation follows the governing type; with none it falls back to the same default
        // as the field.
        val.setAnnotation(governingType == null ? StandardNames.XS_UNTYPED : governingType.getFingerprint());

        return val;
    }

    
    /**
     * Alternatives are tried in order; the first with no test or a true test wins, otherwise the
     * declared type is used.
     */
    private static SchemaType getConditionalType(StartTagBufferEE startTagBuffer, ElementDecl decl) throws XPathException {
        // Type alternatives present: use the conditional-type algorithm
        SchemaType eltype = decl.getType();
        // Tests are evaluated against a skeleton element built from the buffered start tag.
        NodeInfo element = startTagBuffer.createSkeletonElementNode();
        Iterator<TypeAlternative> iter = decl.iterateTypeAlternatives();
        while (iter.hasNext()) {
            TypeAlternative alt = iter.next();
            XPathExpression exp = alt.getCondition();
            if (exp == null) {
                eltype = alt.getSchemaType();
                break;
            } else {
                XPathExpression condition = exp;
                XPathDynamicContext context = condition.createDynamicContext(element);
                try {
                    if (ExpressionTool.effectiveBooleanValue(condition.iterate(context))) {
                        eltype = alt.getSchemaType();
                        break;
                    }
                } catch (XPathException err) {
                    PipelineConfiguration pipe = startTagBuffer.getPipelineConfiguration();
                    try {
                        XPathException warning = new XPathException(
                                "Dynamic error occurred during evaluation of Conditional Type Alternative test: " +
                                        err.getMessage(), err);
                        pipe.getErrorListener().warning(warning);
                    } catch (TransformerException err2) {
                        throw XPathException.makeXPathException(err2);
                    }
                    // Go around the loop for another alternative
                }
            }
        }
        return eltype;
    }

    /**
     * Get the content validator that validates child elements. It is used to carry
     * the element declaration to the constraint-checker.
     *
     * @return the content validator of the child element
     */

    protected abstract ContentValidator getChildValidator();

    /**
     * Static factory method to create the right kind of ContentValidator
     * for a given simple or complex type
     *
     * @param decl       the element declaration for the element being validated.
     *                   This may be null if the element is not supposed to be declared
     * @param schemaType the schema type (which must be a simple type or a user-defined
*                   complex type)
     * @return a suitable ContentValidator for the specified type
     * @throws ValidationException
     *          if any error occurs
     */

    public static ContentValidator makeValidatorForType(
            ElementDecl decl,
            SchemaType schemaType,
            PipelineConfiguration pipe,
            Receiver nextReceiver)
            throws ValidationException {
        ContentValidator val;
        if (schemaType.getFingerprint() == StandardNames.XS_UNTYPED_ATOMIC) {
            throw new ValidationException("Cannot use xs:untypedAtomic as governing type for validation");
        }
        // Order matters: simple types, then xs:anyType, then complex types split by content kind,
        // with all-groups before the general automaton.
        if (schemaType instanceof SimpleType) {
            val = new SimpleContentValidator(decl, schemaType);
        } else if (schemaType instanceof AnyType){
            val = new AnyTypeValidator(decl);

        } else {

            ComplexType complexType = (ComplexType) schemaType;

            if (complexType.isSimpleContent()) {
                val = new SimpleContentValidator(decl, complexType);

            } else if (complexType.isAbstract()) {

                throw new ValidationException("Cannot validate an element against an abstract complex type");

            } else if (complexType.isEmptyContent()) {
                val = new EmptyContentValidator((UserComplexType)complexType);

            } else if (complexType.isAllContent()) {
                val = new AllElementValidator((UserComplexType)complexType);

            } else {
                val = new ComplexContentValidator(decl, (UserComplexType)complexType);
            }


        }
        val.setPipelineConfiguration(pipe);
        val.setUnderlyingReceiver(nextReceiver);
        // The error code depends on the host language: XSLT gets XTTE1540, others XQDY0027.
        val.setErrorCode(pipe.getHostLanguage() == Configuration.XSLT ? "XTTE1540" : "XQDY0027");
        return val;
    }

    public void endDocument() throws XPathException {
        reportIfInvalid();
        nextReceiver.endDocument();
    }


}
