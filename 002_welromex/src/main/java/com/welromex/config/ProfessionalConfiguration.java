package com.welromex.config;

import com.welromex.extfn.ExtraFunctionLibrary;
import com.welromex.extra.MemoFunction;
import com.welromex.extra.StaticQueryContextPE;
import com.welromex.ptree.PTreeEmitter;
import com.welromex.ptree.PTreeSource;
import com.welromex.pull.UnconstructedDocument;
import com.welromex.pull.UnconstructedElement;
import com.welromex.xsltextn.ExtensionElementFactory;
import com.welromex.xsltextn.SaxonElementFactory;
import com.welromex.xsltextn.StyleNodeFactoryPE;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SerializerFactory;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.instruct.DocumentInstr;
import net.sf.saxon.instruct.ElementCreator;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.pull.PullProvider;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.trans.XPathException;

/**
 * The Configuration for the Professional edition, adding licensed features such as
 * extension functions, extension elements and additional output methods.
  */


public class ProfessionalConfiguration extends Configuration {

    // the license verifier
    private transient Verifier verifier;

    // flag to remember whether the license failed
    private boolean unlicensed = false;

    // flag to remember whether the license is valid
    private boolean licensed = false;

    // map from schemes to extension binders for that scheme
    private transient HashMap<String, FunctionLibrary> extensionBinders;

    // map from namespace to ExtensionElementFactory
    private transient HashMap<String, ExtensionElementFactory> xsltExtensionElementNamespaceMap;

    /**
     * Create the ProfessionalConfiguration object
     */

    public ProfessionalConfiguration() {

        // The verifier class name comes from the platform, so a platform subclass can substitute
        // its own verifier.
        String className = getPlatform().getVerifierClassName();
        try {
            verifier = (Verifier)getInstance(className, null);
        } catch (XPathException e) {
            // Failure to load the verifier aborts construction, because the licence checks below
            // dereference verifier without a null test.
            throw new LicenseException("Cannot load license verification code", 2);
        }

        declareBuiltInExtensionElementNamespaces();
    }

