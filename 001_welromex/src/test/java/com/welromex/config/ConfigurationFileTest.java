package com.welromex.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import net.sf.saxon.Configuration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ConfigurationFileTest {

    private static final String FEATURE = "http://saxon.sf.net/feature/configuration-file";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String file(String content) throws Exception {
        File f = folder.newFile();
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        w.write(content);
        w.close();
        return f.getPath();
    }

    @Test
    public void theFileGivesTheTransformerFactoryAConfigurationOfItsEdition() throws Exception {
        ProfessionalTransformerFactory factory =
                new ProfessionalTransformerFactory(TestLicense.licensed(new ProfessionalConfiguration()));
        factory.setAttribute(FEATURE, file("<configuration edition='EE'><global lazyConstructionMode='true'/></configuration>"));
        Configuration config = factory.getConfiguration();
        assertTrue(config instanceof EnterpriseConfiguration);
        assertTrue(config.isLazyConstructionMode());
    }

    @Test
    public void anUnknownEditionIsAnError() throws Exception {
        ProfessionalTransformerFactory factory =
                new ProfessionalTransformerFactory(TestLicense.licensed(new ProfessionalConfiguration()));
        try {
            factory.setAttribute(FEATURE, file("<configuration edition='XE'><global/></configuration>"));
            fail("unknown edition accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Unknown edition"));
        }
    }
}
