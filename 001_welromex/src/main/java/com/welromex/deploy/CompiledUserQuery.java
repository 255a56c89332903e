package com.welromex.deploy;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.sdoc.SchemaDocument;
import com.welromex.schema.sdoc.SchemaReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.Version;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

import org.xml.sax.InputSource;

/**
 * The CompiledUserQuery object represents the compiled (translated) code for a user query. This is an abstract
 * class: the concrete class is supplied by generated code.
 */

public abstract class CompiledUserQuery {


    protected Configuration config;
    protected Executable exec;
    protected DynamicQueryContext dqc;
    protected NamePool namePool;
    protected TypeHierarchy th;

    /**
     * Set the configuration to be used for running the query
     * @param config the Saxon configuration
     */

    public void setConfiguration(Configuration config) {
        this.config = config;
        namePool = config.getNamePool();
        // Each call builds a fresh Executable with its own KeyManager, so calling this again
        // discards any state bound to the previous one; it must run before run(), which reads exec
        // and config.
        exec = new Executable(config);
        exec.setKeyManager(new KeyManager(config));
        // the host language is XQuery
        exec.setHostLanguage(Configuration.XQUERY);
        th = config.getTypeHierarchy();
    }

    /**
     * Bind an external variable to a value supplied from the dynamic context.
     * This method is implemented in the concrete class generated for a particular user query.
     */

    public abstract void setExternalVariable(String name, ValueRepresentation value);

    /**
     * Keeps the context for run() and binds every caller-supplied parameter to the external
     * variable of the same Clark name; an empty parameter map binds nothing.
     */
    public void setDynamicContext(DynamicQueryContext context) {
        dqc = context;
        HashMap externalVariables = context.getParameters();

        // For each variable supplied from the caller in the dynamic context,
        // bind the external variable having the same name

        Iterator iter = externalVariables.keySet().iterator();
        while (iter.hasNext()) {
            String clarkName = (String)iter.next();
            ValueRepresentation value = (ValueRepresentation)externalVariables.get(clarkName);
            setExternalVariable(clarkName, value);
        }
    }

    /**
     * Execute the query, supplying a context item if required
     * @param result the destination for the output of the query
     * @param outputProperties serialization properties supplied in the command line arguments.
     * May be null.
     * @throws XPathException if execution fails
     */

