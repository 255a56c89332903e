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
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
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

/**
 * Abstract superclass of the validators for element content. A
 * ContentValidator is generated when an element is encountered in the source document;
 * it checks the element content against the element's declared or inferred type.
* @see ValidatingFilter
* @see com.welromex.schema.ElementDecl
 */

public abstract class ContentValidator extends ValidatingFilter
{

    public static final int
            NIL_IGNORED = 0,
            NIL_ALLOWED = 1,
            NIL_DISALLOWED = 2;

    /**
     * -1 means no containing element is known. getContainingElementName then falls back to the
     * word "element".
     */
    private int containingElement = -1;
    private int containingElementLocation;
    protected SchemaType xsiType;

    // set true if xsi:nil is specified for this element

    protected boolean nil = false;

    private int nillability = NIL_IGNORED;


    private ElementDecl elementDecl;

    // Buffer for start tag events up to and including the first content

    protected StartTagBuffer startTagBuffer;

    /**
     * Initial annotation 630, also used by makeValidator when there is no governing type.
     */
    private int annotation = 630;
    protected List<String> pendingMessages = null;


    /**
     * Supply the name of the containing element or attribute to the ContentValidator
     * @param fingerprint the fingerprint of the element containing the content being validated
     */

    public void setContainingElement(int fingerprint, int containingElementLocation) {
        containingElement = fingerprint;
        this.containingElementLocation = containingElementLocation;
    }

    protected void setElementDeclaration(ElementDecl decl) {
        elementDecl = decl;
    }

    protected ElementDecl getElementDeclaration() {
        return elementDecl;
    }


    /**
     * Get the fingerprint of the containing element
     */

    public int getContainingElement() {
        return containingElement;
    }

    /**
     * Get the location of the containing element
     * @return the id of the location within the source document
     */

    public int getContainingElementLocationId() {
        return containingElementLocation;
    }

    
    /**
       * Get a message reference to the containing element
       * @return a reference to the element in a message
       */

    protected String getContainingElementName() {
        int fp = getContainingElement();
        if (fp == -1) {
            return "element";
        } else {
            return "element " + Err.wrap(getNamePool().getDisplayName(fp), Err.ELEMENT);
        }
    }

    public abstract SchemaType getSchemaType();

    /**
     * Set the type annotation, normally the fingerprint of the schema type
     * against which the element is validated.
     */

    protected final void setAnnotation(int annotation) {
        this.annotation = annotation;
    }

    /**
     * Get the schema type annotation.
     */
    protected final int getAnnotation() {
        return annotation;
    }

    /**
     * Set an xsi:type attribute as appearing on this element
     * @param xsiType the type as declared in the xsi:type
     */

    public void setXSIType(SchemaType xsiType){
        this.xsiType = xsiType;
    }

    /**
     * Set the start tag buffer
     * @param startTag the start tag buffer holding the attributes of the element
     */

    public void setStartTagBuffer(StartTagBuffer startTag) {
        this.startTagBuffer = startTag;
    }

    /**
     * Get the start tag buffer
     * @return the start tag buffer, if set.
     */

    public NamespaceResolver getNamespaceResolver() {
        return startTagBuffer;
    }

    /**
     * Set the nillable property of the schema type
     * @param nillability One of NIL_IGNORED, NIL_ALLOWED (nillable="true"), or NIL_DISALLOWED
     */

    public void setNillability(int nillability) {
        this.nillability = nillability;
    }

    /**
     * Get the nillable property of the schema type
     * @return One of NIL_IGNORED, NIL_ALLOWED (nillable="true"), or NIL_DISALLOWED
     */

    public int getNillability() {
        return nillability;
    }

    /** Ask whether nil is set
     * @return true if xsi:nil was specified and had the value "true"
     */

    public boolean isNil(){
        return nil;
    }

    /**
     * Notify the start of an element
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        // xsiType is cleared for each child, so an xsi:type from one element never carries over to
        // its siblings.
        xsiType = null;
        // The constraint checker is given the child's declaration before the start event is
        // forwarded, so its identity-constraint watches exist when the element arrives.
        if (nextReceiver instanceof ConstraintChecker) {
            ContentValidator val = getChildValidator();
            ElementDecl element = val.getElementDeclaration();
            if (element != null) {                
                ((ConstraintChecker)nextReceiver).setElementDeclaration(element);
            }
        }
        try {
            nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        } catch (ValidationException ve) {
            // A ValidationException raised downstream is turned into a reported error instead of
            // ending the pipeline.
            reportValidationError(ve, true, locationId);
        }
    }

    /**
     * Factory method to make a validator for an element with a given element declaration
     * @param decl the element declaration
     * @param nameCode the name of the element
     * @param locationId the location of the element
     * @param startTagBuffer the start tag buffer: this contains the relevant attributes
     * @param governingType the schema type as set with an xsi:type attribute; set to null
     * if there is no xsi:type
     * @param validation the validation mode required for the element
     * @param pipe the pipeline configuration
     * @param nextReceiver the Receiver to read the validated input
     * @return the constructed ContentValidator
     * @throws XPathException if an error occurs building a validator for this element
     */

