/*
 * Builds the linked-tree nodes for a schema document, giving each element a SchemaElement subclass
 * chosen from its name. The tree builder calls makeElementNode for every element. That method
 * reads location data from the pipeline's LocationProvider and picks the class in makeXSDElement
 * from the element's fingerprint, plus the parent's fingerprint for xs:restriction. It then hands
 * the element this factory, its namespaces, attributes and location. All elements share the
 * factory's id table through registerId, and an xs:schema element also gets a new
 * SingleNamespaceSchema, the compiler and the referrer.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;

import java.util.HashMap;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.SchemaException;

/**
 * This is a NodeFactory that creates nodes in the linked tree, using SchemaElement
 * subclasses for element nodes.
 */

public class SchemaNodeFactory implements NodeFactory {

    private PipelineConfiguration pipe;
    /**
     * Handed to every xs:schema element this factory creates.
     */
    private SchemaCompiler compiler;
    /**
     * Passed to each new SingleNamespaceSchema made for an xs:schema element.
     */
    private EnterpriseConfiguration config;
    /**
     * Maps each registered id to the first element that claimed it. The table lives as long as the
     * factory, so uniqueness covers every element registered through this instance.
     */
    private HashMap<String, SchemaElement> idTable = new HashMap<String, SchemaElement>(32);
    /**
     * Null when the document is not reached through xs:include or xs:import; copied onto the
     * xs:schema element.
     */
    private SchemaElement referrer;

    /**
     * Constructor
     *
     * @param compiler      the schema compiler
     * @param pipe          the pipeline configuration; used to obtain the configuration
     *                      and location provider
     * @param referrer      the element in which the XSD file is referenced, if there is one (xs:include
     *                      or xs:import); null otherwise
     */

    public SchemaNodeFactory(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer) {
        this.compiler = compiler;
        this.pipe = pipe;
        // The cast requires the pipeline's configuration to be an EnterpriseConfiguration; any
        // other kind fails here with a ClassCastException.
        this.config = (EnterpriseConfiguration)pipe.getConfiguration();
        this.referrer = referrer;
    }

    /**
     * Get the Pipeline Configuration
     *
     * @return the pipeline configuration
     */
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    /**
     * Called once per element node. The pipe parameter, not the field, supplies the location
     * provider used below.
     */
    public ElementImpl makeElementNode(
            NodeInfo parent,
            int nameCode, int typeCode, AttributeCollectionImpl attlist,
            int[] namespaces, int namespacesUsed,
            PipelineConfiguration pipe,
            int locationId, int sequence) {

        // Without a location provider the element gets a null base URI and -1 for line and column.
        String baseURI = null;
        int lineNumber = -1;
        int columnNumber = -1;
        LocationProvider locator = pipe.getLocationProvider();
        if (locator != null) {
            baseURI = locator.getSystemId(locationId);
            lineNumber = locator.getLineNumber(locationId);
            columnNumber = locator.getColumnNumber(locationId);
        }

        // extract the fingerprint from the name code
        int f = nameCode & NamePool.FP_MASK;
        // The parent's fingerprint only changes the outcome for xs:restriction.
        SchemaElement e = makeXSDElement(f, parent.getFingerprint());
        // The element keeps a link to this factory, through which it can reach registerId and the
        // shared id table.
        e.setSchemaNodeFactory(this);
        e.setNamespaceDeclarations(namespaces, namespacesUsed);
        // initialise receives the full name code, while the class choice above used only the
        // masked fingerprint.
        e.initialise(nameCode, typeCode, attlist, parent, sequence);
        e.setLocation(baseURI, lineNumber, columnNumber);
        return e;

    }