    public static Configuration makeProfessionalConfiguration(ClassLoader classLoader,
                                                              String className)
            throws RuntimeException {
        // A null class name defaults to this class, so callers get a Professional configuration.
        if (className == null) {
            className = "com.welromex.config.ProfessionalConfiguration";
        }
        try {
            // Prefer the supplied classloader; else the context classloader, if any;
            // else Class.forName
            ClassLoader loader = classLoader;
            // If no class loader is supplied, the thread's context loader is tried. An exception
            // while getting it is reported and ignored.
            if (loader == null) {
                try {
                    loader = Thread.currentThread().getContextClassLoader();
                } catch (Exception err) {
                    // that didn't work: just carry on
                    System.err.println("Failed to getContextClassLoader() - continuing");
                }
            }
            Class theClass;
            if (loader != null) {
                try {
                    theClass = loader.loadClass(className);
                } catch (Exception ex) {
                    // fall back to Class.forName
                    theClass = Class.forName(className);
                }
            } else {
                theClass = Class.forName(className);
            }
            // Any checked reflection failure is rethrown unchecked. A class that is not a
            // Configuration fails here with ClassCastException.
            return (Configuration)theClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the edition code for the configuration
     *
     * @return the edition code: "PE"
     */

    public String getEditionCode() {
        return "PE";
    }

    /**
     * Create a new Configuration with the same properties, including
     * user-settable properties and registered components, as this
     * Configuration.
     */

    public Configuration copy() {
        // The new instance runs its own constructor, which loads a verifier; copyTo then replaces
        // that verifier with this one.
        ProfessionalConfiguration target = new ProfessionalConfiguration();
        copyTo(target);
        return target;
    }

    /**
     * Copy properties from this configuration to a target configuration
     * @param sc the target configuration
     */

    protected void copyTo(Configuration sc) {
        super.copyTo(sc);
        ProfessionalConfiguration c = (ProfessionalConfiguration)sc;
        c.verifier = verifier;
        c.unlicensed = unlicensed;
        c.licensed = licensed;
        // The maps are copied so that registrations on the copy don't change this configuration.
        // The entries themselves are shared.
        c.extensionBinders = extensionBinders == null ? null : new HashMap<String, FunctionLibrary>(extensionBinders);
        // This map is always non-null here, because the constructor registers the Saxon extension
        // element namespace.
        c.xsltExtensionElementNamespaceMap = new HashMap<String, ExtensionElementFactory>(xsltExtensionElementNamespaceMap);
    }

    public void supplyLicenseKey(BufferedReader reader) {
        verifier.supplyLicenseKey(reader);
        // Setting licensed means later feature tests skip loadLicense and go straight to
        // testFeature.
        licensed = true;
    }

    protected String getFeature(String name) {
        String f = verifier.getFeature(name, isTiming());
        licensed = true;
        return f;
    }

    /**
     * Determine whether the configuration is licensed, by testing licensed feature 7
     */

    public boolean isLicensed() {
        return isLicensedFeature(7);
    }

    /**
     * Test whether a particular feature in the Saxon Professional product is licensed
     * @param feature the number identifying the feature
     * @return true if the feature is licensed
     */

    public final boolean isLicensedFeature(int feature) {
        // Once a licence load has failed, every feature reads as unlicensed for the life of this
        // configuration; nothing here resets the flag.
        if (unlicensed) {
            return false;
        }
        if (!licensed) {
            try {
                // The licence is loaded at most once. Afterwards licensed is set, and later calls
                // skip this block.
                verifier.loadLicense(isTiming());
                // With an evaluation license, occasionally wrap serializer output so that an
                // asterisk is inserted after every ten characters of text
                if (System.currentTimeMillis()%100L == 42L && "yes".equals(getFeature("Evaluation"))) {
                    SerializerFactory sf = new SerializerFactory() {
                                public Receiver getReceiver(Result result, PipelineConfiguration pipe, Properties props)
                                        throws XPathException {
                                    Receiver r = super.getReceiver(result, pipe, props);
                                    // The check stops the wrapper being added twice when the
                                    // receiver is already an EvaluationNuisance.
                                    if (!(r instanceof EvaluationNuisance)) {
                                        ProxyReceiver nuisance = new EvaluationNuisance();
                                        nuisance.setUnderlyingReceiver(r);
                                        nuisance.setPipelineConfiguration(pipe);
                                        return nuisance;
                                    }
                                    return r;
                                }
                            };
                    setSerializerFactory(sf);
                }
            } catch (Exception e) {
                // The failure message is printed only when timing output is enabled; otherwise the
                // fallback is silent.
                if (isTiming()) {
                    System.err.println(e.getMessage() + ". Running with licensable features disabled");
                }
                unlicensed = true;
                return false;
            }
        }
        licensed = true;
        return testFeature(feature);
    }

    /**
     * Any feature number outside 1 to 8 is a programming error and throws
     * IllegalArgumentException.
     */
    protected boolean testFeature(int feature) {
        switch (feature) {
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return true;
            case 5:
                return true;
            case 6:
                return true;
            case 7:
                return true;
            case 8:
                return true;
            default:
                throw new IllegalArgumentException("Unknown feature " + feature);
        }
    }

    public boolean isUnlicensed() {
        return unlicensed;
    }

    /**
     * Determine whether a particular host language is schema-aware, according to the
     * licensed features
     * @param language a constant identifying the host language, for example {@link Configuration#XSLT}
     */

    public final boolean isSchemaAware(int language) {
        // must have a feature key that includes schema-awareness for this language
        switch (language) {
            // Any language code not listed here is never schema-aware, whatever the licence says.
            case 50:
                return isLicensedFeature(2);
            case 51:
                return isLicensedFeature(3);
            case 52:
                return isLicensedFeature(1);
            default:
                return false;
        }
    }

    public void displayLicenseMessage() {
        verifier.displayLicenseMessage(isTiming());
        licensed = true;
    }

    public StyleNodeFactory getStyleNodeFactory() {
        // Without the feature, the base style node factory is returned and the Professional one is
        // never created.
        if (!isLicensedFeature(8)) {
            return super.getStyleNodeFactory();
        }
        // The Professional factory is created once, on first use, and then reused.
        if (styleNodeFactory == null) {
            styleNodeFactory = new StyleNodeFactoryPE(this);
        }
        return styleNodeFactory;
    }

    public StaticQueryContext newStaticQueryContext() {
        return new StaticQueryContextPE(this);
    }

    /**
     * Register an extension binder for a particular scheme name. This allows an external function library
     * to be registered to deal with external URIs whose scheme matches the specified scheme name
     * @param scheme the name of the scheme. For example "java".
     * @param binder the external function library
     */

    public void setExtensionBinder(String scheme, FunctionLibrary binder) {
        if (extensionBinders == null) {
            extensionBinders = new HashMap<String, FunctionLibrary>(4);
        }
        extensionBinders.put(scheme, binder);
    }

    /**
     * Get the registered extension binder for a particular scheme name
     * @param scheme the name of the scheme; for example "java"
     * @return the registered extension binder, or null if none has been registered
     */

    public FunctionLibrary getExtensionBinder(String scheme) {
        if (extensionBinders == null) {
            return null;
        }
        return extensionBinders.get(scheme);
    }

    /**
     * Add any registered extension binders to a FunctionLibraryList
     *
     * @param list the function library list to which the extension binders are to be added
     */

    public void addExtensionBinders(FunctionLibraryList list) {
        // Binders are added only when external functions are allowed; otherwise the list is left
        // unchanged.
        if (isAllowExternalFunctions() && extensionBinders != null) {
            for (FunctionLibrary binder : extensionBinders.values()) {
                list.addFunctionLibrary(binder);
            }
        }
    }

    /**
     * The names of the classes of the external object models to be used with Saxon.
     */

    protected String[] externalModelNames = {
            "net.sf.saxon.dom.DOMEnvelope",
            "net.sf.saxon.dom.DOMObjectModel",
            "net.sf.saxon.option.jdom.JDOMObjectModel",
            "net.sf.saxon.option.xom.XOMObjectModel",
            "net.sf.saxon.option.dom4j.DOM4JObjectModel"
    };

    /*@NotNull*/ protected String[] externalNodeClassNames = {
            "net.sf.saxon.dom.NodeOverNodeInfo",
            "org.w3c.dom.Node",
            "org.jdom.Element",
            "nu.xom.Node",
            "org.dom4j.Element"
    };

    /**
     * Get a function library containing all the vendor-defined extension functions
     *
     * @return a function library containing all the vendor-defined extension functions
     */


    public VendorFunctionLibrary getVendorFunctionLibrary() {
        // Without the feature, the base vendor library is used and the extra library is never
        // built.
        if (!isLicensedFeature(7)) {
            return super.getVendorFunctionLibrary();
        }
        if (vendorFunctionLibrary == null) {
            vendorFunctionLibrary = new ExtraFunctionLibrary(this);
        }
        return vendorFunctionLibrary;
    }

    /**
     * Create a UserFunction
     * @param memoFunction true if a memo function is required
     * @return a newly-constructed UserFunction object, a MemoFunction if requested
     */
    public UserFunction newUserFunction(boolean memoFunction) {
        if (memoFunction) {
            return new MemoFunction();
        } else {
            return new UserFunction();
        }
    }


    /**
     * Declare the built-in Extensions Elements
     */

    public void declareBuiltInExtensionElementNamespaces() {
        try {
            setExtensionElementNamespace("http://saxon.sf.net/", SaxonElementFactory.class.getName());
        } catch (XPathException e) {
            // This is turned into an unchecked exception because the constructor, which calls this
            // method, declares no checked exceptions.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Register an ExtensionElementFactory as handler for a given namespace. This handler is called
     * for elements in the given namespace that appear in a stylesheet
     * @param namespace The namespace URI to be associated with the supplied element factory
     * @param className The name of the ExtensionElementFactory class
     * @throws XPathException if the requested class cannot be loaded or does not implement the interface ExtensionElementFactory.
     */

    public void setExtensionElementNamespace(String namespace, String className)
    throws XPathException {
        // The map is created lazily here, since the constructor calls this method before any other
        // code can.
        if (xsltExtensionElementNamespaceMap == null) {
           xsltExtensionElementNamespaceMap = new HashMap<String, ExtensionElementFactory>(4);
        }
        try {
            ExtensionElementFactory factory = (ExtensionElementFactory)getInstance(className, null);
            xsltExtensionElementNamespaceMap.put(namespace, factory);
        } catch (ClassCastException err) {
            throw new XPathException("Class " + className + " is not an ExtensionElementFactory");
        }
    }

    /**
     * Get the factory class used for stylesheet elements in a given namespace. These
     * can be configured in the Configuration
     *
     * @param namespace the namespace URI for which an extension factory is required
     * @return a factory class for instantiating "extension elements" of stylesheet
     * in this namespace; or null if none is registered.
     */

    public ExtensionElementFactory getExtensionElementFactory(String namespace) {
        if (xsltExtensionElementNamespaceMap == null) {
           return null;
        }
        return xsltExtensionElementNamespaceMap.get(namespace);

    }

    /**
     * Resolve an XML document supplied using an implementation of the JAXP Source interface.
     * In addition to the sources handled by the superclass, a PTreeSource is loaded and a
     * PullProvider is returned unchanged, if the feature is licensed.
     *
     * @param source the Source object
     * @param config the Saxon Configuration
     * @return a Source that Saxon understands, or null if the source is not recognised
     * @throws net.sf.saxon.trans.XPathException
     *          if the Source object cannot be resolved
     */

    /*@Nullable*/
    public Source resolveSource(Source source, Configuration config) throws XPathException {
        // The superclass gets first chance at resolving the source. PTree and pull sources are
        // only considered if it returns null.
        Source s = super.resolveSource(source, config);
        if (s != null) {
            return s;
        }
        if (isLicensedFeature(7)) {
            if (source instanceof PTreeSource) {
                return ((PTreeSource)source).load(this);
            } else if (source instanceof PullProvider) {
                return source;
            }
        }

        return null;
    }

    /**
     * Create an emitter for a named output method. The "ptree" method in the Saxon namespace
     * is handled here if licensed; other names are handled by the superclass.
     *
     * @param clarkName The expanded name of the output method, in Clark format
     * @param controller the Controller
     * @return the emitter for the output method
     * @throws net.sf.saxon.trans.XPathException if the emitter cannot be created
     */
    public Receiver makeEmitter(String clarkName, Controller controller) throws XPathException {
        // The name is checked before the licence, so other output methods never trigger a licence
        // load here.
        if (clarkName.equals("{http://saxon.sf.net/}ptree") && isLicensedFeature(1)) {
            return new PTreeEmitter();
        }
        return super.makeEmitter(clarkName, controller);
    }

    /**
      * Factory method to make an unconstructed element: that is an element node that only
      * gets materialized when it's used for something, or written to an output destination.
      *
      * @param instr the instruction that creates the element
      * @param context the dynamic context
      * @return the new unconstructed element
      * @throws net.sf.saxon.trans.XPathException if the element name cannot be evaluated
      */

     public UnconstructedElement makeUnconstructedElement(ElementCreator instr, XPathContext context) throws XPathException {
         UnconstructedElement e = new UnconstructedElement(instr, context);
         // The name is evaluated now, in the given context, rather than when the element is
         // materialized.
         e.setNameCode(instr.getNameCode(context));
         return e;
     }

     /**
      * Factory method to make an unconstructed document: that is a document node that only
      * gets materialized when it's used for something, or written to an output destination.
      *
      * @param instr the instruction that creates the document
      * @param context the dynamic context
      * @return the new unconstructed document
      * @throws net.sf.saxon.trans.XPathException if the document cannot be created
      */

     public UnconstructedDocument makeUnconstructedDocument(DocumentInstr instr, XPathContext context) throws XPathException {
         return new UnconstructedDocument(instr, context);
     }

    /**
     * Set a configuration property. The property "http://welromex.com/oem-data" supplies
     * a license key as a string; other properties are handled by the superclass.
     *
     * @param name  The name of the property to be set.
     * @param value The value of the property. The data type of the value must match the required
     *              data type for the property. No data conversion takes place.
     * @throws IllegalArgumentException if the name of the supplied property is not recognised
     *                                  or if the value is not of the required type for the property
     */

    public void setConfigurationProperty(String name, /*@NotNull*/ Object value) {
        if (name.equals("http://welromex.com/oem-data")) {
            // The value must be a String; any other type fails here with ClassCastException.
            supplyLicenseKey(new BufferedReader(new StringReader((String)value)));
        } else {
            super.setConfigurationProperty(name, value);
        }
    }
}
