/*
 * Creates Saxon Numberer objects for a language and country by choosing a class from a fixed table
 * keyed by lower-cased language code, and caches one instance per language-country pair.
 * getNumberer fills null arguments from the Configuration defaults and returns a cached instance
 * if there is one. Otherwise it instantiates the table's class reflectively, sets its country and
 * stores it. An unknown language falls back to the default pair, or yields null if the request
 * already was that pair.
 */
package com.welromex.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.lib.Numberer;
import net.sf.saxon.option.local.Numberer_da;
import net.sf.saxon.option.local.Numberer_de;
import net.sf.saxon.option.local.Numberer_fr;
import net.sf.saxon.option.local.Numberer_frBE;
import net.sf.saxon.option.local.Numberer_it;
import net.sf.saxon.option.local.Numberer_nl;
import net.sf.saxon.option.local.Numberer_nlBE;
import net.sf.saxon.option.local.Numberer_sv;
import net.sf.saxon.trans.LocalizerFactory;

/**
 * This class is used to construct Localizer objects when running under .NET.
 */

public class DotNetLocalizerFactory extends LocalizerFactory implements Serializable {

    private Configuration config;
    private HashMap<String, Class<? extends Numberer>> numbererClasses = new HashMap<String, Class<? extends Numberer>>(10);
    /**
     * Keyed by language and country together, so each cached Numberer keeps its own country
     * setting.
     */
    private HashMap<String, Numberer> numbererInstances = new HashMap<String, Numberer>(10);

    /**
     * Create a LocalizerFactory
     * @param config The Saxon configuration object to which this LocalizerFactory
     * is registered
     */

    public DotNetLocalizerFactory(Configuration config) {
        this.config = config;

        // The languages that are explicitly catered for in this default implementation,
        // keyed by the lower-cased language code
        numbererClasses.put("en", Numberer_en.class);
        numbererClasses.put("da", Numberer_da.class);
        numbererClasses.put("de", Numberer_de.class);
        numbererClasses.put("fr", Numberer_fr.class);
        numbererClasses.put("frbe", Numberer_frBE.class);
        numbererClasses.put("it", Numberer_it.class);
        numbererClasses.put("nl", Numberer_nl.class);
        numbererClasses.put("nlbe", Numberer_nlBE.class);
        numbererClasses.put("sv", Numberer_sv.class);
    }

    /**
     * Supplied properties are ignored, so they never affect the Numberers built here.
     */
    public void setLanguageProperties(String language, Properties props) {
        // no action: not used in this implementation
    }

    public Numberer getNumberer(String language, String country) {
        String defaultLanguage = config.getDefaultLanguage();
        if (language == null) language = defaultLanguage;
        String defaultCountry = config.getDefaultCountry();
        if (country == null) country = defaultCountry;
        String classKey = language.toLowerCase();
        // For example, language "FR" and country "CA" give class key "fr" and instance key
        // "fr|ca".
        String instanceKey = classKey + '|' + country.toLowerCase();
        Numberer numberer = numbererInstances.get(instanceKey);
        if (numberer != null) {
            return numberer;
        }
        Class numbererClass = numbererClasses.get(classKey);
        if (numbererClass == null) {
            // Guards the retry below: a default pair with no table entry returns null instead of
            // recursing again.
            if (country.equals(defaultCountry) && language.equals(defaultLanguage)) {
                return null;
            } else {
                return getNumberer(defaultLanguage, defaultCountry);
            }
        } else {
            try {
                numberer = (Numberer)numbererClass.newInstance();
                numberer.setCountry(country);
                numbererInstances.put(instanceKey, numberer);
                return numberer;
            } catch (InstantiationException e) {
                // The English fallback is created fresh on each such failure and is never cached.
                return new Numberer_en();
            } catch (IllegalAccessException e) {
                return new Numberer_en();
            }
        }
    }

    public DotNetLocalizerFactory copy() {
        DotNetLocalizerFactory f = new DotNetLocalizerFactory(config);
        // The copy shares this class table object but starts with its own empty instance cache.
        f.numbererClasses = numbererClasses;
        return f;
    }
}