    public void run(Result result, Properties outputProperties) throws XPathException {
        // With no dynamic context set, run() uses a new empty one, so there is no context item, no
        // parameters and default resolvers.
        DynamicQueryContext env = dqc;
        if (dqc == null) {
            // no dynamic context supplied: use an empty one
            env = new DynamicQueryContext(config);
        }
        final Controller controller = newController();

        initializeController(env, controller);

        // if output properties were specified on the command line, they override
        // anything that is set programmatically
        Properties baseProperties = controller.getOutputProperties();
        if (outputProperties!=null) {
            Enumeration iter = outputProperties.propertyNames();
            while (iter.hasMoreElements()) {
                String key = (String)iter.nextElement();
                String value = outputProperties.getProperty(key);
                try {
                    SaxonOutputKeys.checkOutputProperty(key, value, config);
                    // Valid command-line properties are written over the controller's own, so they
                    // take precedence over values set in the query.
                    baseProperties.setProperty(key, value);
                } catch (XPathException xpathError) {
                    // An invalid command-line property is dropped from the caller's Properties and
                    // reported as a warning rather than failing the run; only a failure of the
                    // error listener itself aborts.
                    try {
                        outputProperties.remove(key);
                        controller.getErrorListener().warning(xpathError);
                    } catch (TransformerException transformError) {
                        throw XPathException.makeXPathException(transformError);
                    }
                }
            }
        }

        // Default the output method to XML
        if (baseProperties.getProperty(OutputKeys.METHOD) == null) {
            baseProperties.setProperty(OutputKeys.METHOD, "xml");
        }

        // Get the initial context item

        Item contextItem = env.getContextItem();
        // Global parameters must be defined before the context is created and before globals are
        // initialised, since initializeGlobals reads them.
        controller.defineGlobalParameters();

        XPathContextMajor context = controller.newXPathContext();

        // The singleton iterator is advanced once so that its current item is the context item;
        // without next() the context item would read as absent.
        if (contextItem != null) {
            SequenceIterator single = SingletonIterator.makeIterator(contextItem);
            context.setCurrentIterator(single);
            single.next();      // move to the context item
            controller.setInitialContextItem(contextItem);
        }

        // If a trace listener is configured, evaluate the globals first and open the listener

        TraceListener tracer = config.makeTraceListener();
        // With tracing on, globals are evaluated before the listener opens, so their evaluation is
        // not traced as part of the main query.
        if (tracer != null) {
            controller.preEvaluateGlobals(context);
            tracer.open();
        }

        context.openStackFrame(getStackFrameMap());
        // Only a StreamResult built without an OutputStream, e.g. from a File or system ID, is
        // closed here; a stream supplied by the caller stays open for the caller to close.
        boolean mustClose = false;
        if (result instanceof StreamResult) {
            mustClose = ((StreamResult)result).getOutputStream() == null;
        }
        SerializerFactory sf = getConfiguration().getSerializerFactory();
        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        pipe.setHostLanguage(Configuration.XQUERY);
        Receiver receiver = sf.getReceiver(result, pipe, baseProperties);

        // All query output goes to this serializer receiver; it must be opened before the body
        // runs and closed afterwards to flush the output.
        context.changeOutputDestination(receiver, true, Validation.PRESERVE, null);

        context.getReceiver().open();
        try {
            initializeGlobals(context);
            process(context);
        } catch (XPathException fatal) {
            controller.reportFatalError(fatal);
            throw fatal;
        }

        if (tracer != null) {
            tracer.close();
        }
        context.getReceiver().close();
        if (mustClose) {
            OutputStream os = ((StreamResult)result).getOutputStream();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ioError) {
                    throw new XPathException(ioError);
                }
            }
        }
    }

    private Controller newController() {
        Controller controller = new Controller(config);
        controller.setExecutable(exec);
        // The bindery must be initialised from the executable before the controller evaluates any
        // global variable.
        exec.initializeBindery(controller.getBindery());
        return controller;
    }

    private void initializeController(DynamicQueryContext env, Controller controller) {
        HashMap parameters = env.getParameters();
        if (parameters != null) {
            Iterator iter = parameters.keySet().iterator();
            while (iter.hasNext()) {
                String paramName = (String)iter.next();
                Object paramValue = parameters.get(paramName);
                controller.setParameter(paramName, paramValue);
            }
        }
        controller.setURIResolver(env.getURIResolver());
        controller.setErrorListener(env.getErrorListener());

        // set the current dateTime - if one is supplied
        DateTimeValue currentDateTime = env.getCurrentDateTime();
        if (currentDateTime != null) {
            try {
                controller.setCurrentDateTime(currentDateTime);
            } catch (XPathException e) {
                // A supplied dateTime is taken as always valid, so a failure here is treated as an
                // internal error rather than a query error.
                throw new AssertionError(e);
                // supplied datetime will always be valid
            }
        }
    }

    /**
     * Get the configuration
     *
     * @return the configuration
     */

    public Configuration getConfiguration() {
        return config;
    }

    public Executable getExecutable() {
        return exec;
    }

    /**
     * Evaluate global variables and parameters
     */

    public abstract void initializeGlobals(XPathContext context) throws XPathException;

    /**
     * Set details of any include/import schemas
     */

    public abstract void importSchemata(Configuration config) throws SchemaException;

    /**
     * The generated main body uses no local variable slots, so an empty frame is opened for it.
     */
    protected SlotManager getStackFrameMap() {
        SlotManager map = config.makeSlotManager();
        map.setNumberOfVariables(0);
        return map;
    }

    /**
     * Run the query
     * @param c the context object (XPathContext)
     * @throws XPathException if execution fails
     */

    public abstract void process(XPathContext c) throws XPathException;

    /**
     * Builds an error carrying the given code and context and always throws it; it never returns
     * normally.
     */
    protected void typeError(String message, String code, XPathContext c) throws XPathException {
        XPathException de = new XPathException(message);
        de.setErrorCode(code);
        de.setXPathContext(c);
        throw de;
    }

    protected void dynamicError(String message, String code, XPathContext c) throws XPathException {
        XPathException de = new XPathException(message);
        de.setErrorCode(code);
        de.setXPathContext(c);
        throw de;
    }

    /**
     * Given an item, return it as a node, provided it is a node
     * @param item the item to be examined
     * @return the item as a node
     * @throws XPathException if the item is absent or is not a node
     */

    protected NodeInfo getContextNode(Item item) throws XPathException {
        if (item instanceof NodeInfo) {
            return (NodeInfo)item;
        } else {
            if (item==null) {
                XPathException err = new XPathException("The context item for an axis step is undefined");
                err.setErrorCode("XPDY0002");
                err.setIsTypeError(true);
                throw err;
            } else {
                XPathException err = new XPathException("The context item for an axis step is not a node");
                err.setErrorCode("XPTY0020");
                err.setIsTypeError(true);
                throw err;
            }
        }
    }

    /**
     * Perform a general comparison
     * @param iter1 the first operand
     * @param iter2 the second operand
     * @param comparer the comparer used to perform the atomic comparison
     * @param c the dynamic context
     * @return true if the result of the comparison is true, otherwise false
     * @throws XPathException if a non-comparable pair of items is found
     */

    protected boolean generalCompare(SequenceIterator iter1, SequenceIterator iter2, SimpleAtomicComparer comparer, XPathContext c)
    throws XPathException {
        // The second operand is materialised once because it is scanned again for every item of
        // the first; an empty second operand makes the result false without reading the first.
        try {
            Value seq2 = (Value)SequenceExtent.makeSequenceExtent(iter2);
            int count2 = seq2.getLength();
            if (count2==0) return false;

            while(true) {
                AtomicValue item1 = (AtomicValue)iter1.next();
                if (item1 == null) break;

                SequenceIterator e2 = seq2.iterate();
                while (true) {
                    AtomicValue v1 = item1;
                    AtomicValue v2 = (AtomicValue)e2.next();
                    if (v2==null) break;

                    // An untyped value is cast to the other operand's type before comparing: to
                    // double against a number, left as a string against another untyped value. For
                    // example untyped "10" against integer 9 compares 10.0e0 with 9.
                    if (v2 instanceof UntypedAtomicValue) {
                        if (item1 instanceof NumericValue) {
                            v2 = v2.convert(BuiltInAtomicType.DOUBLE, true, c.getConfiguration().getConversionRules()).asAtomic();
                        } else if (item1 instanceof UntypedAtomicValue) {
                            // no conversion - compare as strings
                        } else {
                            v2 = v2.convert(item1.getPrimitiveType(), true, c.getConfiguration().getConversionRules()).asAtomic();
                        }
                    } else{
                        if (item1 instanceof UntypedAtomicValue) {
                            if (v2 instanceof NumericValue) {
                                v1 = item1.convert(BuiltInAtomicType.DOUBLE, true, c.getConfiguration().getConversionRules()).asAtomic();
                            } else if (v2 instanceof UntypedAtomicValue) {
                                // no conversion - compare as strings
                            } else {
                                v1 = item1.convert(v2.getPrimitiveType(), true, c.getConfiguration().getConversionRules()).asAtomic();
                            }
                        }
                    }

                    // Existential semantics: true as soon as any pair matches, false only after
                    // every pair has failed.
                    if (comparer.compare(v1,v2)) return true;
                }
            }
            return false;
        } catch (XPathException e) {
            // Any conversion or comparison failure gets the dynamic context attached, unless it
            // already has one, before being rethrown.
            e.maybeSetContext(c);
            throw e;
        }
    }

    /**
     * Main method in the case where the generated code is run as a standalone application
     * @param args the command line arguments
     */

    public void mainCommand(String[] args) throws Exception {
        boolean timing = false;
        String sourceDoc = null;
        String outputFile = null;
        List schemaFileNames = new ArrayList();
        // A -val value other than strict or lax is reported and ignored.
        int validation = Validation.SKIP;
        String xsdVersion = "1.0";
        boolean useURLs = true;
        EnterpriseConfiguration config = new EnterpriseConfiguration();

        DynamicQueryContext dqc = new DynamicQueryContext(config);
        Properties props = new Properties();
        props.setProperty(OutputKeys.METHOD, "xml");
        props.setProperty(OutputKeys.INDENT, "yes");
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        int repeat = 1;
        for (int i=0; i<args.length; i++) {
            String arg = args[i];
            // Options take the form -name or -name:value; a colon right at the end gives an empty
            // value.
            if (arg.charAt(0)=='-') {
                String keyword = arg.substring(1);
                String value = "";
                int colon = arg.indexOf((':'));
                if (colon > 0) {
                    keyword = arg.substring(1, colon);
                    if (colon == arg.length()-1) {
                        value = "";
                    } else {
                        value = arg.substring(colon+1);
                    }
                }


                if (keyword.equals("t")) { // timing
                    timing = true;
                } else if (keyword.equals("s")) { // source doc
                    sourceDoc = value;
                } else if (keyword.equals("o")) { // output
                    outputFile = value;
                } else if (keyword.equals("repeat")) { // timing with repetition
                    // A non-numeric repeat count makes parseInt throw NumberFormatException, which
                    // ends the command.
                    repeat = Integer.parseInt(value);
                    timing = true;
                } else if (keyword.equals("val")) {
                    if (value==null || "strict".equals(value)) {
                        validation = Validation.STRICT;
                    } else if ("lax".equals(value)) {
                        validation = Validation.LAX;
                    } else {
                        System.err.println("Unrecognized parameter " + args[i]);
                    }

                } else if ("xsd".equals(keyword)) {
                    StringTokenizer tokenizer = new StringTokenizer(value, ";");
                    while (tokenizer.hasMoreTokens()) {
                        schemaFileNames.add(tokenizer.nextToken());
                    }

                } else if ("xsdversion".equals(keyword)) {
                    xsdVersion = value;
                }

                } else {    // "=" seen in the argument
                    // Without a leading dash the argument must be name=value: +name loads a
                    // document as a node parameter, !name sets an output property, and a plain
                    // name binds a string.
                    int eq = args[i].indexOf('=');
                    if (eq > 0) {
                        String keyword = args[i].substring(0, eq);
                        String value = args[i].substring(eq+1);
                        if (keyword.charAt(0)=='+' && eq>1) {
                        // Set the global variable; must then be a node
                            keyword = keyword.substring(1);
                            Source source = new StreamSource(value);
                            ParseOptions options = new ParseOptions();
                            // Document parameters use the -val mode seen so far, so -val must come
                            // before any +name=file argument to take effect.
                            if (validation != Validation.SKIP) {
                                options.setSchemaValidationMode(validation);
                            }
                            DocumentInfo document = config.buildDocument(source, options);
                            dqc.setParameter(keyword, document);

                        } else if (keyword.charAt(0) == '!' && eq>1) {
                        // set the output properties
                            keyword = keyword.substring(1);
                            props.setProperty(keyword, value);

                        } else {
                            dqc.setParameter(keyword, new StringValue(value));
                        }

                    } else {
                        System.err.println("Unrecognized parameter " + args[i]);
                    }
                }

            }


            long startTime = System.currentTimeMillis();
            if (timing) {
                System.err.println("Running Saxon compiled query");
                System.err.println(Version.getProductTitle());
            }


            // Load any schema files

            Iterator xsdi = schemaFileNames.iterator();
            while (xsdi.hasNext()) {
                Source schemaSource;
                String schemaFileName = (String)xsdi.next();
                // useURLs is always true here, so every schema name goes through the URI resolvers
                // and the stdin and local-file branches are not reached.
                if (useURLs || schemaFileName.startsWith("http:") || schemaFileName.startsWith("file:")) {
                    schemaSource = config.getURIResolver().resolve(schemaFileName, null);
                    if (schemaSource == null) {
                        schemaSource = config.getSystemURIResolver().resolve(schemaFileName, null);
                    }
                } else {
                    if (schemaFileName.equals("-")) {
                        if (Configuration.getPlatform().isJava()) {
                            schemaSource = new SAXSource(config.getStyleParser(), new InputSource(System.in));
                        } else {
                            schemaSource = new StreamSource(System.in);
                        }
                    } else {
                        File schemaFile = new File(schemaFileName);
                        if (!schemaFile.exists()) {
                            System.err.println("Schema file " + schemaFile + " does not exist");
                            System.exit(2);
                        }
                        if (Configuration.getPlatform().isJava()) {
                            InputSource inputSource = new InputSource(schemaFile.toURI().toString());
                            schemaSource = new SAXSource(config.getStyleParser(), inputSource);
                        } else {
                            schemaSource = new StreamSource(schemaFile.toURI().toString());
                        }
                    }
                }
                if (schemaSource == null) {
                    System.err.println("URIResolver for schema file must return a Source");
                    System.exit(2);
                }

                SchemaCompiler compiler = config.newSchemaCompiler();
                compiler.setLanguageVersion(("1.1".equals(xsdVersion) ? Configuration.XSD11 : Configuration.XSD10));
                SchemaDocument schemadoc = SchemaReader.read(
                        schemaSource, compiler,
                        config.makePipelineConfiguration(), null);
                compiler.validate(schemadoc);
            }

            // Load the source document, if supplied

            if (sourceDoc != null) {
                Source source = new StreamSource(sourceDoc);
                ParseOptions options = new ParseOptions();
                if (validation != Validation.SKIP) {
                    options.setSchemaValidationMode(validation);
                }
                DocumentInfo doc = config.buildDocument(source, options);
                dqc.setContextItem(doc);

                if (timing) {
                    long time = System.currentTimeMillis();
                    System.err.println("Source document loaded in " + (time - startTime) + "ms");
                }
            }

            // pass configuration and dynamic context to the query

            setConfiguration(config);
            setDynamicContext(dqc);

            if (timing) {
                startTime = System.currentTimeMillis();
            }

            // import the schema documents specified in the query

                importSchemata(config);
                if (timing) {
                    long time = System.currentTimeMillis();
                    System.err.println("Schema import time: " + (time - startTime) + "ms");
                    startTime = time;
                }

            // Run the query; a repeat count of 100 means repeat until enough time has been measured

            long totalTime = 0;
            // A repeat count of 100 means an open-ended loop that stops once more than 30 seconds
            // have been measured over more than five runs; other counts run exactly that many
            // times.
            if (repeat==100) {repeat = Integer.MAX_VALUE;}
            int i;
            for (i=0; i<repeat; i++) {
                OutputStream os = System.out;
                if (outputFile != null) {
                    // The output file is reopened and overwritten on every repetition, so it holds
                    // only the last run's output.
                    os = new FileOutputStream(outputFile);
                }
                run(new StreamResult(os), props);
                if (outputFile != null) {
                    os.close();
                }

                if (timing) {
                    long time = System.currentTimeMillis();
                    totalTime += time - startTime;
		    if (repeat < 100) {
                        System.err.println("Query execution time: " + (time - startTime) + "ms");
		    } else {
		       if (totalTime > 30000L && i > 4) {
			  break;
		       }
		    }
                    startTime = time;
                }
            }

            // i is the number of completed runs; after an early break it is one less than the runs
            // actually made, since the loop exits before incrementing.
            if (repeat >= 100) {
                System.err.println("Average query execution time (" + i + " runs): " + ((double)totalTime / i) + "ms");
            }


    }
}
