package com.welromex.config;

import com.welromex.functions.extfn.Extensions;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.java.JavaPlatform;
import net.sf.saxon.option.exslt.Common;
import net.sf.saxon.option.exslt.Date;
import net.sf.saxon.option.exslt.Random;
import net.sf.saxon.option.exslt.Sets;

/**
 * Java platform support for the Professional edition: registers the Java extension
 * function library, the EXSLT libraries and the localization classes.
 */

public class JavaPlatformPE extends JavaPlatform {

    public JavaPlatformPE() {
    }

    /**
     * Perform platform-specific initialization of the Configuration object
     */

    public void initialize(Configuration config) {
        // The base platform is initialized first. The additions below apply only to Professional
        // configurations and are skipped for any other configuration.
        super.initialize(config);
        if (config instanceof ProfessionalConfiguration) {

            JavaExtensionLibrary javaLib =
                    new JavaExtensionLibrary((ProfessionalConfiguration)config);
            // Each namespace URI is bound to the Java class whose static methods implement the
            // functions in that namespace.
            javaLib.declareJavaClass("http://saxon.sf.net/", Extensions.class);
            javaLib.declareJavaClass("http://exslt.org/common", Common.class);
            javaLib.declareJavaClass("http://exslt.org/sets", Sets.class);
            javaLib.declareJavaClass("http://exslt.org/math", net.sf.saxon.option.exslt.Math.class);
            javaLib.declareJavaClass("http://exslt.org/dates-and-times", Date.class);
            javaLib.declareJavaClass("http://exslt.org/random", Random.class);
            ((ProfessionalConfiguration)config).setExtensionBinder("java", javaLib);

            JavaLocalizerFactory jlf = new JavaLocalizerFactory(config);
            jlf.setLocalizationClass("da", "net.sf.saxon.option.local.Numberer_da");
            jlf.setLocalizationClass("de", "net.sf.saxon.option.local.Numberer_de");
            jlf.setLocalizationClass("en", "net.sf.saxon.expr.number.Numberer_en");
            jlf.setLocalizationClass("fr", "net.sf.saxon.option.local.Numberer_fr");
            // Region-specific entries such as "fr-BE" are matched before the plain "fr" entry,
            // because lookup trims subtags only when there is no exact entry.
            jlf.setLocalizationClass("fr-BE", "net.sf.saxon.option.local.Numberer_frBE");
            jlf.setLocalizationClass("it", "net.sf.saxon.option.local.Numberer_it");
            jlf.setLocalizationClass("nl", "net.sf.saxon.option.local.Numberer_nl");
            jlf.setLocalizationClass("nl-BE", "net.sf.saxon.option.local.Numberer_nlBE");
            jlf.setLocalizationClass("sv", "net.sf.saxon.option.local.Numberer_sv");
            // This replaces any localizer factory the base platform installed.
            config.setLocalizerFactory(jlf);
        }

    }

    /**
     * Add any platform-specific function libraries to a Configuration.
     * @param list the list of function libraries, to which additional libraries
     * must be added
     * @param config the Configuration
     * @param hostLanguage one of XSLT, XQUERY, XPATH
     */

    public void addFunctionLibraries(FunctionLibraryList list, Configuration config, int hostLanguage) {
        super.addFunctionLibraries(list, config, hostLanguage);
        if (config instanceof ProfessionalConfiguration) {
            // This is null if no "java" binder has been registered on the configuration.
            FunctionLibrary extensionBinder = ((ProfessionalConfiguration)config).getExtensionBinder("java");
            list.addFunctionLibrary(extensionBinder);
        }
    }

    /**
     * Get the name of the Verifier class to be loaded for this platform.
     * @return the fully qualified name of the Verifier class for the edition.
     */

    public String getVerifierClassName() {
        return "com.welromex.config.Verifier";
    }

}
