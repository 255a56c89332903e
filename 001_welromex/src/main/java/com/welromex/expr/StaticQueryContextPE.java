package com.welromex.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.query.StaticQueryContext;

/**
 * The static context of a query compiled under the professional configuration, whose expression
 * parsers accept the XQuery 3.0 syntax.
 */
public class StaticQueryContextPE extends StaticQueryContext {

    /**
     * Create a static query context for a configuration. The configuration's defaults are not
     * copied, since the configuration makes its default static query context through this class.
     *
     * @param config the configuration
     */

    public StaticQueryContextPE(Configuration config) {
        // The false argument selects the form that leaves the configuration's defaults uncopied.
        super(config, false);
    }
}
