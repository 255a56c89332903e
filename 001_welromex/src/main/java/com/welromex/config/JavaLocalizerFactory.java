package com.welromex.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Numberer;
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.trans.LocalizerFactory;
import net.sf.saxon.trans.XPathException;

/**
 * LocalizerFactory used when Saxon is run under the JDK. It holds explicit mappings from
 * languages to Numberer class names, rather than selecting implementation classes by
 * constructing a class name.
 */

public class JavaLocalizerFactory extends LocalizerFactory implements Serializable {

    /**
     * The cached Numberers are not serializable state of their own; a copy starts with an empty
     * cache.
     */
    private Configuration config;
    private HashMap<String, String> numbererClassNames = new HashMap<String, String>(10);

    public JavaLocalizerFactory(Configuration config) {
        this.config = config;
    }


    /**
     * Set properties for a language. If the properties contain a "class" property, its value
     * is registered as the Numberer class for the language.
     *
     * @param lang  the language code
     * @param props the properties for the language
     */

    public void setLanguageProperties(String lang, Properties props) {
        String className = props.getProperty("class");
        if (className != null) {
            setLocalizationClass(lang, className);
        }
    }

    /**
     * Define the Numberer class for a specific language. If a call is made to getNumberer()
     * specifying a language for which no specific class is known, this class will be
     * referenced
     * @param language the language code; it is stored in lower case
     * @param className the name of the Numberer class for this language
     */

    public void setLocalizationClass(String language, String className) {
        // Keys are lower-cased here, and getNumberer lower-cases before lookup, so "fr-BE" and
        // "fr-be" name the same entry.
        numbererClassNames.put(language.toLowerCase(), className);
    }

    /*@NotNull*/
    private HashMap<String, Numberer> numberers =
            new HashMap<String, Numberer>(10);

    /**
     * Create a Numberer in a specific language and country. This method maintains a cache of
     * Numberer instances which are reused whenever the same language and country are requested.
     * <p/>
     * A Numberer is selected according to the following rules:
     * <p/>
     * <p>(1) The language is looked up in the table of language names to localization class names.
     * If the language is found, its associated class is used. If there is no entry for the specified
     * language, hyphens in the language name are repeatedly trimmed, and the lookup repeated. For
     * example, if no entry is found for "fr-BE" (French in Belgium), the system will next try looking
     * for "fr".</p>
     * <p>(2) If no entry is found for the language or any of its ancestors, the same lookup is done
     * for the default language of the configuration, and failing that "en" (English) is used.</p>
     * <p>(3) If the specified language or country is null, it is defaulted from the configuration.</p>
     * <p>(4) If the selected class cannot be instantiated, <code>Numberer_en</code>, the Numberer for
     * English, is used.</p>
     *
     * @param language The language for the numbering. May be null,
     *                 in which case the default language (defined in the configuration) is used
     * @param country  A country code; may be null, in which
     *                 case the default country (defined in the configuration) is used
     * @return a Numberer which provides day names, month names, and AM/PM strings in the required language
     */

    public Numberer getNumberer(/*@Nullable*/ String language, /*@Nullable*/ String country) {

        if (language == null) {
            language = config.getDefaultLanguage();
        }
        if (country == null) {
            country = config.getDefaultCountry();
        }

        // see if we have an instance for this (language, country) combination in the cache

        String key = (language + "|" + country).toLowerCase();
        Numberer numberer = numberers.get(key);
        if (numberer == null) {
            // we don't have an instance for this (language, country) combination, so we create one
            String className = null;
            // The requested language is tried first and the configuration default second. After
            // both, the code falls back to English.
            String[] languages = {language, config.getDefaultLanguage()};
            languageloop:
            for (int i = 0; i < 2; i++) {
                // This reassigns the parameter. From here on, language holds the trimmed candidate
                // and not the caller's value.
                language = languages[i].toLowerCase();
                while (true) {
                    className = numbererClassNames.get(language);
                    if (className != null) {
                        break languageloop;
                    }    // break out of both loops

                    // if not found, we try repeatedly trimming trailing subtags
                    if ("en".equals(language)) {
                        className = "net.sf.saxon.expr.number.Numberer_en";
                        break languageloop;
                    }
                    // the last subtag is cut, so "fr-be-x" is tried as "fr-be" before "fr"
                    int hyphen = language.lastIndexOf("-");
                    if (hyphen < 0) {
                        // A bare subtag with no entry moves on to the next candidate language
                        // rather than looping forever.
                        continue languageloop;
                    }
                    language = language.substring(0, hyphen);
                }
            }
            // This is reached when neither the requested nor the default language, nor any of
            // their prefixes, has an entry.
            if (className == null) {
                className = "net.sf.saxon.expr.number.Numberer_en";
            }
            try {
                numberer = (Numberer)config.getInstance(className, null);
            } catch (XPathException err) {
                // If the named class cannot be instantiated, English is used, so getNumberer never
                // returns null.
                numberer = new Numberer_en();
            }
            // The country is set on the instance before it is cached, so a cached Numberer always
            // matches the country part of its key.
            numberer.setCountry(country);

            numberers.put(key, numberer);
        }

        return numberer;
    }

    /**
     * Create a copy of this LocalizerFactory. The copy uses the same Configuration and a copy of
     * the language-to-class mappings, with an empty cache of Numberer instances.
     */

    /*@NotNull*/
    public JavaLocalizerFactory copy() {
        // The copy shares the Configuration but gets its own mapping table, so later registrations
        // on either factory don't affect the other.
        JavaLocalizerFactory f = new JavaLocalizerFactory(config);
        f.numbererClassNames = new HashMap<String, String>(numbererClassNames);
        // A fresh cache keeps the copy from reusing Numberer instances created for the original.
        f.numberers = new HashMap<String, Numberer>(10);
        return f;
    }

}
