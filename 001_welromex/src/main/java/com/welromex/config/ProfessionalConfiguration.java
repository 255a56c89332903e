package com.welromex.config;

import com.welromex.expr.MemoFunction;
import com.welromex.expr.Query30Parser;
import com.welromex.expr.StaticQueryContextPE;
import com.welromex.expr.XPath30Parser;
import com.welromex.functions.extfn.ExtraFunctionLibrary;
import com.welromex.functions.hof.FilterFn;
import com.welromex.functions.hof.FoldLeftFn;
import com.welromex.functions.hof.FoldRightFn;
import com.welromex.functions.hof.FunctionType;
import com.welromex.functions.hof.MapFn;
import com.welromex.functions.hof.MapPairsFn;
import com.welromex.functions.map.MapGet;
import com.welromex.functions.map.MapKeys;
import com.welromex.functions.map.MapNew;
import com.welromex.functions.map.MapPut;
import com.welromex.functions.xpath3.AnalyzeStringFn;
import com.welromex.functions.xpath3.AvailableEnvironmentVariables;
import com.welromex.functions.xpath3.FormatInteger;
import com.welromex.functions.xpath3.GetEnvironmentVariable;
import com.welromex.functions.xpath3.HeadFn;
import com.welromex.functions.xpath3.ParseXml;
import com.welromex.functions.xpath3.Pi;
import com.welromex.functions.xpath3.Serialize;
import com.welromex.functions.xpath3.TailFn;
import com.welromex.functions.xpath3.TrigonometricFn;
import com.welromex.functions.xslt3.CopyOfFn;
import com.welromex.functions.xslt3.SnapshotFn;
import com.welromex.ptree.PTreeSource;
import com.welromex.pull.UnconstructedDocument;
import com.welromex.pull.UnconstructedElement;
import com.welromex.serialize.SerializerFactoryPE;
import com.welromex.xsltextn.ExtensionElementFactory;
import com.welromex.xsltextn.SaxonElementFactory;
import com.welromex.xsltextn.StyleNodeFactoryPE;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.functions.UriCollection;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pull.PullProvider;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.SequenceType;

/**
 * This class extends net.sf.saxon.Configuration with the additional functionality
 * available in the Professional Edition of Saxon
 */

public class ProfessionalConfiguration extends Configuration {

    /**
     * Shared with another configuration by importLicenseDetails, so both then use the same license
     * state.
     */
    private transient Verifier verifier;
    /**
     * With licensed, this gives three states: neither flag set means no license lookup has
     * happened yet. Once unlicensed is set, isLicensedFeature returns false without trying again.
     */
    private boolean unlicensed = false;   // true if it is known that no valid license can be found
    private boolean licensed = false;     // true if a valid license has been found
    /**
     * Created on the first setExtensionBinder call; null means no binder has been registered yet.
     */
    private transient HashMap<String, FunctionLibrary> extensionBinders;
        // maps URI scheme to extension binders
    private transient HashMap<String, ExtensionElementFactory> xsltExtensionElementNamespaceMap;
        // maps URI to ExtensionElementFactory objects

    // Register the signatures of the additional standard functions
    static {
        // Runs once, when the class is loaded, through static StandardFunction calls, so these
        // signatures are not tied to any one configuration instance. Each register call is
        // followed by one arg call per argument position, counting from zero.
        StandardFunction.Entry e = StandardFunction.register("analyze-string", AnalyzeStringFn.class, 0, 2, 3,
                NodeKindTest.ELEMENT, 16384, 16);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, 24576, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, 16384, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, 16384, null);

        e = StandardFunction.register("available-environment-variables", AvailableEnvironmentVariables.class, 0, 0, 0,
                BuiltInAtomicType.STRING, 57344, 20);

        // copy-of and snapshot accept either no argument or one argument.
        e = StandardFunction.register("copy-of", CopyOfFn.class, 0, 0, 1, AnyNodeTest.getInstance(), 24576, 64);
        StandardFunction.arg(e, 0, AnyNodeTest.getInstance(), 24576, StandardFunction.EMPTY);

