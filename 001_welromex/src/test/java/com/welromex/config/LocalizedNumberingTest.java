package com.welromex.config;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LocalizedNumberingTest {

    private static String transform(String body) throws Exception {
        Configuration config = Configuration.newConfiguration();
        TestLicense.licensed((ProfessionalConfiguration) config);
        Transformer t = new TransformerFactoryImpl(config).newTransformer(new StreamSource(new StringReader(
                "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:xs='http://www.w3.org/2001/XMLSchema'><xsl:output method='text'/>"
                + "<xsl:template match='/'>" + body + "</xsl:template></xsl:stylesheet>")));
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader("<a/>")), new StreamResult(out));
        return out.toString();
    }

    @Test
    public void germanWordsAndNamesComeFromThePlatformsLocalizer() throws Exception {
        assertEquals("Dienstag, 5. März|einundzwanzig", transform(
                "<xsl:value-of select=\"format-date(xs:date('2024-03-05'), '[FNn], [D]. [MNn]', 'de', (), ())\"/>|"
                + "<xsl:number value='21' lang='de' format='w'/>"));
    }

    @Test
    public void aLanguageIsLookedUpWithoutItsTrailingSubtagsInTurn() throws Exception {
        assertEquals("septante|soixante-dix|seventy", transform(
                "<xsl:number value='70' lang='fr-BE-x-test' format='w'/>|<xsl:number value='70' lang='fr-CA' format='w'/>|"
                + "<xsl:number value='70' lang='xx' format='w'/>"));
    }
}
