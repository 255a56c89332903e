/*
 * Runs XML Schema validation from the command line. It builds an EnterpriseConfiguration, either
 * from a -config file or the default, and applies the command-line options to it. It then compiles
 * any -xsd schema documents or imports a component model from -scmin, validates each source
 * document, and can serialize the schema component model to -scmout. doValidate drives the whole
 * sequence, loadDocument turns each name into a Source, and processFile parses that Source through
 * a validating pipeline into a Sink. The fields carry option values from argument parsing into
 * processFile and badUsage, and failures end the process through quit or badUsage with exit code
 * 2.
 */
package com.welromex;

import com.welromex.config.ConfigurationReader;
import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.sdoc.SchemaDocument;
import com.welromex.schema.sdoc.SchemaReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.IConfigurationReader;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;

import org.xml.sax.InputSource;

/**
* Class to run schema validation from the command line
*/

public class Validate  {

    /**
     * Set either from the -config file or by setConfiguration; every later step reads and changes
     * this one configuration.
     */
    protected EnterpriseConfiguration config;
    /**
     * Set by -u: every schema and source name is then handed to the URI resolvers instead of being
     * treated as a file path.
     */
    protected boolean useURLs = false;
    /**
     * Set by -t; it turns on the progress, timing and summary messages written to standard error.
     */
    protected boolean showTime = false;
    /**
     * Number of times processFile parses and validates each source; 1 gives a single pass.
     */
    protected int repeat = 1;
    // 1 = strict, 2 = lax
    protected int validationMode = 1;
    /**
     * doValidate replaces this default with the configuration's own XSD version, and -xsdversion
     * can then override it.
     */
    protected int xsdLanguageVersion = Configuration.XSD10;
    /**
     * Element name from -top in Clark notation (namespace URI in braces before the local name),
     * converted in processFile.
     */
    protected String topLevelElementName = null;

    public static void main(String[] args) throws Exception {
        // The second argument is the command name shown in the usage text.
        new Validate().doValidate(args, " java com.welromex.Validate");
    }

    /**
     * Create the default configuration, used when no -config option supplied one.
     */

    protected void setConfiguration() {
        config = new EnterpriseConfiguration();
    }

