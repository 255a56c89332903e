package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.Value;

/**
 * A SchemaModelSerializer is used to write a prepared schema out as an XML document
 * in the schema component model namespace.
 */

public class SchemaModelSerializer {

    private EnterpriseConfiguration config;
    private Receiver receiver;
    private Set pendingComponents = new HashSet(50);
    private Map<SchemaComponent, String> componentToIdMap = new HashMap<SchemaComponent, String>(200);
    private Set serializedComponents = new HashSet(200);
    private int nextComponent = 0;
    private HashMap<String, Integer> elementNameCodes = new HashMap<String, Integer>();
    private HashMap<String, Integer> attributeNameCodes = new HashMap<String, Integer>();
    private boolean inStartTag = false;

    /**
     * Create a SchemaModelSerializer writing to a given receiver
     *
     * @param config the Saxon configuration, which must be schema-aware
     * @param out    the Receiver that will receive the output document. Events are passed to it
     *               through a NamespaceReducer.
     */

    public SchemaModelSerializer(Configuration config,  Receiver out)  {
        // The cast to EnterpriseConfiguration below relies on this feature check.
        if (!config.isLicensedFeature(1)) {
            throw new IllegalArgumentException("Configuration must be schema-aware");
        }
        this.config = (EnterpriseConfiguration) config;
        // Output goes through a NamespaceReducer so repeated namespace declarations are removed.
        NamespaceReducer reducer = new NamespaceReducer();
        reducer.setUnderlyingReceiver(out);
        reducer.setPipelineConfiguration(out.getPipelineConfiguration());
        this.receiver = reducer;
    }

    /**
     * Save the schema to the supplied receiver. The receiver is responsible for any
     * serialization.
     * @throws XPathException if a serialization error occurs
     */

    public void serialize() throws XPathException {
        receiver.open();
        receiver.startDocument(0);

        startElement("schema");
        emitAttribute("generatedAt", (DateTimeValue.getCurrentDateTime(null)).getStringValue());
        emitAttribute("xsdVersion", (String)config.getConfigurationProperty("http://saxon.sf.net/feature/xsd-version"));
        PreparedSchema schema = config.getSuperSchema();

        for (Iterator iter = schema.iterateTypes(); iter.hasNext();) {
            SchemaType type = (SchemaType) iter.next();
            if (type instanceof SerializableSchemaComponent) {
                serializeComponent((SerializableSchemaComponent) type);
            }
        }

        for (Iterator iter = schema.iterateElementDeclarations(); iter.hasNext();) {
            ElementDecl decl = (ElementDecl) iter.next();
            serializeComponent(decl);
        }

        for (Iterator iter = schema.iterateAttributeDeclarations(); iter.hasNext();) {
            AttributeDecl decl = (AttributeDecl) iter.next();
            serializeComponent(decl);
        }

        for (Iterator iter = schema.iterateModelGroups(); iter.hasNext();) {
            ModelGroupDefinition decl = (ModelGroupDefinition) iter.next();
            serializeComponent(decl);
        }

        for (Iterator iter = schema.iterateAttributeGroups(); iter.hasNext();) {
            AttributeGroupDecl decl = (AttributeGroupDecl) iter.next();
            serializeComponent(decl);
        }

        for (Iterator iter = schema.iterateNotations(); iter.hasNext();) {
            Notation decl = (Notation) iter.next();
            serializeComponent(decl);
        }

        // Serializing one component can queue more through getId, so the loop runs until the queue
        // is empty rather than over a snapshot.
        while (!pendingComponents.isEmpty()) {
            SerializableSchemaComponent component = (SerializableSchemaComponent) pendingComponents.iterator().next();
            serializeComponent(component);
            // Removal after serialization keeps the component queued while it is written;
            // serializeComponent skips it if reached again.
            pendingComponents.remove(component);
        }

        receiver.endElement();

        receiver.endDocument();


        receiver.close();
    }

    /**
     * Start serialization of a particular kind of schema component. The call serves
     * typically to emit a start element event in the underlying receiver.
     * @param id the local name of the element
     *
     * @throws XPathException if an error occurs
     */

    public void startElement(String id) throws XPathException {
        // A new element closes the pending start tag of its parent first, since the receiver needs
        // startContent before children.
        if (inStartTag) {
            receiver.startContent();
        }
        // The start tag stays open so attributes and namespaces can follow until content or the
        // end tag.
        inStartTag = true;
        // Name codes are cached per local name, so each name is allocated in the pool only once.
        Integer nc = (Integer) elementNameCodes.get(id);
        if (nc == null) {
            nc = new Integer(config.getNamePool().allocate("scm", "http://ns.welromex.com/schema-component-model", id));
            elementNameCodes.put(id, nc);
        }
        receiver.startElement(nc.intValue(), StandardNames.XS_UNTYPED, 0, 0);
    }

