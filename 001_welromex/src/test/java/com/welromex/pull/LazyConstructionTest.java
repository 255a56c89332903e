package com.welromex.pull;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import net.sf.saxon.lib.FeatureKeys;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class LazyConstructionTest {

    /**
     * In lazy construction mode the library asks the configuration for unconstructed nodes: an
     * element whose content fails is never built unless read, and each element keeps the value
     * its loop variable had when it was made.
     */
    @Test
    public void elementsAreBuiltOnlyWhenReadWithTheirOwnVariables() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.setConfigurationProperty(FeatureKeys.LAZY_CONSTRUCTION_MODE, Boolean.TRUE);
        XQueryExpression query = config.newStaticQueryContext().compileQuery(
                "let $els := for $i in 1 to 3 return <e n='{$i}'>{if ($i eq 2) then error() else $i * 10}</e>"
                + " return string-join(($els[3], $els[1], $els[1]/@n, name($els[2])), ',')");
        // Worked result: $els[3] is "30", $els[1] is "10" and its @n is "1". name($els[2]) is "e"
        // without reading its content, so error() for $i = 2 never runs.
        assertEquals("30,10,1,e", query.evaluateSingle(new DynamicQueryContext(config)));
    }

    @Test
    public void aDeferredConstructorsErrorKeepsItsCodeAndMessage() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.setConfigurationProperty(FeatureKeys.LAZY_CONSTRUCTION_MODE, Boolean.TRUE);
        XQueryExpression query = config.newStaticQueryContext().compileQuery(
                "declare variable $zero external; let $e := <a>{1 idiv $zero}</a> return (string($e), string($e))");
        DynamicQueryContext dynamic = new DynamicQueryContext(config);
        // Zero arrives as an external value, so the division can only be evaluated when $e's
        // content is read.
        dynamic.setParameterValue("zero", Int64Value.makeIntegerValue(0));
        try {
            query.evaluate(dynamic);
            fail("division by zero passed");
        } catch (XPathException expected) {
            // Both string($e) calls read the deferred content. Either way the failure must keep
            // its own code and message.
            assertEquals("FOAR0001: Integer division by zero", expected.getErrorCodeLocalPart() + ": " + expected.getMessage());
        }
    }
}