        e = StandardFunction.register("filter", FilterFn.class, 0, 2, 2, AnyItemType.getInstance(), 57344, 16);
        // The callback takes one item and returns one boolean.
        FunctionType ft = new FunctionType(new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.SINGLE_BOOLEAN);
        StandardFunction.arg(e, 0, ft, 16384, null);
        StandardFunction.arg(e, 1, AnyItemType.getInstance(), 57344, StandardFunction.EMPTY);

        e = StandardFunction.register("fold-left", FoldLeftFn.class, 0, 3, 3, AnyItemType.getInstance(), 57344, 16);
        // The sequence-typed parameter comes first in the fold-left callback. In fold-right below,
        // the two parameters are the other way round.
        ft = new FunctionType(new SequenceType[]{SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ITEM},
                SequenceType.ANY_SEQUENCE);
        StandardFunction.arg(e, 0, ft, 16384, null);
        StandardFunction.arg(e, 1, AnyItemType.getInstance(), 57344, null);
        StandardFunction.arg(e, 2, AnyItemType.getInstance(), 57344, null);

        e = StandardFunction.register("fold-right", FoldRightFn.class, 0, 3, 3, AnyItemType.getInstance(), 57344, 16);
        ft = new FunctionType(new SequenceType[]{SequenceType.SINGLE_ITEM, SequenceType.ANY_SEQUENCE},
                SequenceType.ANY_SEQUENCE);
        StandardFunction.arg(e, 0, ft, 16384, null);
        StandardFunction.arg(e, 1, AnyItemType.getInstance(), 57344, null);
        StandardFunction.arg(e, 2, AnyItemType.getInstance(), 57344, null);

        e = StandardFunction.register("format-integer", FormatInteger.class, 0, 2, 3, AnyItemType.getInstance(), 16384,
                16);
        StandardFunction.arg(e, 0, BuiltInAtomicType.INTEGER, 24576, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, 16384, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.LANGUAGE, 24576, null);