    /**
     * End serialization of a particular kind of schema component.
     *
     * @throws XPathException if an error occurs
     */

    public void endElement() throws XPathException {
        // An element with no children still needs startContent before endElement.
        if (inStartTag) {
            receiver.startContent();
            inStartTag = false;
        }
        receiver.endElement();
    }


    public void emitNamespaceContext(NamespaceResolver resolver) throws XPathException {
        for (Iterator iter = resolver.iteratePrefixes(); iter.hasNext();) {
            String prefix = (String)iter.next();
            String uri = resolver.getURIForPrefix(prefix, false);
            declareNamespace(prefix, uri);
        }
    }

    public void declareNamespace(String prefix, String uri) throws XPathException {
        receiver.namespace(config.getNamePool().allocateNamespaceCode(prefix, uri), 0);
    }

    /**
     * Output an attribute for a particular kind of schema component. The call serves typically
     * to emit an attribute to the underlying receiver. The attribute will be in no namespace,
     * except for xml:base
     * @param name the local name of the attribute
     * @param value the value of the attribute.
     * @throws XPathException if an error occurs
     */

    public void emitAttribute(String name, String value) throws XPathException {
        // Attributes are legal only between startElement and the first child or end tag.
        if (!inStartTag) {
            throw new IllegalStateException("Attribute emitted when not in start tag");
        }
        Integer nc = (Integer) attributeNameCodes.get(name);
        if (nc == null) {
            // xml:base uses a fixed name code instead of a no-namespace name.
            if (name.equals("xml:base")) {
                nc = new Integer(StandardNames.XML_BASE);
            } else {
                nc = new Integer(config.getNamePool().allocate("", "", name));
            }
            attributeNameCodes.put(name, nc);            
        }
        receiver.attribute(nc.intValue(), StandardNames.XS_UNTYPED_ATOMIC, value, 0, 0);
    }

    /**
     * Mark a particular component as already serialized, so that it will not be included in
     * the output.
     * @param component the schema component
     */

    public void setIsSerialized(SchemaComponent component) {
        serializedComponents.add(component);
    }


    /**
     * Get a string ID identifying an already-allocated component (or allocate
     * a new one, of the form C nnn).
     *
     * @param component identifies the component to be serialized
     * @param isSelf  true if the request comes from the component itself; false
     *                if the request comes from a reference, in which case the component is
     *                queued for later serialization
     * @return an id for the serialized object
     */

    public String getId(SchemaComponent component, boolean isSelf) {
        // Simple type definitions must be resolved to real types before serialization; meeting one
        // here is a state error.
        if (component instanceof SimpleTypeDefinition) {
            throw new IllegalStateException("Unresolved SimpleTypeDefinition found");
        }
        if (component instanceof AttributeUse) {
            throw new IllegalStateException("AttributeUse has no ID");
        }
        if (component instanceof SerializableSchemaComponent) {
            String existing = (String) componentToIdMap.get(component);
            if (existing != null) {
                return existing;
            }
            // Ids are "C" plus a counter, e.g. C0, C1, unique within one serializer.
            String id = "C" + nextComponent++;
            componentToIdMap.put(component, id);
            // A reference from elsewhere queues the component so it is written even when it is not
            // global; a self request is being written already.
            if (!isSelf) {
                pendingComponents.add(component);
            }
            return id;
        } else {
            throw new UnsupportedOperationException(component.getClass().getName());
        }
    }

    /**
     * Serialize one component, unless it has already been serialized.
     * @param component the schema component
     *
     * @throws XPathException if an error occurs
     */

    private void serializeComponent(SerializableSchemaComponent component) throws XPathException {
        // The serialized set ensures a component reached both globally and by reference is written
        // only once.
        if (!serializedComponents.contains(component)) {
            component.serialize(this);
            serializedComponents.add(component);
        }
    }


    public void emitTypedValue(Value value) throws XPathException {
        SequenceIterator iter = value.iterate();
        while (true) {
            AtomicValue atom = (AtomicValue)iter.next();
            // A null from the iterator marks the end of the sequence.
            if (atom == null) break;
            startElement("item");
            AtomicType type = (AtomicType)atom.getPrimitiveType();
            emitAttribute("type", "#" + type.getName());
            emitAttribute("value", atom.getStringValue());
            if (atom instanceof QualifiedNameValue) {
                // QName values also carry their namespace, since the lexical value alone does not
                // identify it.
                emitAttribute("namespace", ((QualifiedNameValue)atom).getNamespaceURI());
            }
            endElement();
        }
    }

    public String getTypeLink(SchemaType type) {
        // User-defined types are linked by id and queued for output; built-in types are named by
        // "#" and their name.
        if (type instanceof UserSimpleType || type instanceof UserComplexType) {
            return getId(type, false);
        } else {
            return "#" + type.getName();
        }
    }

}
