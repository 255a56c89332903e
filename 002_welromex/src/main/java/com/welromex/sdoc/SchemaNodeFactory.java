package com.welromex.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;

import java.util.HashMap;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollectionImpl;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.ElementImpl;
import net.sf.saxon.tree.NodeFactory;
import net.sf.saxon.type.SchemaException;

/**
 * A NodeFactory allows control over the creation of element nodes when an XML tree is built.
 * This implementation creates an element of the appropriate type to represent the
 * schema component in question.
 */

public class SchemaNodeFactory implements NodeFactory {

    private PipelineConfiguration pipe;
    private SchemaCompiler compiler;
    private EnterpriseConfiguration config;
    /**
     * Maps each id value registered by registerId to the element that declared it; a second
     * registration of the same id is rejected and the first entry is left unchanged.
     */
    private HashMap<String, SchemaElement> idTable = new HashMap<String, SchemaElement>(32);
    /**
     * Handed to every XSDSchema element built by this factory, so the schema document can report
     * which component imported or included it.
     */
    private SchemaElement referrer;

    /**
     * Construct a SchemaNodeFactory. This is normally done automatically by
     * the schema reader
     *
     * @param compiler the object that will be used to compile the schema
     * @param pipe     the pipeline configuration for the schema parser
     * @param referrer the component that imported/included this schema document
     */

    public SchemaNodeFactory(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer) {
        this.compiler = compiler;
        this.pipe = pipe;
        // The cast assumes the pipeline was created by an EnterpriseConfiguration; any other
        // configuration type fails here with a ClassCastException.
        config = (EnterpriseConfiguration) pipe.getConfiguration();
        this.referrer = referrer;
    }

    /**
     * Get the pipeline configuration used by this node factory
     *
     * @return the pipeline configuration
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Get the schema compiler - the object responsible for holding the results of
     * compiling the schema, and bringing together the results of different schema documents
     *
     * @return the schema compiler
     */

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    /**
     * Create an Element node
     */

    public ElementImpl makeElementNode(NodeInfo parent,
                                       int nameCode,
                                       int typeCode,
                                       AttributeCollectionImpl attlist,
                                       int[] namespaces,
                                       int namespacesUsed,
                                       PipelineConfiguration pipe,
                                       int locationId,
                                       int sequence) {
        String baseURI = null;
        // Without a location provider the element is still built, but with a null base URI and -1
        // for the line and column.
        int lineNumber = -1;
        int columnNumber = -1;
        LocationProvider locator = pipe.getLocationProvider();
        if (locator != null) {
            baseURI = locator.getSystemId(locationId);
            lineNumber = locator.getLineNumber(locationId);
            columnNumber = locator.getColumnNumber(locationId);
        }

        // The low 20 bits of a name code hold the fingerprint; the higher bits carry the prefix
        // and are dropped, so the element class depends on the name alone.
        int fingerprint = nameCode & 0xfffff;
        // The parent's fingerprint is passed because the class of a restriction element depends on
        // which element contains it.
        SchemaElement e = makeXSDElement(fingerprint, parent.getFingerprint());
        // The factory is attached before initialise so the element can reach it while its
        // attributes are processed, for example to register an id.
        e.setSchemaNodeFactory(this);
        e.setNamespaceDeclarations(namespaces, namespacesUsed);
        // Location is set after initialise, so initialise must not depend on the base URI or line
        // number.
        e.initialise(nameCode, typeCode, attlist, parent, sequence);
        e.setLocation(baseURI, lineNumber, columnNumber);

        return e;
    }

    /**
     * Make an XSD element node. This constructs an object of the relevant class to represent
     * the schema element, chosen by the element's fingerprint; the parent's fingerprint
     * decides which kind of restriction element is built.
     */

    private SchemaElement makeXSDElement(int fingerprint, int parent) {

        // Any fingerprint not listed falls to the default and yields an UnknownElement instead of
        // failing, so later validation can report it.
        switch (fingerprint) {
            case 277:
                return new SaxonPreprocess();

            case 531:
            case 592:
            case 595:
            case 601:
            case 603:
            case 604:
            case 605:
            case 606:
            case 607:
            case 608:
            case 612:
            case 620:
            case 621:
            case 624:
                return new XSDFacet();

            case 576:
                return new XSDCompositor();

            case 577:
                return new XSDAlternative();

            case 578:
                return new XSDAnnotation();

            case 579:
                return new XSDAny();

            case 580:
                return new XSDAnyAttribute();

            case 581:
            case 590:
                return new XSDDocumentation();

            case 582:
                return new XSDAssert();

            case 583:
                return new XSDAssert();

            case 584:
                return new XSDAttribute();

            case 585:
                return new XSDAttributeGroup();

            case 586:
                return new XSDCompositor();

            case 587:
                return new XSDComplexContent();

            case 588:
                return new XSDComplexType();

            case 589:
                return new XSDDefaultOpenContent();

            case 591:
                return new XSDElement();

            case 593:
                return new XSDExtension();

            case 594:
            case 616:
                return new XSDFieldOrSelector();

            case 596:
                return new XSDGroup();

            case 597:
                return new XSDImport();

            case 598:
                return new XSDInclude();

            case 599:
                return new XSDIdentityConstraint();

            case 600:
                return new XSDIdentityConstraint();

            case 602:
                return new XSDList();

            case 609:
                return new XSDNotation();

            case 610:
                return new XSDOpenContent();

            case 611:
                return new XSDOverride();

            case 613:
                return new XSDRedefine();

            // A restriction inside the element with fingerprint 619 becomes a simple type
            // restriction, one inside 618 a simple content restriction, and every other parent a
            // complex content restriction.
            case 614:
                if (parent == 619) {
                    return new XSDSimpleTypeRestriction();
                } else if (parent == 618) {
                    return new XSDSimpleContentRestriction();
                } else {
                    return new XSDComplexContentRestriction();
                }

            case 615: {
                XSDSchema s = new XSDSchema();
                // Each schema document gets its own fresh single-namespace schema, created with an
                // empty namespace string; the compiler and referrer attached next connect it to
                // the wider compilation.
                SingleNamespaceSchema preparedSchema = new SingleNamespaceSchema(config, "");
                s.setSchema(preparedSchema);
                s.setSchemaCompiler(compiler);
                s.setReferrer(referrer);
                return s;
            }

            case 617:
                return new XSDCompositor();

            case 618:
                return new XSDSimpleContent();

            case 619:
                return new XSDSimpleType();

            case 622:
                return new XSDUnion();

            case 623:
                return new XSDIdentityConstraint();

            default:
                return new UnknownElement();

        }
    }


    /**
     * Returns the error instead of throwing it, so the caller decides how to report it; a null
     * result means the id was accepted and recorded.
     */
    public SchemaException registerId(String id, SchemaElement element) {
        // The id must be a valid NCName; an invalid id is never added to the table.
        if (!element.getConfiguration().getNameChecker().isValidNCName(id)) {
            return new SchemaException("Invalid id value " + Err.wrap(id));
        }
        // A duplicate id is reported against the later element; the earlier mapping is kept.
        SchemaElement e = idTable.get(id);
        if (e != null) {
            return new SchemaException("Non-unique id value " + Err.wrap(id));
        }
        idTable.put(id, element);
        return null;
    }
}
