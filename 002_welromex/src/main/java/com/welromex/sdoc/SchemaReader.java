package com.welromex.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.ParseOptions;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.om.AllElementStripper;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.DocumentImpl;
import net.sf.saxon.tree.TreeBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaURIResolver;
import net.sf.saxon.type.Type;

import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * This class reads a schema document and constructs the schema element node tree.
 * It does not do any semantic analysis of the schema tree.
 */

public abstract class SchemaReader {

    /**
     * Private constructor
     */

    private SchemaReader() {
    }

    /**
     * Determine the source of a schema document that is to be read, given a base URI and a relative
     * URI
     *
     * @param baseURI      the base URI
     * @param relativeURI  the value of the schema location attribute
     * @param pipe         the pipeline configuration
     * @param targetNamespace the target namespace in the case of import; the empty string otherwise
     * @throws SchemaException if the schema URI cannot be resolved
     * @return the Source of the schema document; null if the schema has been rejected by application
     * of the user-supplied resolver
     */

    public static javax.xml.transform.Source getSource(String baseURI,
                                                       String relativeURI,
                                                       PipelineConfiguration pipe,
                                                       String targetNamespace)
            throws SchemaException {

        // The user-supplied resolver is tried first. A null result means it declined, and the
        // standard resolver is used instead; an empty array means the document was rejected on
        // purpose.
        try {
            String[] locations = new String[]{relativeURI};
            Source[] sources = pipe.getSchemaURIResolver().resolve(targetNamespace, baseURI, locations);
            if (sources == null) {
                SchemaURIResolver r = new StandardSchemaResolver((EnterpriseConfiguration) pipe.getConfiguration());
                sources = r.resolve(targetNamespace, baseURI, locations);
            }
            // An empty result is not an error: returning null tells the caller to skip this schema
            // location.
            if (sources.length == 0) {
                return null;
            }
            // Only one source may come back for one location, because the caller can hold only a
            // single Source.
            if (sources.length != 1) {
                throw new UnsupportedOperationException("SchemaURIResolver is currently restricted to return one source for each schemaLocation");
            }
            return sources[0];
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Like getSource, but it returns the resolver's array as it is. It may be empty and its length
     * need not match relativeURIs.
     */
    public static javax.xml.transform.Source[] getSources(String baseURI,
                                                          String[] relativeURIs,
                                                          PipelineConfiguration pipe,
                                                          String targetNamespace)
            throws SchemaException {

        try {
            Source[] sources = pipe.getSchemaURIResolver().resolve(targetNamespace, baseURI, relativeURIs);
            if (sources == null) {
                SchemaURIResolver r = new StandardSchemaResolver((EnterpriseConfiguration) pipe.getConfiguration());
                sources = r.resolve(targetNamespace, baseURI, relativeURIs);
            }
            return sources;
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }


    /**
     * Process a schema document supplied as a Source
     *
     * @param source   input schema document
     * @param compiler the object that will take responsibility for compiling the schema
     * @param pipe     the pipeline configuration
     * @param referrer information about the file including the schema element in question - a component from
     *                 the calling stylesheet or schema. May be null.
     * @return the root of the schema element tree
     * @throws SchemaException if any schema error found
     */

    public static SchemaDocument read(Source source,
                                      SchemaCompiler compiler,
                                      PipelineConfiguration pipe,
                                      SchemaElement referrer)
            throws SchemaException {

        boolean tracing = pipe.getConfiguration().isTiming();
        if (tracing) {
            System.err.println("Loading schema document " + source.getSystemId());
        }

        SchemaDocument schemaDocument = processModule(source, compiler, pipe, referrer);

        // Only the first element child is inspected; stripping comments and whitespace while the
        // tree is built means it is the document element.
        AxisIterator children = schemaDocument.getDocument().iterateAxis(Axis.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT));
        NodeInfo top = (NodeInfo) children.next();
        // If top is null because there is no element child, this test is still true, and the line
        // number lookup below would fail.
        if (!(top instanceof XSDSchema)) {
            SchemaException err = new SchemaException("Outermost element of schema document must be xs:schema");
            ExpressionLocation loc = new ExpressionLocation();
            loc.setSystemId(source.getSystemId());
            loc.setLineNumber(top.getLineNumber());
            err.setLocator(loc);
            // The listener is told first so that the error appears in its output; any exception
            // the listener throws is ignored, and the original SchemaException is thrown.
            try {
                pipe.getErrorListener().fatalError(err);
            } catch (TransformerException e) {
                // no action
            }
            throw err;
        }

        // The compiler is given the pipeline and the document being read before validateSubtree
        // runs, because validation of the subtree reports through them.
        compiler.setPipelineConfiguration(pipe);
        compiler.setBeingRead(source.getSystemId());

        ((XSDSchema) top).processAllAttributes();
        ((XSDSchema) top).validateSubtree(compiler);
        // The document is marked as read even if errors were found, so a repeated include or
        // import of the same system id is not read again.
        compiler.markAsRead(source.getSystemId(), (XSDSchema) top);

        int errors = ((XSDSchema) top).getErrorCount();
        if (errors > 0) {
            // For example, 1 gives "One error was" and 3 gives "3 errors were".
            String msg = (errors == 1 ? "One error was" : errors + " errors were");
            throw new SchemaException(msg + " found while processing the schema");
        }
        if (tracing) {
            System.err.println("Finished loading schema document " + source.getSystemId());
        }
        return schemaDocument;
    }

    /**
     * Process a schema module
     *
     * @param source   input schema document
     * @param compiler the object that will take responsibility for compiling the schema
     * @param pipe     this pipeline configuration
     * @param referrer Null for the defining module, otherwise for schema modules imported/included from other
     * @return the SchemaDocument representing the schema document
     * @throws SchemaException if any schema error found
     */

    private static SchemaDocument processModule(Source source,
                                                SchemaCompiler compiler,
                                                PipelineConfiguration pipe,
                                                SchemaElement referrer)
            throws SchemaException {

        // Whitespace-only text is stripped from every element, so text nodes inside the schema
        // tree never hold only indentation.
        Stripper stripper = new AllElementStripper();

        SchemaNodeFactory nodeFactory = new SchemaNodeFactory(compiler, pipe, referrer);

        TreeBuilder schemaBuilder = new TreeBuilder();
        schemaBuilder.setPipelineConfiguration(pipe);
        schemaBuilder.setSystemId(source.getSystemId());
        schemaBuilder.setNodeFactory(nodeFactory);
        schemaBuilder.setLineNumbering(true);

        // stripper --> schemaBuilder

        stripper.setUnderlyingReceiver(schemaBuilder);

        // Full chain:
        // comment stripper --> start tag buffer --> version control filter --> stripper --> schemaBuilder
        StartTagBuffer startTagBuffer = new StartTagBuffer();
        startTagBuffer.setPipelineConfiguration(pipe);

        // The version control filter reads attribute values through the start tag buffer, so it
        // must come after the buffer in the chain, which is why the buffer is passed to its
        // constructor.
        VersionControlFilter vcFilter = new VersionControlFilter(startTagBuffer, compiler);
        vcFilter.setPipelineConfiguration(pipe);
        vcFilter.setUnderlyingReceiver(stripper);
        // The links are made from the end of the chain backwards, so each receiver is connected
        // before anything sends events to it.
        startTagBuffer.setUnderlyingReceiver(vcFilter);

        CommentStripper commentStripper = new CommentStripper();
        commentStripper.setUnderlyingReceiver(startTagBuffer);

        Receiver out = commentStripper;

        // Special handling for a NodeInfo used as input: copy base URI and line numbers

        if (source instanceof NodeInfo) {
            String base = ((NodeInfo) source).getBaseURI();
            // A NodeInfo source may have a base URI that differs from its system id; the base URI
            // is preferred so relative schema locations resolve as the node would resolve them.
            if (!base.equals(source.getSystemId())) {
                schemaBuilder.setSystemId(base);
            }
            // The copier passes line numbers and locations on from the source tree. It is
            // installed on the pipeline and then set on the builder again so the builder sees the
            // new provider.
            LocationCopier copier = new LocationCopier(source instanceof DocumentInfo);
            pipe.setLocationProvider(copier);
            pipe.setCopyInformee(copier);
            schemaBuilder.setPipelineConfiguration(pipe);
        }

        Configuration config = pipe.getConfiguration();
        ParseOptions options = new ParseOptions();
        // The numeric codes here and at the DTD validation setting below are passed through as
        // they stand.
        options.setSchemaValidationMode(3);

        DocumentImpl doc;
        try {
            Sender sender = new Sender(pipe);
            // The pooled style parser is used only on the Java platform, for sources that are
            // parsed from markup rather than copied from a tree or DOM.
            if (Configuration.getPlatform().isJava()
                    && options.getXMLReader() == null
                    && !(source instanceof NodeInfo)
                    && !(source instanceof DOMSource)) {
                XMLReader parser = config.getStyleParser();
                options.setXMLReader(parser);
                if (options.getEntityResolver() != null) {
                    parser.setEntityResolver(options.getEntityResolver());
                }
                options.setDTDValidationMode(4);
                sender.send(source, out, options);
                // The parser goes back to the pool only after a successful send; if parsing
                // throws, it is not returned.
                config.reuseStyleParser(parser);
            } else {
                sender.send(source, out, options);
            }

            doc = (DocumentImpl) schemaBuilder.getCurrentRoot();
            schemaBuilder.reset();
        } catch (XPathException err) {
            // A SchemaException raised inside the pipeline reaches here wrapped, sometimes twice
            // inside a SAXParseException. It is unwrapped so the caller gets the original schema
            // error.
            Throwable cause = err.getException();
            if (cause != null) {
                if (cause instanceof SAXParseException) {
                    SAXParseException spe = (SAXParseException) cause;
                    cause = spe.getException();
                    if (cause != null) {
                        if (cause instanceof SchemaException) {
                            throw (SchemaException) cause;
                        } else {
                            if (cause instanceof RuntimeException) {
                                // Unexpected runtime failures print their stack trace before being
                                // wrapped, so the original trace is not lost.
                                cause.printStackTrace();
                            }
                            throw new SchemaException(cause);
                        }
                    } else {
                        throw new SchemaException("Failed to parse schema document");
                    }
                } else if (cause instanceof SchemaException) {
                    throw (SchemaException) cause;
                } else {
                    throw new SchemaException(cause);
                }
            } else {
                throw new SchemaException(err);
            }
        } finally {
            // The source is closed in the finally block, so a stream opened here is released
            // whether parsing succeeds or fails.
            if (options.isPleaseCloseAfterUse()) {
                ParseOptions.close(source);
            }
        }
        // A document that parsed but has no element is rejected here, before any later code relies
        // on a document element.
        if (doc.getDocumentElement() == null) {
            throw new SchemaException("Schema document is empty or absent");
        }

        return new SchemaDocument(doc);

    }

}
