/*
 * Collects the value of one identity-constraint field for one selected node and hands it to the
 * parent SelectorWatch as a cell of the current row. For a selected attribute,
 * notifySelectedAttribute converts the string value by its type annotation and passes it on at
 * once. For a selected element, events come as startElement, characters, endElement; text at depth
 * 1 is buffered and typed when that element ends. The depth counter rejects child elements inside
 * a matched element, and close stops any later value from being recorded.
 */
package com.welromex.validate;

import com.welromex.stream.om.FleetingNode;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
* This class performs the runtime evaluation of Field elements in the IdentityConstraint,
* to get the values of the fields for comparison with the fields for other selected nodes
*/

public class FieldChecker extends Checker {

    private SelectorWatch parentWatch;
    private NamespaceResolver namespaceResolver;
    /**
     * Row array passed to addFieldValue along with column, which identifies the cell this checker
     * fills.
     */
    private Value[] currentRow;

    private int column;
    private boolean matchElements;
    /**
     * Set when a matched element starts and cleared by close; endElement records a value only
     * while it is true.
     */
    private boolean active = false;
    private boolean nillableElement = false;
    private SchemaType elementType;
    private FastStringBuffer buffer = new FastStringBuffer(64);
    private long textLocationId = 0L;

    /**
     * Counts open elements seen by this checker; text and the final value are taken only at depth
     * 1, the matched element itself.
     */
    int depth = 0;

    public FieldChecker(SelectorWatch parentWatch, Pattern selection, Value[] currentRow, int column) {
        this.parentWatch = parentWatch;
        this.currentRow = currentRow;
        this.column = column;
        // Element values are gathered only when the field pattern can select elements; otherwise
        // startElement and endElement just track depth.
        matchElements = (selection.getNodeKind() == Type.ELEMENT || selection.getNodeKind() == Type.NODE);
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        nillableElement = false;
        if (matchElements) {
            // A depth above 0 means the matched element is already open, so this start is a child
            // element.
            if (depth > 0) {
                throw new ValidationException("An element participating as a field in a constraint cannot have child elements");
            }
            // With typeCode -1 elementType keeps its previous value, null if never set, and
            // endElement then yields an untyped value.
            if (typeCode != -1) {
                elementType = getConfiguration().getSchemaType(typeCode);
            }
            active = true;
            // Clearing drops text buffered for an earlier matched element handled by this checker.
            buffer.setLength(0);
        }
        depth++;
    }

    public void notifySelectedAttribute(FleetingNode attribute, int locationId) throws XPathException {
        Value val;
        Configuration config = getConfiguration();
        ConversionRules rules = config.getConversionRules();
        int typeCode = attribute.getTypeAnnotation();
        CharSequence value = attribute.getStringValue();
        // xs:untypedAtomic attributes contribute an untyped field value
        if (typeCode == -1 || typeCode == StandardNames.XS_UNTYPED_ATOMIC) {
            val = new UntypedAtomicValue(value.toString());
        } else {
            // convert the string-value to a value of the specified type.
            try {
                // A non-simple type raises IllegalStateException, which passes through because
                // only XPathException is wrapped below.
                SchemaType type = config.getSchemaType(typeCode);
                if (!(type instanceof SimpleType)) {
                        throw new IllegalStateException("Attributes must have a simple type");
                    }

                    // Namespace-sensitive types resolve prefixes with the resolver set by the
                    // watch; atomic types use direct conversion; other simple types such as lists
                    // give a sequence of atomic values.
                    if (((SimpleType)type).isNamespaceSensitive()) {
                        val = (Value)SequenceExtent.makeSequenceExtent(((SimpleType)type).getTypedValue(value, namespaceResolver, rules));
                    } else if (type.isAtomicType()) {
                        val = StringValue.convertStringToAtomicType(value, (AtomicType)type, rules).asAtomic();
                    } else {
                        val = (Value)SequenceExtent.makeSequenceExtent(((SimpleType)type).getTypedValue(value, namespaceResolver, rules));
                    }

            } catch (XPathException e) {
                // Conversion failures surface as validation errors on the instance.
                throw new ValidationException(e);
            }
        }
        // Attribute values are passed as not nilled.
        parentWatch.addFieldValue(currentRow, column, val, false, locationId);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (active && matchElements) {
            // Only text directly inside the matched element is buffered.
            if (depth == 1) {
                buffer.append(chars);
            }
        }
        // bit 0x200 marks a nilled element
        nillableElement = (properties & 0x200) != 0;
        // The location of the last text event is reported with the element's value.
        textLocationId = locationId;
    }

    public void endElement() throws XPathException {
         if (active && matchElements) {
            if (depth == 1) {
                Value val;
                // Without a type annotation, or with an AnySimpleType, the text becomes
                // xs:untypedAtomic.
                if (elementType == null || elementType instanceof AnySimpleType) {
                    val = new UntypedAtomicValue(buffer.toString());
                } else {
                    SchemaType contentType = elementType;
                    // A complex type with simple content is typed by its simple content type;
                    // mixed or element-only content fails with constraint reference
                    // cvc-identity-constraint 3.
                    if (elementType instanceof ComplexType) {
                        if (((ComplexType)elementType).isSimpleContent()) {
                            contentType = ((ComplexType)elementType).getSimpleContentType();
                        } else {
                            // "The declaration must not match an element information item whose type is a complex type with mixed or elementOnly content."
                            ValidationException err = new ValidationException("The value of a field participating in an identity constraint must have a simple type, or a complex type with simple content");
                            err.setConstraintReference(1, "cvc-identity-constraint", "3");
                            throw err;
                        }
                    }
                    // xs:string content keeps the raw buffered text without conversion.
                    if (contentType.getFingerprint() == StandardNames.XS_STRING) {
                        val = StringValue.makeStringValue(buffer.toString());
                    } else {
                        if (((SimpleType)contentType).isNamespaceSensitive()) {
                            val = (Value)SequenceExtent.makeSequenceExtent(((SimpleType)contentType).getTypedValue(buffer, namespaceResolver, getConfiguration().getConversionRules()));
                        } else if (contentType.isAtomicType()) {
                            val = StringValue.convertStringToAtomicType(buffer, (AtomicType)contentType, getConfiguration().getConversionRules()).asAtomic();
                        } else {
                            val = (Value)SequenceExtent.makeSequenceExtent(((SimpleType)contentType).getTypedValue(buffer, namespaceResolver, getConfiguration().getConversionRules()));
                        }
                    }
                }

                // nillableElement comes from the last characters event and is reset by each
                // startElement.
                parentWatch.addFieldValue(currentRow, column, val, nillableElement, textLocationId);
            }
        }
        // Decremented on every end tag, matched or not, to stay in step with startElement.
        depth--;
    }

    /**
     * Only clears active, so a later endElement records nothing.
     */
    public void close() {
        active = false;
    }

    /**
     * Ask if type annotations are used.
     */

    public boolean usesTypeAnnotations() {
        return true;
    }

}