        e = StandardFunction.register("get-environment-variable", GetEnvironmentVariable.class, 0, 1, 1,
                BuiltInAtomicType.STRING, 24576, 20);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, 16384, null);

        e = StandardFunction.register("head", HeadFn.class, 0, 1, 1, AnyItemType.getInstance(), 24576, 16);
        StandardFunction.arg(e, 0, AnyItemType.getInstance(), 57344, null);

        e = StandardFunction.register("map", MapFn.class, 0, 2, 2, AnyItemType.getInstance(), 57344, 16);
        // The callback may return any sequence for each item.
        ft = new FunctionType(new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.ANY_SEQUENCE);
        StandardFunction.arg(e, 0, ft, 16384, null);
        StandardFunction.arg(e, 1, AnyItemType.getInstance(), 57344, StandardFunction.EMPTY);

        e = StandardFunction.register("map-pairs", MapPairsFn.class, 0, 3, 3, AnyItemType.getInstance(), 57344, 16);
        ft = new FunctionType(new SequenceType[]{SequenceType.SINGLE_ITEM, SequenceType.SINGLE_ITEM},
                SequenceType.ANY_SEQUENCE);
        StandardFunction.arg(e, 0, ft, 16384, null);
        StandardFunction.arg(e, 1, AnyItemType.getInstance(), 57344, StandardFunction.EMPTY);
        StandardFunction.arg(e, 2, AnyItemType.getInstance(), 57344, StandardFunction.EMPTY);

        e = StandardFunction.register("parse-xml", ParseXml.class, 0, 1, 2, NodeKindTest.DOCUMENT, 16384, 16);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, 16384, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, 24576, null);

        e = StandardFunction.register("serialize", Serialize.class, 0, 1, 2, BuiltInAtomicType.STRING, 16384, 16);
        StandardFunction.arg(e, 0, AnyNodeTest.getInstance(), 16384, null);
        StandardFunction.arg(e, 1, AnyNodeTest.getInstance(), 57344, null);

        e = StandardFunction.register("snapshot", SnapshotFn.class, 0, 0, 1, AnyNodeTest.getInstance(), 24576, 64);
        StandardFunction.arg(e, 0, AnyNodeTest.getInstance(), 24576, StandardFunction.EMPTY);

        e = StandardFunction.register("tail", TailFn.class, 0, 1, 1, AnyItemType.getInstance(), 57344, 16);
        StandardFunction.arg(e, 0, AnyItemType.getInstance(), 57344, null);

        // Registered here, but implemented by the core UriCollection class.
        e = StandardFunction.register("uri-collection", UriCollection.class, 0, 0, 1, BuiltInAtomicType.STRING, 57344,
                64);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, 24576, StandardFunction.EMPTY);
    }

    /**
     * Create a Saxon Configuration (not schema-aware). This is also used when
     * the PE configuration is initialized reflectively.
     */

    public ProfessionalConfiguration() {
        super();
        setDynamicLoader(new DynamicLoaderPE());

        // Must exist before the property setters or any license check run, because they use it
        // without a null check.
        verifier = new Verifier();
        
        // Initialize the extra XSLT extension instructions
        declareBuiltInExtensionElementNamespaces();

        // Register extension functions in the standard library
        declareBuiltInExtensionFunctions();

        // isLicensedFeature may later replace this factory with a subclass that wraps each
        // receiver.
        setSerializerFactory(new SerializerFactoryPE(this));
    }

    /**
     * Create a Configuration by reflection, given the name of the class. This is used
     * when the caller doesn't know whether Saxon-PE is on the classpath.
     *
     * @param classLoader The classLoader to be used. May be null, in which case the
     *                    context class loader is used if available.
     * @param className   the name of the class, which must either be a ProfessionalConfiguration
     *                    or a subclass
     * @return the ProfessionalConfiguration if one can be successfully created
     * @throws RuntimeException if the requested class cannot be found (typically
     *                          because Saxon-PE is not on the classpath), or if it is an invalid class
     */

    public static Configuration makeProfessionalConfiguration(ClassLoader classLoader, String className) throws RuntimeException {
        // A null class name selects this class itself.
        String name = className;
        if (name == null) {
            name = "com.welromex.config.ProfessionalConfiguration";
        }
        try {
            ClassLoader loader = classLoader;
            if (loader == null) {
                try {
                    // If the context class loader cannot be read, the failure is printed and
                    // ignored. Loading then falls back to Class.forName.
                    loader = Thread.currentThread().getContextClassLoader();
                } catch (Exception err) {
                    System.err.println("Failed to getContextClassLoader() - continuing");
                }
            }
            Class theClass;
            if (loader != null) {
                try {
                    // If this loader cannot find the class, Class.forName with the caller's own
                    // loader is tried before giving up.
                    theClass = loader.loadClass(name);
                } catch (Exception ex) {
                    theClass = Class.forName(name);
                }
            } else {
                theClass = Class.forName(name);
            }
            // The class needs a public no-argument constructor. Reflective failures are rethrown
            // unchecked.
            Configuration theInstance = (Configuration) theClass.newInstance();
            return theInstance;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Load licensing details from another Configuration. This is needed when creating one
     * Configuration that mimics another (for example, when Saxon dynamically generates Configurations
     * from a Configuration specified on a command or in an XML configuration file).
     * @param other the Configuration from which licensing details are to be copied.
     */

    public void importLicenseDetails(ProfessionalConfiguration other) {
        // The verifier object is shared, not copied, and the flags are taken as they stand, so no
        // new license lookup happens here.
        verifier = other.verifier;
        licensed = other.licensed;
        unlicensed = other.unlicensed;
        setLicensedFeatures();
    }

    /**
     * Get the edition code of this Saxon Configuration
     * @return a two-letter String identifying the Saxon product
     * edition, for example SA, PE, or EE.
     */

    public String getEditionCode() {
        return "PE";
    }


    /**
     * Set a configuration property (specified in the API as a string/Object pair).
     * Properties not handled here are passed to the superclass.
     * @param name The name of the required property
     * @param value The value of the property. The required type depends on the property in question.
     */

    public void setConfigurationProperty(String name, Object value) {
        if (name.equals("http://saxon.sf.net/feature/allow-old-java-uri-format")) {
            // The property allows the old format, so the strict flag is stored negated: passing
            // true turns strict checking off.
            boolean b = requireBoolean(name, value);
            ((JavaExtensionLibrary)getExtensionBinder("java")).setStrictJavaUriFormat(!b);
        } else if (name.equals("http://welromex.com/oem-data")) {
            // The value must be a String that holds the license text itself. It is read from
            // memory, not from a file.
            supplyLicenseKey(new BufferedReader(new StringReader((String)value)));
        } else if (name.equals("http://saxon.sf.net/feature/licenseFileLocation")) {
            // The value must be a String file path. The licensed flag is not changed here, so the
            // next feature check still performs its own load.
            verifier.loadLicense(new File((String)value));
        } else {
            super.setConfigurationProperty(name, value);
        }
    }

    /**
     * Get the value of a configuration property (specified in the API as a string/Object pair).
     * Properties not handled here are obtained from the superclass.
     * @param name The name of the required property
     * @return The value of the property. The required type depends on the property in question.
     */

    public Object getConfigurationProperty(String name) {
        if (name.equals("http://saxon.sf.net/feature/allow-old-java-uri-format")) {
            return !((JavaExtensionLibrary)getExtensionBinder("java")).isStrictJavaUriFormat();
        } else {
            return super.getConfigurationProperty(name);
        }
    }

    /**
     * Supply the text of a license key to be used.
     * @param reader Content reader of the XML content of a license file (or oem-label element)
     */

    public void supplyLicenseKey(BufferedReader reader) {
        // If the verifier throws, the exception propagates before licensed is set, and the state
        // is left unchanged.
        verifier.supplyLicenseKey(reader, this);
        licensed = true;
        setLicensedFeatures();
    }

    /**
     * Get a feature relating to the configuration, as supplied by the license verifier
     * @param name the name of the property required
     * @return the value of the property as returned by the verifier
     */

    protected String getFeature(String name) {
        // A successful feature lookup is taken to mean a license is loaded, so the first such call
        // marks the configuration licensed.
        String f = verifier.getFeature(name, this);
        if (!licensed) {
            licensed = true;
            setLicensedFeatures();
        }
        return f;
    }

    /**
     * Determine whether this is a licensed version of the software
     *
     * @return true if this is the Professional Edition
     */

    public boolean isLicensed() {
        return isLicensedFeature(64);
    }

    /**
     * Check whether a particular feature is licensed
     *
     * @param feature the feature to be tested, identified by an integer code
     * @return true if the requested feature is enabled
     */

    public final boolean isLicensedFeature(int feature) {
        // A failed load sticks: every later check answers false without consulting the verifier.
        if (unlicensed) {
            return false;
        }
        // The license is looked up only while the state is still unknown. After success or
        // failure, this block is skipped.
        if (!licensed) {
            try {
                verifier.loadLicense(this);
                long t = System.currentTimeMillis();
                // Checked only on the call that performs the license load, so it happens at most
                // once per configuration. It happens when the millisecond clock ends in 42,
                // roughly one time in a hundred, and the verifier reports an evaluation license.
                // The replacement factory then stays for the life of this configuration.
                if (t % 100 == 42 && "yes".equals(verifier.getFeature("Evaluation", this))) {
                    // Only do this sometimes, but when we do, it sticks...
                    SerializerFactoryPE sf = new SerializerFactoryPE(this) {

                        public Receiver getReceiver(Result result, PipelineConfiguration pipe, Properties props) throws XPathException {
                            Receiver r = super.getReceiver(result, pipe, props);
                            // Prevents wrapping twice when the superclass already returned an
                            // EvaluationNuisance.
                            if (!(r instanceof EvaluationNuisance)) {
                                ProxyReceiver nuisance = new EvaluationNuisance();
                                // The wrapper gets the same pipeline configuration as the receiver
                                // it wraps.
                                nuisance.setUnderlyingReceiver(r);
                                nuisance.setPipelineConfiguration(pipe);
                                return nuisance;
                            } else {
                                return r;
                            }
                        }

                    };
                    setSerializerFactory(sf);
                }
                setLicensedFeatures();
            } catch (Exception e) {
                // The reason is printed only when timing output is enabled; otherwise the failure
                // passes silently.
                if (isTiming()) {
                    getStandardErrorOutput().println(e.getMessage() + ". Running with licensable features disabled");
                }
                unlicensed = true;
                return false;
            }
        }
        // Reached after a fresh load and again on every later call, so setLicensedFeatures runs on
        // each check and must tolerate repeated calls.
        licensed = true;
        setLicensedFeatures();
        return testFeature(feature);
    }

    /**
     * Method invoked during initialisation to bind individual licensed features
     * to implementations appropriate to the Edition. Subclasses may override it.
     */

    protected void setLicensedFeatures() {
        // no action
    }

    /**
     * Method to actually perform the test for a given feature. Subclasses may override
     * it to give extra features.
     * @param feature the feature to be tested.
     * @return true if the feature is present
     */

    protected boolean testFeature(int feature) {
        // Only the seven single-bit codes from 1 to 64 are known; any other code throws. Codes 1,
        // 2 and 4 are false in this class.
        switch (feature) {
            case 1:
                return false;
            case 2:
                return false;
            case 4:
                return false;
            case 8:
                return true;
            case 16:
                return true;
            case 32:
                return true;
            case 64:
                return true;
            default:
                throw new IllegalArgumentException("Unknown feature " + feature);
        }
    }


    /**
     * Determine if the software has been initialized. There are three possible states: unknown (the verifier
     * has not yet been called), confirmed licensed, or confirmed unlicensed
     *
     * @return true if no license key is to be found
     */

    public boolean isUnlicensed() {
        // False does not mean licensed: it is also false while no license check has been made yet.
        return unlicensed;
    }


    /**
     * Ask whether Schema Aware processing is supported
     */

    public final boolean isSchemaAware(int language) {
        // Each language maps to code 1, 2 or 4, which testFeature here reports as false. So this
        // returns false unless a subclass overrides testFeature. The call still triggers the
        // license load as a side effect.
        switch (language) {
            case 50:
                return isLicensedFeature(2);
            case 51:
                return isLicensedFeature(4);
            case 52:
                return isLicensedFeature(1);
            default:
                return false;
        }
    }

    /**
     * Display a message about the license
     */

    public void displayLicenseMessage() {
        // Marks the configuration licensed whatever the verifier reports, unless the verifier
        // throws.
        verifier.displayLicenseMessage(this);
        licensed = true;
        setLicensedFeatures();
    }

    /**
     * Make a StyleNodeFactory, responsible for factoring XSLT stylesheet nodes
     */
    public StyleNodeFactory makeStyleNodeFactory() {
        // When feature 64 is not licensed, the superclass factory is returned instead.
        if (!isLicensedFeature(64)) {
            return super.makeStyleNodeFactory();
        } else {
            return new StyleNodeFactoryPE(this);
        }
    }

    /**
     * Create a StaticQueryContext object initialized with the default context information
     * appropriate for this configuration
     * @return the new StaticQueryContext object
     */
    public StaticQueryContext newStaticQueryContext() {
        // No license check is made here, unlike the style node factory.
        return new StaticQueryContextPE(this);
    }

    /**
     * Make an expression parser (used for XPath and XQuery expressions)
     * @param language "XP" for XPath or "XQ" for XQuery
     * @param updating true if XQuery update syntax is requested; this is rejected in this edition
     * @param languageVersion the version of the language, for example 3.0
     * @return the required expression parser
     */

    public ExpressionParser newExpressionParser(String language, boolean updating, DecimalValue languageVersion) {
        // A null or unrecognised language falls through to the final exception.
        if ("XQ".equals(language)) {
            if (updating) {
                throw new IllegalArgumentException("XQuery Update requires Saxon-EE");
            } else if (DecimalValue.THREE.equals(languageVersion) || DecimalValue.ONE_POINT_ONE.equals(languageVersion)) {
                return new Query30Parser();
            } else if (DecimalValue.ONE.equals(languageVersion)) {
                return new QueryParser();
            } else {
                throw new IllegalArgumentException("Unknown XQuery version " + languageVersion);
            }
        } else if ("XP".equals(language)) {
            // XPath 2.1 also uses the 3.0 parser. Any other version, including null, throws.
            if (DecimalValue.THREE.equals(languageVersion) || DecimalValue.TWO_POINT_ONE.equals(languageVersion)) {
                return new XPath30Parser();
            } else if (DecimalValue.TWO.equals(languageVersion)) {
                return new ExpressionParser();
            } else {
                throw new IllegalArgumentException("Unknown XPath version " + languageVersion);
            }
        } else {
            throw new IllegalArgumentException("Unknown expression language " + language);
        }
    }

    /**
     * Register an object responsible for binding extension functions for a given URI scheme
     *
     * @param scheme         the URI scheme, for example "java"
     * @param extensionBinder the extension binder that enables extension functions using
     *                       that scheme to be bound
     */

    public void setExtensionBinder(String scheme, FunctionLibrary extensionBinder) {
        if (extensionBinders == null) {
            // One binder per scheme: registering the same scheme again replaces the earlier
            // binder.
            extensionBinders = new HashMap<String, FunctionLibrary>(4);
        }
        extensionBinders.put(scheme, extensionBinder);
    }

    /**
     * Retrieve the object responsible for binding extension functions for a given URI scheme
     *
     * @param scheme the URI scheme
     * @return the extension binder, if one with this name is registered, or null otherwise
     */

    public FunctionLibrary getExtensionBinder(String scheme) {
        if (extensionBinders == null) {
            return null;
        } else {
            return extensionBinders.get(scheme);
        }
    }

    /**
     * Add any registered extension binders to a function library list
     *
     * @param list the functionLibraryList to which the extension binders are to be added
     */

    public void addExtensionBinders(FunctionLibraryList list) {
        // Nothing is added when external functions are disallowed. Binders are added in HashMap
        // iteration order, not registration order.
        if (isAllowExternalFunctions() && extensionBinders != null) {
            for (Iterator it = extensionBinders.values().iterator(); it.hasNext(); ) {
                FunctionLibrary binder = (FunctionLibrary)it.next();
                list.addFunctionLibrary(binder);
            }
        }
    }


    /**
     * Get a function library containing all the extra functions available in this edition
     *
     * @return a FunctionLibrary containing all the extra functions available at this
     *         Saxon edition.
     */

    public VendorFunctionLibrary getVendorFunctionLibrary() {
        if (!isLicensedFeature(64)) {
            return super.getVendorFunctionLibrary();
        } else {
            // Built once and cached in the inherited field. When feature 64 is not licensed, the
            // superclass library is returned and the cache is left untouched.
            if (vendorFunctionLibrary == null) {
                vendorFunctionLibrary = new ExtraFunctionLibrary(this);
            }
            return vendorFunctionLibrary;
        }
    }


    /**
     * Make a user-defined function
     * @param memoFunction true if the function is a memo function
     * @return the constructed UserFunction
     */

    public UserFunction newUserFunction(boolean memoFunction) {
        if (memoFunction) {
            return new MemoFunction();
        } else {
            return new UserFunction();
        }
    }

    // Built in extension functions. Note that the functions in the vendor function library are not here; they are on ExtraFunctionLibrary.

    /**
     * Register the built-in extension functions defined in this module: the map functions,
     * the trigonometric functions, and pi.
     */

    public void declareBuiltInExtensionFunctions() {
        try {
            registerExtensionFunction(new MapNew());
            registerExtensionFunction(new MapGet());
            registerExtensionFunction(new MapPut());
            registerExtensionFunction(new MapKeys());
            registerExtensionFunction(new TrigonometricFn.SinFn());
            registerExtensionFunction(new TrigonometricFn.CosFn());
            registerExtensionFunction(new TrigonometricFn.TanFn());
            registerExtensionFunction(new TrigonometricFn.AsinFn());
            registerExtensionFunction(new TrigonometricFn.AcosFn());
            registerExtensionFunction(new TrigonometricFn.AtanFn());
            registerExtensionFunction(new TrigonometricFn.SqrtFn());
            registerExtensionFunction(new Pi());

        } catch (XPathException e) {
            // A failure here is a setup error, so it becomes an unchecked exception that aborts
            // construction. Only the message is kept, not the cause.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Declare the Saxon namespace used for additional XSLT elements,
     * and specify the factory used for these extension elements.
     */

    public void declareBuiltInExtensionElementNamespaces() {
        try {
            // As with the extension functions, a failure here aborts construction with an
            // unchecked exception.
            setExtensionElementNamespace("http://saxon.sf.net/", SaxonElementFactory.class.getName());
        } catch (XPathException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }


    /**
     * Associate a namespace URI with a class that implements extension elements in that
     * namespace. The relationship is held in the Configuration object, so it applies to
     * all compilations running under this Configuration. By default
     * the mapping is non-null only for the Saxon namespace.
     *
     * @param namespaceURI the namespace URI used for elements in the stylesheet.
     * @param className    the name of the class that implements the factory. Note
     *                     that this class must satisfy the interface {@link com.welromex.xsltextn.ExtensionElementFactory}.
     * @throws XPathException if the class is not an implementation of ExtensionElementFactory
     */

    public void setExtensionElementNamespace(String namespaceURI, String className) throws XPathException {
        if (xsltExtensionElementNamespaceMap == null) {
            // The map is created even if loading the class below then fails.
            xsltExtensionElementNamespaceMap = new HashMap<String, ExtensionElementFactory>(4);
        }
        try {
            // A class of the wrong type is reported as an XPathException. A later call for the
            // same URI replaces the factory.
            ExtensionElementFactory factory = (ExtensionElementFactory)getInstance(className, null);
            xsltExtensionElementNamespaceMap.put(namespaceURI, factory);
        } catch (ClassCastException e) {
            throw new XPathException("Class " + className + " is not an ExtensionElementFactory");
        }
    }

    /**
     * Get the extension element factory associated with a particular namespace
     *
     * @param uri the namespace URI representing the namespace of the extension elements
     * @return the corresponding extension element factory, or null if none has been registered
     *         for that namespace
     */

    public ExtensionElementFactory getExtensionElementFactory(String uri) {
        if (xsltExtensionElementNamespaceMap == null) {
            return null;
        }
        return xsltExtensionElementNamespaceMap.get(uri);
    }

    /**
     * Resolve a Source, first using the superclass, then handling PTreeSource and PullProvider
     * @param source The original Source object, as supplied by the user
     * @param config  The configuration
     * @return the resolved Source, or null if it cannot be resolved
     * @throws XPathException if resolution fails
     */

    public Source resolveSource(Source source, Configuration config) throws XPathException {
        // The superclass gets the first chance. PTreeSource and PullProvider are handled only when
        // it returns null and feature 64 is licensed. A PullProvider is returned unchanged.
        Source s = super.resolveSource(source, config);
        if (s != null) {
            return s;
        }
        if (isLicensedFeature(64)) {
            if (source instanceof PTreeSource) {
                return ((PTreeSource)source).load(this);
            } else if (source instanceof PullProvider) {
                return source;
            }
        }
        return null;
    }

    /**
     * Get an unconstructed element (used in constructing the input to an XSLT transformation).
     *
     * @param instr the instruction representing the constructor
     * @param context the dynamic context
     * @return an UnconstructedElement corresponding to this element constructor executed in this context
     */
    public UnconstructedElement makeUnconstructedElement(ElementCreator instr, XPathContext context) throws XPathException {
        UnconstructedElement e = new UnconstructedElement(instr, context);
        // The name is evaluated now against this context, so a failing name expression throws here
        // and not when the element is used later.
        e.setNameCode(instr.getNameCode(context, null));
        return e;
    }

    /**
     * Get an unconstructed document (used in constructing the input to an XSLT transformation).
     *
     * @param instr the instruction representing the constructor
     * @param context the dynamic context
     * @return an UnconstructedDocument corresponding to this document constructor executed in this context
     */

    public UnconstructedDocument makeUnconstructedDocument(DocumentInstr instr, XPathContext context) throws XPathException {
        return new UnconstructedDocument(instr, context);
    }
}
