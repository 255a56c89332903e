package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;

import java.util.HashMap;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NodeInfo;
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
    private SchemaCompiler compiler;
    private EnterpriseConfiguration config;
    /**
     * One table serves every element this factory builds, so ids are checked for uniqueness per
     * factory instance.
     */
    private HashMap<String, SchemaElement> idTable = new HashMap<String, SchemaElement>(32);
    /**
     * This is passed to each XSDSchema the factory creates, so an included or imported document
     * records the element that referenced it.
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

    public ElementImpl makeElementNode(
            NodeInfo parent,
            int nameCode, int typeCode, AttributeCollectionImpl attlist,
            int[] namespaces, int namespacesUsed,
            PipelineConfiguration pipe,
            int locationId, int sequence) {

        // Without a location provider, the element gets a null base URI and -1 for both line and
        // column.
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
        int f = nameCode & 0xfffff;
        // The parent's fingerprint is passed because one element name maps to different classes
        // depending on its parent.
        SchemaElement e = makeXSDElement(f, parent.getFingerprint());
        // Each element keeps a reference to this factory, which owns the shared id table.
        e.setSchemaNodeFactory(this);
        e.setNamespaceDeclarations(namespaces, namespacesUsed);
        e.initialise(nameCode, typeCode, attlist, parent, sequence);
        e.setLocation(baseURI, lineNumber, columnNumber);
        return e;

    }

    // Choose the element implementation from the name-pool fingerprint of the element and of its parent
    private SchemaElement makeXSDElement(int f, int parent) {
        // Several names share one class: compositors, identity constraints, field/selector,
        // documentation and facets. An unlisted name becomes an UnknownElement instead of failing
        // here.
        switch (f) {
            case 277:
                return new SaxonPreprocess();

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
                return new XSDDocumentation();

            case 582:
                XSDAssert assrt = new XSDAssert();
                return assrt;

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

            case 611:
                return new XSDNotation();

            case 612:
                return new XSDOpenContent();

            case 613:
                return new XSDOverride();

            case 590:
                return new XSDDocumentation();

            case 615:
                return new XSDRedefine();

            case 616:
                // The parent picks the class. A parent of 621 gives a simple-type restriction, 620
                // gives a simple-content restriction, and any other parent gives a complex-content
                // restriction.
                if (parent == 621) {
                    return new XSDSimpleTypeRestriction();
                } else if (parent == 620) {
                    return new XSDSimpleContentRestriction();
                } else {
                    return new XSDComplexContentRestriction();
                }

            case 617:
                // Each schema element gets a new SingleNamespaceSchema with an empty namespace,
                // plus this factory's compiler and referring element.
                XSDSchema s = new XSDSchema();
                SingleNamespaceSchema preparedSchema = new SingleNamespaceSchema(config, "");
                
                s.setSchema(preparedSchema);
                s.setSchemaCompiler(compiler);
                s.setReferrer(referrer);
                return s;

            case 619:
                return new XSDCompositor();

            case 620:
                return new XSDSimpleContent();

            case 621:
                return new XSDSimpleType();

            case 624:
                return new XSDUnion();

            case 625:
                return new XSDIdentityConstraint();

            case 618:
                return new XSDFieldOrSelector();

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
            case 609:
            case 610:
            case 614:
            case 622:
            case 623:
            case 626:
                return new XSDFacet();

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

        // The error is returned, not thrown, so the caller decides how to report it. A duplicate
        // is found before insertion, so the first element registered under an id keeps it.
        if (!element.getConfiguration().getNameChecker().isValidNCName(id)) {
            return new SchemaException("Invalid id value " + Err.wrap(id));
        }
        SchemaElement e = idTable.get(id);
        if (e != null) {
            return new SchemaException("Non-unique id value " + Err.wrap(id));
        }
        idTable.put(id, element);
        return null;
    }


}
