package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.StandardSchemaResolver;
import com.welromex.schema.SchemaCompiler;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.AllElementStripper;
import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * This class is responsible for loading an individual schema module (a schema document)
 * and building the tree representation. The class also performs some preliminary
 * validation of the schema document.
 */

public abstract class SchemaReader {

    /**
     * Private constructor prevents instantiating the class
     */

    private SchemaReader() {}


    /**
     * Locate the Source object that wraps a schema document. If the configured
     * resolver does not supply one, the standard schema resolver is used.
     *
     * @param baseURI the base URI of the document containing the xs:include
     * or xs:import declaration
     * @param relativeURI the relative URI of the target schema document, relative to the baseURI
     * @param pipe The PipelineConfiguration
     * @param targetNamespace the target namespace of the schema containing the import or include
     * declaration, or null if not known. Used when resolving the relativeURI.
     * @return A source representing the requested module, or null if the
     * module cannot be located.
     * @throws SchemaException if the schema URI resolver reports an error
     */

    public static Source getSource(String baseURI, String relativeURI,
                                   PipelineConfiguration pipe, String targetNamespace)
            throws SchemaException {

        // Get the particular SchemaURIResolver with which this PipelineConfiguration is
        // associated.

        try {
            // The resolver takes an array of locations, so the single URI is wrapped in a
            // one-element array.
            String[] locations = new String[]{relativeURI};
            Source[] sources = pipe.getSchemaURIResolver().resolve(
                    targetNamespace, baseURI, locations);
            // A null result means the configured resolver declined the request, so the standard
            // resolver gets a try. An empty array, by contrast, is taken as "not found" and yields
            // null below.
            if (sources == null) {
                SchemaURIResolver r = new StandardSchemaResolver(
                        (EnterpriseConfiguration)pipe.getConfiguration());
                sources = r.resolve(targetNamespace, baseURI, locations);
            }
            // An empty result means the module could not be located; the caller receives null
            // rather than an exception.
            if (sources.length==0) {
                return null;
            }
            // Only a one-to-one mapping from location to source is accepted here; several sources
            // for one location end the call with an unchecked exception.
            if (sources.length != 1) {
                throw new UnsupportedOperationException("SchemaURIResolver is currently restricted to return one source for each schemaLocation");
            }
            return sources[0];
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Get sources for a list of schema URIs, using a Schema URI resolver
     * @param baseURI the base URI against which the relative URIs are resolved
     * @param relativeURIs the schema locations to be resolved
     * @param pipe the PipelineConfiguration
     * @param targetNamespace the target namespace, or null if not known
     * @return an array of Sources corresponding to the supplied array of Schema URIs
     * @throws SchemaException if the schema URI resolver reports an error
     */

    public static Source[] getSources(String baseURI, String[] relativeURIs,
                                        PipelineConfiguration pipe, String targetNamespace)
        throws SchemaException {
        try {
            SchemaURIResolver resolver = pipe.getSchemaURIResolver();
            Source[] sources = resolver.resolve(targetNamespace, baseURI, relativeURIs);
            // Same fallback rule as getSource: null means the configured resolver declined. Here
            // the array is returned as is, whatever its length.
            if (sources == null) {
                SchemaURIResolver r = new StandardSchemaResolver((EnterpriseConfiguration)pipe.getConfiguration());
                sources = r.resolve(targetNamespace, baseURI, relativeURIs);
            }
            return sources;
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }


    /**
     * Read a schema or a schema module
     * @param source A Source object (typically a StreamSource or a DOMSource) that
     * provides the document containing the xs:schema element
     * @param compiler The SchemaCompiler which manages the schema compilation
     * episode
     * @param pipe The PipelineConfiguration; used to initialise the Source.
     * @param referrer the &lt;import&gt; or &lt;include&gt; element from which
     * this call originated. Null if this is a schema root.
     * @return The root of the tree representing the resulting schema document
     * @throws SchemaException if the schema document is not valid
     */

    public static SchemaDocument read(Source source, SchemaCompiler compiler, PipelineConfiguration pipe,
                                      SchemaElement referrer) throws SchemaException {
        boolean tracing = pipe.getConfiguration().isTiming();
        if (tracing) {
            pipe.getConfiguration().getStandardErrorOutput().println("Loading schema document " + source.getSystemId());
        }
        SchemaDocument schemaDocument = processModule(source, compiler, pipe, referrer);
        AxisIterator children = schemaDocument.getDocument().iterateAxis(Axis.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT));
        // Comments are stripped before the tree is built and processModule rejects a document with
        // no element. So the first element child exists and is the outermost element.
        NodeInfo top = (NodeInfo)children.next();
        // The node factory builds an XSDSchema only for xs:schema, so any other outermost element
        // fails this test.
        if (!(top instanceof XSDSchema)) {
            SchemaException err = new SchemaException("Outermost element of schema document must be xs:schema");
            ExpressionLocation loc = new ExpressionLocation();
            loc.setSystemId(source.getSystemId());
            loc.setLineNumber(top.getLineNumber());
            err.setLocator(loc);
            // The error listener is told first so the message is reported. The exception is thrown
            // whatever the listener does.
            try {
                pipe.getErrorListener().fatalError(err);
            } catch (TransformerException e) {
                // the exception is thrown below in any case
            }
            throw err;
        }
        // This must be set before validateSubtree, which runs validation through the compiler.
        compiler.setPipelineConfiguration(pipe);

        // remember it in case of recursion

        compiler.setBeingRead(source.getSystemId());

        ((XSDSchema)top).processAllAttributes();
        ((XSDSchema)top).validateSubtree(compiler);

        // schema document is now fully read.
        compiler.markAsRead(source.getSystemId(), (XSDSchema)top);

        // Validation records errors on the schema element instead of stopping at the first one.
        // Any count above zero fails the whole document, after it has already been marked as read.
        int errors = ((XSDSchema)top).getErrorCount();
        if (errors>0) {
            // With 3 errors this gives "3 errors were found while processing the schema".
            String msg = (errors==1 ? "One error was" : errors + " errors were");
            throw new SchemaException(msg + " found while processing the schema");
        }

        if (tracing) {
            pipe.getConfiguration().getStandardErrorOutput().println("Finished loading schema document " + source.getSystemId());
        }
        return schemaDocument;
    }

    /**
     * Parse a schema document, or a schema module, to create a tree representing the document.
     * @param source the parsed representation of the schema module
     * @param compiler the schema compiler object
     * @param pipe the pipeline configuration
     * @param referrer the element that caused the module to be included
     * @return A SchemaDocument wrapping the DocumentInfo that represents the module
     * @throws SchemaException if the module cannot be parsed or schema validation fails
     */

    private static SchemaDocument processModule(Source source, SchemaCompiler compiler,
                                                PipelineConfiguration pipe,
                                                SchemaElement referrer)
            throws SchemaException {
        // The chain runs commentStripper -> startTagBuffer -> vcFilter -> stripper ->
        // schemaBuilder. It is built from the builder end backwards, so each receiver exists
        // before it is wired as a target.
        Stripper stripper = new AllElementStripper();
        SchemaNodeFactory nodeFactory = new SchemaNodeFactory(compiler, pipe, referrer);
        LinkedTreeBuilder schemaBuilder = new LinkedTreeBuilder();
        schemaBuilder.setPipelineConfiguration(pipe);
        schemaBuilder.setSystemId(source.getSystemId());
        schemaBuilder.setNodeFactory(nodeFactory);
        // Line numbers are kept so later errors, such as the outermost-element check, can report a
        // location.
        schemaBuilder.setLineNumbering(true);
        stripper.setUnderlyingReceiver(schemaBuilder);

        StartTagBuffer startTagBuffer = new StartTagBuffer();
        startTagBuffer.setPipelineConfiguration(pipe);
        // The filter is given the StartTagBuffer as well as its own target, and the buffer sends
        // its output back into the filter.
        VersionControlFilter vcFilter = new VersionControlFilter(startTagBuffer, compiler);
        vcFilter.setPipelineConfiguration(pipe);
        vcFilter.setUnderlyingReceiver(stripper);
        startTagBuffer.setUnderlyingReceiver(vcFilter);

        CommentStripper commentStripper = new CommentStripper();
        commentStripper.setUnderlyingReceiver(startTagBuffer);
        Receiver out = commentStripper;

        // For a node source, its base URI takes precedence over the system ID when the two differ.
        if (source instanceof NodeInfo) {
            // Use the node's base URI as the system ID if it differs
            String base = ((NodeInfo)source).getBaseURI();
            if (!base.equals(source.getSystemId())) {
                schemaBuilder.setSystemId(base);
            }
        }

        if (source instanceof NodeInfo) {
            // The flag tells the copier whether the whole document is being copied or a single
            // node.
            LocationCopier copier = new LocationCopier(((NodeInfo)source) instanceof DocumentInfo);
            pipe.setLocationProvider(copier);
            pipe.setCopyInformee(copier);
            // The pipeline now holds a new location provider, so it is handed to the builder
            // again.
            schemaBuilder.setPipelineConfiguration(pipe);
        }

        Configuration config = pipe.getConfiguration();
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(Validation.PRESERVE);

        DocumentImpl doc;
        try {
            out.setPipelineConfiguration(pipe);

            // Only stream-like Java sources use the configuration's cached parser. Node and DOM
            // sources are sent without an XML parser.
            if (Configuration.getPlatform().isJava() && options.getXMLReader() == null
                    && !(source instanceof NodeInfo) && !(source instanceof DOMSource)) {
                // Parse ordinary sources using the configuration's cached parser
                XMLReader parser = config.getStyleParser();
                options.setXMLReader(parser);
                if (options.getEntityResolver() != null) {
                    parser.setEntityResolver(options.getEntityResolver());
                }
                // DTD validation is switched off so only the schema rules are applied to the
                // module.
                options.setDTDValidationMode(Validation.STRIP);
                Sender.send(source, out, options);
                // The parser goes back to the cache only if the send succeeds; on an exception it
                // is not returned.
                config.reuseStyleParser(parser);
            } else {
                Sender.send(source, out, options);
            }
            doc = (DocumentImpl)schemaBuilder.getCurrentRoot();
            // The builder is reset only after the finished root has been taken from it.
            schemaBuilder.reset();

        } catch (XPathException err) {
            Throwable cause = err.getException();
            if (cause != null) {
                // A SAX parse error can wrap a SchemaException raised inside the pipeline. That
                // exception is rethrown unchanged so its message and location survive.
                if (cause instanceof SAXParseException) {
                    // Extract the original SAX exception
                    SAXParseException spe = (SAXParseException)cause;
                    cause = spe.getException();
                    if (cause != null) {
                        if (cause instanceof SchemaException) {
                            throw (SchemaException)cause;
                        } else if (cause instanceof RuntimeException) {
                            // Unexpected runtime failures also get a stack trace on standard error
                            // before being wrapped.
                            cause.printStackTrace();
                        }
                        throw new SchemaException(cause);
                    } else {
                        throw new SchemaException("Failed to parse schema document");
                    }
                } else if (cause instanceof TransformerConfigurationException) {
                    throw (SchemaException)cause;
                } else {
                    throw new SchemaException(cause);
                }
            } else {
                throw new SchemaException(err);
            }
        } finally {
            // The source is closed only when the parse options ask for it, and this happens
            // whether the parse succeeds or fails.
            if (options.isPleaseCloseAfterUse()) {
                ParseOptions.close(source);
            }
        }

        // A document with no element at all is rejected here, before read looks at its first
        // element child.
        if (doc.getDocumentElement() == null) {
            throw new SchemaException("Schema document is empty or absent");
        }
        return new SchemaDocument(doc);
    }


}
