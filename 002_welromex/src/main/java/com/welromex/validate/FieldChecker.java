package com.welromex.validate;

import com.welromex.stream.Selection;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * A Checker to evaluate field values in an identity constraint; the checker is active
 * when triggered by the start of an element, and while it is active it collects the string-value
 * of the selected element, which is then passed to the parent selector watch.
 */


public class FieldChecker extends Checker {

    /**
     * Compiled field path; asked whether it can match attributes, element content, or a given
     * attribute name.
     */
    private Selection selection;           // The xpath expression of the field
    private SelectorWatch parentWatch; // The parent constraint checker that will be notified
                                     // when the field value becomes available
    private NamespaceResolver namespaceResolver;
                                // For converting lexical value to atomic values
    private Value[] currentRow;      // The 'current row' in the constraint monitor registers
    private int column;              // The 'column' in the constraint monitor
    private boolean matchAttributes; // True if the field selection can select attributes
    private boolean matchElements;   // True if the field selection selects elements
    private boolean active = false;  // True if we are collecting the values of a field
    private boolean nillableElement = false;
    private SchemaType elementType; // The actual type of the element that triggered the watch
    private FastStringBuffer buffer = new FastStringBuffer(64);
                                    // A buffer for collecting the element's content
    private long textLocationId = 0L;

    /**
     * Nesting depth relative to the element that activated this checker; 1 means the selected
     * field element itself.
     */
    int depth = 0;

    /**
      * Create a FieldChecker for a given field
      */

    public FieldChecker(SelectorWatch parentWatch, Selection selection, Value[] currentRow, int column) {
        this.parentWatch = parentWatch;
        this.selection = selection;
        this.currentRow = currentRow;
        this.column = column;
        matchAttributes = selection.canMatchAttributes();
        matchElements = selection.canMatchElementContent();
    }

    /**
      * Supply the namespace resolver. This is available from the receiver pipeline,
      * which is not fully constructed immediately after the constructor is called.
      * @param resolver the namespace resolver
      */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
    * Notify the start of an element
    */

    @Override
    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // Reset for every element so that a nil flag seen on an earlier element does not leak into
        // this one.
        nillableElement = false;
        if (matchElements) {
            // Depth above zero means a child of the field element has started, which a field
            // element must not have.
            if (depth > 0) {
                throw new ValidationException("An element participating as a field in a constraint cannot have child elements");
            }
            // A type code of -1 leaves elementType unchanged, so endElement treats a never-set
            // type as untyped.
            if (typeCode != -1) {
                elementType = getConfiguration().getSchemaType(typeCode);
            }
            active = true;
            // Clear text collected for any earlier field element before gathering this one's
            // content.
            buffer.setLength(0);
        }
        depth++;
    }

    /**
    * Notify an attribute node
    */

    @Override
    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        // Only attributes of the activating element (depth 1) are candidates; the mask keeps the
        // low 20 bits of the name code for the name test.
        if (depth == 1 && matchAttributes && selection.matchesAttribute(nameCode & 0xfffff)) {
            Value val;
            // Unannotated attributes are passed on as untyped atomic values, with no conversion.
            if (typeCode == -1) {
                val = new UntypedAtomicValue(value);
            } else {
                try {
                    Configuration config = getConfiguration();
                    SchemaType type = config.getSchemaType(typeCode);
                    // The type is cast to SimpleType below, so anything else is rejected here
                    // rather than failing with a ClassCastException.
                    if (!(type instanceof SimpleType)) {
                        throw new IllegalStateException("Attributes must have a simple type");
                    }
                    // Namespace-sensitive types such as QName need the resolver, which is why
                    // setNamespaceResolver must be called before events arrive.
                    if (((SimpleType)type).isNamespaceSensitive()) {
                        val = (Value)SequenceExtent.makeSequenceExtent(
                                    ((SimpleType)type)
                                        .getTypedValue(value, namespaceResolver, config.getNameChecker()));
                    } else if (type.isAtomicType()) {
                        val = StringValue.convertStringToAtomicType(value, (AtomicType)type, config.getNameChecker()).asAtomic();
                    } else {
                        val = (Value)SequenceExtent.makeSequenceExtent(
                            ((SimpleType)type).getTypedValue(value, namespaceResolver, config.getNameChecker()));
                    }
                } catch (XPathException e) {
                    // Conversion failures are rethrown as validation errors so they report as
                    // invalid instance content.
                    throw new ValidationException(e);
                }
            }

            // Attribute values are never nilled, hence false.
            parentWatch.addFieldValue(currentRow, column, val, false, locationId);
        }
    }


    /**
      * Notify a text node
      */

    @Override
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Only text directly inside the field element is gathered; text at other depths is
        // ignored.
        if (active && matchElements && depth==1) {
            buffer.append(chars);
        }
        // Reset on every text event, so only the properties of the last text node before
        // endElement count.
        nillableElement = ((properties & 0x200) != 0);
        // Kept so that the field value is reported at the location of its text.
        textLocationId = locationId; // might need to be end of text node
    }

    /**
      * Notify the end of an element
      */

    @Override
    public void endElement() throws XPathException {
        if (active && matchElements && depth==1) {
            // The field value is only usable if the element has a simple type or simple content
            Value val;
            // No usable type annotation: the collected content is compared as untyped atomic.
            if (elementType == null || elementType instanceof AnySimpleType) {
                // If the element is untyped or of type xs:anySimpleType, take the content as untyped atomic
                val = new UntypedAtomicValue(buffer.toString());
            } else {
                SchemaType contentType = elementType;
                if (elementType instanceof ComplexType) {
                    // Complex types with element-only or mixed content cannot supply a field
                    // value.
                    if (!((ComplexType)elementType).isSimpleContent()) {
                        ValidationException err = new ValidationException(
                                "The value of a field participating in an identity constraint must have a simple type");
                        err.setConstraintReference(1, "cvc-identity-constraint", "3");
                        throw err;
                    }
                    contentType = ((ComplexType)elementType).getSimpleContentType();
                }
                // Fingerprint 513 skips type conversion and keeps the buffer as a plain string
                // value.
                if (contentType.getFingerprint() == 513) {
                    val = StringValue.makeStringValue(buffer.toString());
                } else if (((SimpleType)contentType).isNamespaceSensitive()) {
                    val = (Value)SequenceExtent.makeSequenceExtent(
                                ((SimpleType)contentType)
                                    .getTypedValue(buffer, namespaceResolver, getConfiguration().getNameChecker()));
                } else if (contentType.isAtomicType()) {
                    // Atomic types go through the direct conversion path, which yields a single
                    // atomic value.
                    val = StringValue.convertStringToAtomicType(buffer, (AtomicType)contentType, getConfiguration().getNameChecker()).asAtomic();
                } else {
                    // List and union types may yield several items, so the result is wrapped as a
                    // sequence.
                    val = (Value)SequenceExtent.makeSequenceExtent(
                            ((SimpleType)contentType).getTypedValue(buffer, namespaceResolver, getConfiguration().getNameChecker()));
                }
            }
            parentWatch.addFieldValue(currentRow, column, val, nillableElement, textLocationId);
        }
        // Decrement for every end tag, including those of elements that were not collected, so
        // depth stays balanced with startElement.
        depth--;
    }

    @Override
    public void close() {
        // Stops collection; an element that ends after close is not reported.
        active = false;
    }

    public boolean usesTypeAnnotations() {
        return true;
    }
}