    // Choose the element implementation from the name-pool fingerprint of the element and of its parent
    private SchemaElement makeXSDElement(int f, int parent) {
        // Several names share a class. xs:all, xs:choice and xs:sequence give XSDCompositor.
        // xs:key, xs:keyref and xs:unique give XSDIdentityConstraint. xs:field and xs:selector
        // give XSDFieldOrSelector. xs:assert and xs:assertion give XSDAssert. xs:appinfo and
        // xs:documentation give XSDDocumentation.
        switch (f) {
            case StandardNames.SAXON_PREPROCESS:
                return new SaxonPreprocess();

            case StandardNames.XS_ALL:
                return new XSDCompositor();

            case StandardNames.XS_ALTERNATIVE:
                return new XSDAlternative();

            case StandardNames.XS_ANNOTATION:
                return new XSDAnnotation();

            case StandardNames.XS_ANY:
                return new XSDAny();

            case StandardNames.XS_ANY_ATTRIBUTE:
                return new XSDAnyAttribute();

            case StandardNames.XS_APPINFO:
                return new XSDDocumentation();

            case StandardNames.XS_ASSERT:
                XSDAssert assrt = new XSDAssert();
                return assrt;

            case StandardNames.XS_ASSERTION:
                return new XSDAssert();

            case StandardNames.XS_ATTRIBUTE:
                return new XSDAttribute();

            case StandardNames.XS_ATTRIBUTE_GROUP:
                return new XSDAttributeGroup();

            case StandardNames.XS_CHOICE:
                return new XSDCompositor();

            case StandardNames.XS_COMPLEX_CONTENT:
                return new XSDComplexContent();

            case StandardNames.XS_COMPLEX_TYPE:
                return new XSDComplexType();

            case StandardNames.XS_DEFAULT_OPEN_CONTENT:
                return new XSDDefaultOpenContent();

            case StandardNames.XS_ELEMENT:
                return new XSDElement();

            case StandardNames.XS_EXTENSION:
                return new XSDExtension();

            case StandardNames.XS_FIELD:
                return new XSDFieldOrSelector();

            case StandardNames.XS_GROUP:
                return new XSDGroup();

            case StandardNames.XS_IMPORT:
                return new XSDImport();

            case StandardNames.XS_INCLUDE:
                return new XSDInclude();

            case StandardNames.XS_KEY:
                return new XSDIdentityConstraint();

            case StandardNames.XS_KEYREF:
                return new XSDIdentityConstraint();

            case StandardNames.XS_LIST:
                return new XSDList();

            case StandardNames.XS_notation:
                return new XSDNotation();

            case StandardNames.XS_OPEN_CONTENT:
                return new XSDOpenContent();

            case StandardNames.XS_OVERRIDE:
                return new XSDOverride();

            case StandardNames.XS_DOCUMENTATION:
                return new XSDDocumentation();

            case StandardNames.XS_REDEFINE:
                return new XSDRedefine();

            case StandardNames.XS_RESTRICTION:
                // The parent picks the class. A parent of xs:simpleType gives a simple-type restriction,
                // xs:simpleContent gives a simple-content restriction, and any other parent gives a complex-content
                // restriction.
                if (parent == StandardNames.XS_SIMPLE_TYPE) {
                    return new XSDSimpleTypeRestriction();
                } else if (parent == StandardNames.XS_SIMPLE_CONTENT) {
                    return new XSDSimpleContentRestriction();
                } else {
                    return new XSDComplexContentRestriction();
                }

            // Each xs:schema element gets its own new SingleNamespaceSchema with an empty
            // namespace string, plus this factory's compiler and referrer.
            case StandardNames.XS_SCHEMA:
                XSDSchema s = new XSDSchema();
                SingleNamespaceSchema preparedSchema = new SingleNamespaceSchema(config, "");
                
                s.setSchema(preparedSchema);
                s.setSchemaCompiler(compiler);
                s.setReferrer(referrer);
                return s;

            case StandardNames.XS_SEQUENCE:
                return new XSDCompositor();

            case StandardNames.XS_SIMPLE_CONTENT:
                return new XSDSimpleContent();

            case StandardNames.XS_SIMPLE_TYPE:
                return new XSDSimpleType();

            case StandardNames.XS_UNION:
                return new XSDUnion();

            case StandardNames.XS_UNIQUE:
                return new XSDIdentityConstraint();

            case StandardNames.XS_SELECTOR:
                return new XSDFieldOrSelector();

            // Every facet name listed here, and the StandardNames.XS_NOTATION constant, produces
            // the one generic XSDFacet class.
            case StandardNames.XS_NOTATION:
            case StandardNames.XS_ENUMERATION:
            case StandardNames.XS_FRACTION_DIGITS:
            case StandardNames.XS_LENGTH:
            case StandardNames.XS_MAX_EXCLUSIVE:
            case StandardNames.XS_MAX_INCLUSIVE:
            case StandardNames.XS_MAX_LENGTH:
            case StandardNames.XS_MAX_SCALE:
            case StandardNames.XS_MIN_EXCLUSIVE:
            case StandardNames.XS_MIN_INCLUSIVE:
            case StandardNames.XS_MIN_LENGTH:
            case StandardNames.XS_MIN_SCALE:
            case StandardNames.XS_PATTERN:
            case StandardNames.XS_EXPLICIT_TIMEZONE:
            case StandardNames.XS_TOTAL_DIGITS:
            case StandardNames.XS_WHITE_SPACE:
                return new XSDFacet();

            // Any name not listed, whatever its namespace, becomes an UnknownElement rather than
            // failing here.
            default:
                return new UnknownElement();
        }
    }


    /**
     * Register an id=value combination, and check that the id value is unique.
     *
     * @param id      the id attribute
     * @param element the schema element identified by the id attribute
     * @return if the id is invalid or not unique, return a schema exception giving the error message; otherwise, return null.
     */

    public SchemaException registerId(String id, SchemaElement element) {

        // The NCName check runs before the lookup, so an invalid id is never stored. For example,
        // "1a" fails because an NCName cannot start with a digit, while "a1" passes.
        if (!element.getConfiguration().getNameChecker().isValidNCName(id)) {
            return new SchemaException("Invalid id value " + Err.wrap(id));
        }
        SchemaElement e = idTable.get(id);
        // On a duplicate the first element stays registered: a second "a1" returns a Non-unique
        // error and leaves the table unchanged. Errors are returned, not thrown, so the caller
        // decides how to report them.
        if (e != null) {
            return new SchemaException("Non-unique id value " + Err.wrap(id));
        }
        idTable.put(id, element);
        return null;
    }


}