    /**
     * Options are read in two passes over args: the first handles only -config, and the second
     * handles everything else against the resulting configuration.
     */
    protected void doValidate(String[] args, String name) {
        // Raw lists of String names; they are filled from -s, -xsd and positional arguments in
        // command-line order.
        List sourceFileNames = new ArrayList();
        List schemaFileNames = new ArrayList();
        // Null means the matching -scmin or -scmout option was not given.
        String scmInput = null;
        String scmOutput = null;

        // If the -config option is specified, the configuration is loaded from that file
        // before any other options are processed.

        for (int i=0; i<args.length; i++) {
            if (args[i].startsWith("-config:")) {
                // "-config:" is eight characters long, so the rest of the argument is the file
                // path.
                String configFile = args[i].substring(8);
                try {
                    IConfigurationReader reader = new ConfigurationReader();
                    Configuration fconfig = reader.makeConfiguration(new StreamSource(configFile));
                    // quit exits the process, so the cast below is reached only for an
                    // EnterpriseConfiguration.
                    if (!(fconfig instanceof EnterpriseConfiguration)) {
                        quit("Configuration produced from the configuration file is an instance of " +
                                fconfig.getClass() + " (not EnterpriseConfiguration): " +
                                "check the value of configuration/@edition", 2);
                    }
                    config = (EnterpriseConfiguration)fconfig;
                } catch (XPathException e) {
                    quit(e.getMessage(), 2);
                }
            }
        }
        // Still null here unless -config loaded a configuration; all options in the second pass
        // are applied after this, so they override settings from the file.
        if (config == null) {
            setConfiguration();
        }
        // The configuration's XSD version holds unless -xsdversion is given.
        xsdLanguageVersion = config.getXsdVersion();
        
        config.setHostLanguage(Configuration.XML_SCHEMA);

        try {
            for (int i=0; i<args.length; i++) {
                String arg = args[i];
                // Arguments not starting with '-' are positional source document names.
                if (arg.charAt(0) == '-') {
                    String keyword = arg.substring(1);
                    String value ="";
                    // The keyword runs up to the first colon and the value follows it: "-val:lax"
                    // has its colon at 4, giving keyword "val" and value "lax"; "-t" has no colon,
                    // giving keyword "t" and value ""; "-scmout:" ends in the colon, giving value
                    // "".
                    int colon = arg.indexOf(':');
                    if (colon > 0) {
                        keyword = arg.substring(1, colon);
                        if (colon == arg.length()-1) {
                            value ="";
                        } else {
                            value = arg.substring(colon+1);
                        }
                    }

                    // -config was applied in the first pass, so it is skipped here.
                    if ("config".equals(keyword)) {
                        // already done
                    } else if ("limits".equals(keyword)) {
                        // For "-limits:10,200" the comma is at 2, so min is 10 and max is 200; a
                        // missing comma (-1) or a leading one (0) ends the run through badUsage.
                        int comma = value.indexOf(',');
                        if (comma < 1) {
                            badUsage(name, "format: -limits:min,max");
                        }
                        int min = Integer.parseInt(value.substring(0, comma));
                        int max = Integer.parseInt(value.substring(comma+1));
                        config.setOccurrenceLimits(min, max);
                    } else if ("r".equals(keyword)) {
                        // The value is a class name handed to makeURIResolver, and the resolver it
                        // returns replaces the configuration's current one.
                        config.setURIResolver(config.makeURIResolver(value));
                    } else if ("s".equals(keyword)) {
                        // Semicolon-separated names; StringTokenizer skips empty tokens, so
                        // "a.xml;;b.xml" adds just two names.
                        StringTokenizer tokenizer = new StringTokenizer(value, ";");
                        while (tokenizer.hasMoreTokens()) {
                            sourceFileNames.add(tokenizer.nextToken());
                        }
                    } else if ("scmin".equals(keyword)) {
                        scmInput = value;
                    } else if ("scmout".equals(keyword)) {
                        scmOutput = value;
                    } else if ("t".equals(keyword)) {
                        // -t turns on timing in the configuration and also sets this class's own
                        // flag.
                        config.setTiming(true);
                        showTime = true;
                    } else if ("top".equals(keyword)) {
                        topLevelElementName = value;
                    } else if ("u".equals(keyword)) {
                        useURLs = true;
                    } else if ("val".equals(keyword)) {
                        // The value is mapped to mode 1 for strict or 2 for lax; any other value
                        // ends the run with usage text.
                        if ("strict".equals(value)) {
                            validationMode = 1;
                        } else if ("lax".equals(value)) {
                            validationMode = 2;
                        } else {
                            badUsage(name, "format: -val:(strict|lax)");
                        }
                    } else if ("x".equals(keyword)) {
                        // Sets the parser used for source documents; schema documents are read
                        // with the style parser further down.
                        config.setSourceParserClass(value);
                    } else if ("xi".equals(keyword)) {
                        if ("off".equals(value)) {
                            config.setXIncludeAware(false);
                        } else if ("on".equals(value)) {
                            config.setXIncludeAware(true);
                        } else {
                            badUsage(name, "format: -xi:(on|off)");
                        }
                    } else if ("xmlversion".equals(keyword)) {
                        if ("1.0".equals(value)) {
                            config.setXMLVersion(Configuration.XML10);
                        } else if ("1.1".equals(value)) {
                            config.setXMLVersion(Configuration.XML11);
                        } else {
                            badUsage(name, "format: -xmlversion:(1.0|1.1)");
                        }
                    } else if ("xsd".equals(keyword)) {
                        StringTokenizer tokenizer = new StringTokenizer(value, ";");
                        while (tokenizer.hasMoreTokens()) {
                            schemaFileNames.add(tokenizer.nextToken());
                        }
                    } else if ("xsdversion".equals(keyword)) {
                        if ("1.0".equals(value)) {
                            xsdLanguageVersion = Configuration.XSD10;
                        } else if ("1.1".equals(value)) {
                            xsdLanguageVersion = Configuration.XSD11;
                        } else {
                            badUsage(name, "format: -xsdversion:(1.0|1.1)");
                        }
                        // The value is passed on as its original string, and it can only be "1.0"
                        // or "1.1" here because badUsage exits on anything else.
                        config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", value);
                    } else if ("xsiloc".equals(keyword)) {
                        if ("off".equals(value)) {
                            config.setConfigurationProperty("http://saxon.sf.net/feature/useXsiSchemaLocation", Boolean.FALSE);
                        }
                        else if ("on".equals(value)) {
                            config.setConfigurationProperty("http://saxon.sf.net/feature/useXsiSchemaLocation", Boolean.TRUE);
                        } else {
                            badUsage(name, "format: -xsiloc:(on|off)");
                        }
                    } else if (keyword.startsWith("-")) {
                        // A double-dash option sets a feature by name: "--xinclude:true" gives
                        // keyword "-xinclude", which sets the feature URI ending in "xinclude" to
                        // "true".
                        config.setConfigurationProperty("http://saxon.sf.net/feature/" + keyword.substring(1), value);
                    } else if (args[i].equals("-?")) {
                        badUsage(name, "");
                    } else if (args[i].equals("-")) {
                        // A bare "-" stops option processing, and any arguments after it are never
                        // read.
                        break;
                    } else {
                        badUsage(name, "Unknown option " + args[i]);
                    }
                } else {
                    sourceFileNames.add(arg);
                }
            }

            // -xsd and -scmin are exclusive sources of schema components.
            if (!schemaFileNames.isEmpty() && scmInput!=null) {
                badUsage(name, "Cannot mix xsd and scm input");
            }

            // At least one of -xsd, -scmin or a source document must be given, or there is nothing
            // to do.
            if (schemaFileNames.isEmpty() && scmInput == null && sourceFileNames.isEmpty()) {
                badUsage(name, "No action requested");
            }

            if (config.isTiming()) {
                System.err.println(config.getProductTitle());
                System.err.println(Configuration.getPlatform().getPlatformVersion());
            }
            config.displayLicenseMessage();

            // These are applied only after all options are parsed, so a -val given anywhere on the
            // line takes effect.
            config.setSchemaValidationMode(validationMode);
            config.setValidationWarnings(true);

            // Schema timing covers both compilation of the -xsd documents and the -scmin import.
            long startTime = new Date().getTime();

            Iterator schemaIterator = schemaFileNames.iterator();
            
            while (schemaIterator.hasNext()) {
                String schemaFileName = (String)schemaIterator.next();
                Source schemaSource;
                // URI-like names go first to the configured resolver, which may return null; the
                // system resolver is the fallback.
                if (useURLs || schemaFileName.startsWith("http:") || schemaFileName.startsWith("file:")) {
                    schemaSource = config.getURIResolver().resolve(schemaFileName, null);
                    if (schemaSource==null) {
                        schemaSource = config.getSystemURIResolver().resolve(schemaFileName, null);
                    }
                } else if (schemaFileName.equals("-")) {
                    if (Configuration.getPlatform().isJava()) {
                        schemaSource = new SAXSource(config.getStyleParser(), new org.xml.sax.InputSource(System.in));
                    } else {
                        schemaSource = new StreamSource(System.in);
                    }
                } else {
                    File schemaFile = new File(schemaFileName);
                    if (!schemaFile.exists()) {
                        quit("Schema file " + schemaFile + " does not exist", 2);
                    }
                    if (Configuration.getPlatform().isJava()) {
                        InputSource eis = new InputSource(schemaFile.toURI().toString());
                        schemaSource = new SAXSource(config.getStyleParser(), eis);
                    } else {
                        schemaSource = new StreamSource(schemaFile.toURI().toString());
                    }
                }
                // Only the resolver branch can leave this null, since every other branch builds a
                // Source or exits.
                if (schemaSource == null) {
                    quit("URIResolver for schema file must return a Source", 2);
                }

                // Each schema document gets a fresh compiler carrying the XSD version; the
                // compiled components accumulate in the shared configuration.
                SchemaCompiler compiler = config.newSchemaCompiler();
                compiler.setLanguageVersion(xsdLanguageVersion);
                // The document is read with the compiler and a fresh pipeline configuration and
                // then checked by the same compiler; schema errors propagate to the
                // SchemaException handler below.
                SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, config.makePipelineConfiguration(), null);
                compiler.validate(schemadoc);
            }

            if (scmInput != null) {   
                // The component model is read from a plain file path, whether or not -u is set.
                Source scm = new StreamSource(new File(scmInput));
                config.importComponents(scm);
                config.setSchemaValidationMode(validationMode);
                config.setValidationWarnings(true);
            }

            if (showTime) {
                long endTime = new Date().getTime();
                System.err.println("Schema checking successful. Time: " +
                                   (endTime-startTime) + " milliseconds");
            }

            int validCount = 0;
            int invalidCount = 0;

            Iterator sourceIterator = sourceFileNames.iterator();
            while (sourceIterator.hasNext()) {
                String sourceFileName = (String)sourceIterator.next();
                // A ValidationException only counts this document as invalid and moves on to the
                // next; any other exception leaves the loop and ends the run in the handlers
                // below.
                try {
                    Source source = loadDocument(sourceFileName, useURLs, config);
                    processFile(source);
                    if (showTime) {
                        System.err.println("Validation successful");
                    }
                    validCount++;
                } catch (ValidationException e) {
                    if (showTime) {
                        System.err.println("Validation unsuccessful");
                    }
                    invalidCount++;
                }
            }

            // The summary appears only under -t and for more than one document: 2 valid and 1
            // invalid prints "2 valid documents; 1 invalid document".
            if (showTime && validCount + invalidCount > 1) {
                System.err.println (validCount + " valid document" + (validCount==1 ? "" : "s") +
                                    "; " + invalidCount + " invalid document" + (invalidCount==1 ? "" : "s"));
            }

            // Serialization runs after all source documents are validated and writes the
            // components held by the configuration, whether they came from -xsd or -scmin.
            if (scmOutput != null) {
                File scmOutputFile = new File(scmOutput);
                Properties props = new Properties();
                props.setProperty(OutputKeys.METHOD, "xml");
                props.setProperty(OutputKeys.INDENT, "yes");
                // The receiver writes indented XML to the output file.
                Receiver out = config.getSerializerFactory().getReceiver(
                        new StreamResult(scmOutputFile), config.makePipelineConfiguration(), props);
                new SchemaModelSerializer(config, out).serialize();
                if (showTime) {
                	System.err.println("Schema component model written to " + scmOutputFile.getAbsolutePath());
                	// Returns early under -t only when every document was valid; otherwise the
                	// check below still ends the run with exit code 2.
                	if (invalidCount == 0) {
                	    return;
                	}
                }
            }

            // Invalid documents were only counted above; this check turns any of them into exit
            // code 2 once the component model has been written.
            if (invalidCount > 0) {
                quit("Validation of source document failed", 2);
            }

        }
        catch (SchemaException err) {
            // More specific failures are caught first; anything the earlier handlers do not match
            // falls to the final Exception handler, which also prints a stack trace.
            quit("Schema processing failed: " + err.getMessage(), 2);
        }
        catch (ValidationException err) {
            // Fatal errors are reported through the configuration before the fixed message is
            // printed and the process exits.
            config.reportFatalError(err);
            quit("Validation of source document failed", 2);
        }
        catch (XPathException err) {
            config.reportFatalError(err);
            quit("Processing failed", 2);
        } catch (TransformerFactoryConfigurationError err) {
            quit("Validation failed: " + err.getMessage(), 2);
        } catch (Exception err) {
            err.printStackTrace();
            quit("Fatal error during validation: " + err.getMessage(), 2);
        }
    }

    /**
    * Exit with a message.
    */

    protected static void quit(String message, int code) {
        // Prints the message to standard error and ends the whole JVM with the given code, so no
        // caller code after quit runs.
        System.err.println(message);
        System.exit(code);
    }

    /**
     * Chooses a Source in the same way as the schema loop in doValidate, but uses the source
     * parser, so -x applies here. A name that is neither URI-like nor "-" must be an existing
     * file, otherwise the process exits.
     */
    public static Source loadDocument(String sourceFileName, boolean useURLs, Configuration config) throws TransformerException {
        Source sourceInput;
        if (useURLs || sourceFileName.startsWith("http:") || sourceFileName.startsWith("file:")) {
            // The configured resolver may return null, in which case the system resolver is tried.
            sourceInput = config.getURIResolver().resolve(sourceFileName, null);
            if (sourceInput==null) {
                sourceInput = config.getSystemURIResolver().resolve(sourceFileName, null);
            }
        } else if (sourceFileName.equals("-")) {
            if (Configuration.getPlatform().isJava()) {
                // "-" reads the document from standard input.
                sourceInput = new SAXSource(config.getSourceParser(), new InputSource(System.in));
            } else {
                sourceInput = new StreamSource(System.in);
            }
        } else {
            File sourceFile = new File(sourceFileName);
            if (!sourceFile.exists()) {
                quit("Source file " + sourceFile + " does not exist", 2);
            }
            if (Configuration.getPlatform().isJava()) {
                InputSource eis = new InputSource(sourceFile.toURI().toString());
                sourceInput = new SAXSource(config.getSourceParser(), eis);
            } else {
                sourceInput = new StreamSource(sourceFile.toURI().toString());
            }
        }
        return sourceInput;
    }

    /**
     * Validate a source document
     * @param source the source document to be validated
     * @throws TransformerException if parsing or validation fails
     */

    public void processFile(Source source) throws TransformerException {
        // The reported time covers all repeat passes together.
        if (showTime) {
            System.err.println("Processing " + source.getSystemId());
        }
        long startTime = new Date().getTime();
        // A fresh ParseOptions per document carries the validation mode from -val and the
        // xsi:schemaLocation setting from the configuration.
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(validationMode);
        options.setUseXsiSchemaLocation(config.getParseOptions().isUseXsiSchemaLocation());
        if (topLevelElementName != null) {
            // The Clark name from -top becomes the top-level element the validator expects.
            options.setTopLevelElement(StructuredQName.fromClarkName(topLevelElementName));
        }
        // Validation keeps going after the first error in a document instead of stopping at it.
        options.setContinueAfterValidationErrors(true);
        // Each pass builds its own pipeline configuration and Sink and sends the same Source
        // through them; the Sink discards the parsed events, so only parsing and validation take
        // place.
        for (int r=0; r<repeat; r++) {
            PipelineConfiguration pipe = config.makePipelineConfiguration();
            pipe.setParseOptions(options);
            Sink sink = new Sink();
            sink.setPipelineConfiguration(pipe);
            Sender.send(source, sink, options);
        }
        if (showTime) {
            long endTime = new Date().getTime();
            System.err.println("Validation time: " + (endTime - startTime) + " milliseconds");
        }
    }

    /**
     * Prints the message when there is one, followed by the usage text, then exits. An empty
     * message, as from -?, exits with 0, and any other message exits with 2.
     */
    protected void badUsage(String name, String message) {
        if (!"".equals(message)) {
            System.err.println(message);
        }
        // The product title is printed only when -t has not already been seen on the command line.
        if (!showTime) {
            System.err.println(config.getProductTitle());
        }
        System.err.println("Usage: " + name + " [options] source-doc... ");
        System.err.println("Options: ");
        System.err.println("  -limits:min,max      Upper limits for minOccurs and maxOccurs");
        System.err.println("  -r:classname         Use specified URIResolver class");
        System.err.println("  -scmin:file          Load schema component model from file");
        System.err.println("  -scmout:file         Serialize schema component model to file");
        System.err.println("  -s:file;file...      Source documents to be validated");
        System.err.println("  -t                   Display version and timing information");
        System.err.println("  -val:strict|lax      Strict/Lax schema validation");
        System.err.println("  -x:classname         Use specified SAX parser for source file");
        System.err.println("  -xi:on|off           Expand XInclude before validation");
        System.err.println("  -xmlversion:1.0|1.1  Allow XML 1.1 source documents");
        System.err.println("  -xsd:file;file...    Load XSD schema documents");
        System.err.println("  -xsdversion:1.0|1.1  Allow XML Schema 1.1 syntax");
        System.err.println("  -xsiloc:on|off       Take note of xsi:schemaLocation");
        System.err.println("  --feature:value      Set configuration feature (see FeatureKeys)");
        System.err.println("  -?                   Display this message ");
        if ("".equals(message)) {
            System.exit(0);
        } else {
            System.exit(2);
        }
    }

}
