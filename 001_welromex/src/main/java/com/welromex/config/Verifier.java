package com.welromex.config;

import java.io.BufferedReader;
import java.io.File;

import net.sf.saxon.trans.LicenseException;

/**
 * The license verifier. No license key exists for this build, so every request that would
 * establish a license is refused: the configuration then runs with its licensed features off.
 */

public class Verifier {

    /**
     * This is the shared message prefix. The file and key variants append a detail to it.
     */
    private static final String NO_LICENSE = "No license key is available for this software";

    /**
     * Look for a license for a configuration.
     * @param config the configuration asking for its license
     * @throws LicenseException always: no license can be found
     */

    public void loadLicense(ProfessionalConfiguration config) {
        // Lookups that receive no license material report NOT_FOUND. The file and key variants
        // report INVALID, so a caller can tell "none found" apart from "one supplied and
        // rejected".
        throw new LicenseException(NO_LICENSE, LicenseException.NOT_FOUND);
    }

    /**
     * Load a license from a named file.
     * @param file the license file
     * @throws LicenseException always: no license file is accepted
     */

    public void loadLicense(File file) {
        // The file is included in the message through string concatenation, so a null file shows
        // up as "null".
        throw new LicenseException(NO_LICENSE + " (license file " + file + " not accepted)", LicenseException.INVALID);
    }

    /**
     * Supply the text of a license key.
     * @param reader the text of the key
     * @param config the configuration to be licensed
     * @throws LicenseException always: no key is accepted
     */

    public void supplyLicenseKey(BufferedReader reader, ProfessionalConfiguration config) {
        // The reader is never read.
        throw new LicenseException(NO_LICENSE + " (supplied key not accepted)", LicenseException.INVALID);
    }

    /**
     * Get a feature of the license.
     * @param name the name of the feature
     * @param config the configuration
     * @return never returns normally
     * @throws LicenseException always: there is no license to read a feature from
     */

    public String getFeature(String name, ProfessionalConfiguration config) {
        throw new LicenseException(NO_LICENSE, LicenseException.NOT_FOUND);
    }

    /**
     * Display a message about the license.
     * @param config the configuration
     * @throws LicenseException always: there is no license to describe
     */

    public void displayLicenseMessage(ProfessionalConfiguration config) {
        throw new LicenseException(NO_LICENSE, LicenseException.NOT_FOUND);
    }
}
