package com.welromex.config;

import java.io.BufferedReader;
import java.io.File;
import java.lang.reflect.Field;

/**
 * Test helper, test code only: marks a test's own configuration licensed by giving it a verifier
 * that accepts, so that tests can begin behind the licence check. Nothing outside the tests may
 * do this.
 */

public final class TestLicense {

    private TestLicense() {
    }

    public static <C extends ProfessionalConfiguration> C licensed(C config) {
        try {
            Field verifier = ProfessionalConfiguration.class.getDeclaredField("verifier");
            verifier.setAccessible(true);
            verifier.set(config, new AcceptingVerifier());
            Field unlicensed = ProfessionalConfiguration.class.getDeclaredField("unlicensed");
            unlicensed.setAccessible(true);
            unlicensed.setBoolean(config, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return config;
    }

    private static final class AcceptingVerifier extends Verifier {

        public void loadLicense(ProfessionalConfiguration config) {
        }

        public void loadLicense(File file) {
        }

        public void supplyLicenseKey(BufferedReader reader, ProfessionalConfiguration config) {
        }

        public String getFeature(String name, ProfessionalConfiguration config) {
            return "Evaluation".equals(name) ? "no" : "yes";
        }

        public void displayLicenseMessage(ProfessionalConfiguration config) {
        }
    }
}