    public static ContentValidator makeValidator(
            ElementDecl decl,
            int nameCode,
            int locationId,
            StartTagBuffer startTagBuffer,
            SchemaType governingType,
            int validation,
            PipelineConfiguration pipe,
            Receiver nextReceiver) throws XPathException {

        Configuration config = pipe.getConfiguration();
        ContentValidator val;
        int nillability = NIL_IGNORED;

        // The branches are checked in order. The validation mode is tested before the declaration,
        // so the modes tested here override any declaration.
        if (validation == 4 && governingType == null) {
            val = new SkipValidator();
        } else if (validation == 8) {
            val = makeValidatorForType(null, governingType, pipe, nextReceiver);
        } else if (decl == null) {
            if (governingType != null) {
                val = makeValidatorForType(null, governingType, pipe, nextReceiver);
            } else if (validation == 1) {
                String message =
                        "Cannot validate " +
                                Err.wrap(config.getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                                ": no element declaration available";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "1");
                throw ve;
            } else {
                val = new LaxValidator();
                val.setUnderlyingReceiver(nextReceiver);
            }
        } else {
            // An abstract declaration always throws, even when an xsi:type is supplied.
            if (decl.isAbstract()) {
                String msg;
                msg = "Invalid element " +
                        Err.wrap(config.getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                        ": the element is declared to be abstract";
                throw new ValidationException(msg);
            }
            // Nillability is known only from a declaration. Every branch without one leaves it as
            // NIL_IGNORED.
            nillability = decl.isNillable() ? NIL_ALLOWED : NIL_DISALLOWED;

            config.sealNamespace(decl.getTargetNamespace());

            // apply any type alternatives defined on the element declaration
            SchemaType elType = decl.getType();
            // Type alternatives read attribute values through the start tag buffer. Without a
            // buffer, the declared type is used.
            if (startTagBuffer != null && decl.hasTypeAlternatives()) {
                elType = getConditionalType(startTagBuffer, decl);
            }

            if (elType != null && governingType != null) {
                // Check that the xsi:type is validly derived from the declared type
                int block = decl.getBlock() | elType.getBlock();
                try {
                    config.checkTypeDerivationIsOK(governingType, elType, block);
                } catch (SchemaException err) {
                    ValidationException ve = new ValidationException(
                            "The xsi:type is not validly derived from the declared type. " +
                                    err.getMessage());
                    ve.setConstraintReference(1, "cvc-elt", "4.3");
                    throw ve;
                }
                // The xsi:type replaces the declared type only after the derivation check has
                // passed.
                elType = governingType;
            }

            if (elType == null) {
                if (governingType == null) {
                    val = new AnyTypeValidator();
                    val.setUnderlyingReceiver(nextReceiver);
                } else {
                    val = makeValidatorForType(decl, governingType, pipe, nextReceiver);
                }

            } else if (elType instanceof UserComplexType && ((ComplexType)elType).isAbstract()) {
                if (governingType == null) {
                    ValidationException ve = new ValidationException("Invalid element " +
                            Err.wrap(config.getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                            ": the element's type is abstract and no xsi:type is supplied");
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
        // The low 20 bits of the name code are kept as the fingerprint, and -1 passes through
        // unchanged.
        val.setContainingElement((nameCode==-1 ? -1 : (nameCode & 0xfffff)), locationId);
        val.setNillability(nillability);
        val.setElementDeclaration(decl);
        // The annotation is the governing type's fingerprint, or 630 when no governing type is
        // known.
        val.setAnnotation(governingType == null ? 630 : governingType.getFingerprint());

        return val;
    }

    private static SchemaType getConditionalType(StartTagBuffer startTagBuffer, ElementDecl decl) throws XPathException {
        SchemaType eltype = decl.getType();
        NodeInfo element = startTagBuffer.getElementNode();
        for (Iterator<TypeAlternative> iter = decl.iterateTypeAlternatives(); iter.hasNext();) {
            TypeAlternative alt = iter.next();
            XPathExpression exp = alt.getCondition();
            // An alternative with no condition is the default and ends the search. Otherwise the
            // first alternative whose condition is true wins.
            if (exp==null) {
                eltype = alt.getSchemaType();
                break;
            }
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
                    pipe.getErrorListener().warning(err);
                } catch (TransformerException err2) {
                    throw XPathException.makeXPathException(err2);
                }
            }
        }
        return eltype;
    }


    /**
     * Get the validator to be used for the children of this element.
     * @return the validator for the child element
     */

    protected abstract ContentValidator getChildValidator();


    /**
     * Create a ContentValidator to validate content against a simple or complex type
     *
     * @param elementDecl  the element declaration defining the element being validated (or null)
     * if the type is not that of an element
     * @param schemaType   the type definition
     * @param pipe        the pipeline configuration
     * @param nextReceiver the next component in the output pipeline
     */

    public static ContentValidator makeValidatorForType(ElementDecl elementDecl,
                                                             SchemaType schemaType,
                                                             PipelineConfiguration pipe,
                                                             Receiver nextReceiver)
            throws ValidationException {
        ContentValidator val;
        if (schemaType instanceof SimpleType) {
            val = new SimpleContentValidator(elementDecl, schemaType);
        } else if (schemaType instanceof AnyType) {
            val = new AnyTypeValidator(elementDecl);
        } else {
            ComplexType complexType = (ComplexType)schemaType;
            // A complex type with simple content is checked by the same validator as a simple
            // type.
            if (complexType.isSimpleContent()) {
                val = new SimpleContentValidator(elementDecl, complexType);
            } else {
                // An abstract complex type cannot be used to validate content and is reported
                // as invalid.
                if (complexType.isAbstract()) {
                    throw new ValidationException(
                            "Cannot validate an element against an abstract complex type");
                }

                if (complexType.isEmptyContent()) {
                    val = new EmptyContentValidator((UserComplexType)complexType);
                } else if (complexType.isAllContent()) {
                    val = new AllElementValidator((UserComplexType)complexType);
                } else {
                    val = new ComplexContentValidator(elementDecl, (UserComplexType)complexType);
                }
            }
        }

        val.setPipelineConfiguration(pipe);
        val.setUnderlyingReceiver(nextReceiver);
        return val;

    }

    public void endDocument() throws XPathException {
        // Any invalidity is reported before endDocument is passed on.
        reportIfInvalid();
        nextReceiver.endDocument();
    }


}
