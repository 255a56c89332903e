package com.welromex.config;

import java.io.BufferedReader;
import java.io.StringReader;

import net.sf.saxon.trans.LicenseException;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LicenceCheckTest {

    @Test
    public void withoutALicenceSchemaAwareProcessingIsRefused() {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        try {
            config.newSchemaCompiler();
            fail("schema compiler made without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("license for schema-aware processing"));
        }
        assertTrue(config.isUnlicensed());
        assertFalse(config.isSchemaAware(50));
    }

    @Test
    public void noKeyOrMessageEstablishesALicence() {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        try {
            config.supplyLicenseKey(new BufferedReader(new StringReader("<license/>")));
            fail("key accepted");
        } catch (LicenseException expected) {
        }
        try {
            config.displayLicenseMessage();
            fail("licence message shown");
        } catch (LicenseException expected) {
        }
        assertFalse(config.isLicensedFeature(1));
    }
}
