package com.welromex.expr;

import java.util.Iterator;

import net.sf.saxon.query.GlobalVariableDefinition;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryFunctionLibrary;
import net.sf.saxon.trans.XPathException;

/**
 * A library module whose functions and global variables can be linked into an importing module.
 */
public class QueryLibraryImpl extends QueryLibrary {

    public QueryLibraryImpl(StaticQueryContext sqc) throws XPathException {
        super(sqc);
    }
    /**
     * Add the functions defined in this library to another module, that is, add the functions
     * that are available for use.
     *
     * @param importer the module into which the declarations and bindings should be imported
     * @throws XPathException if any static error is detected
     */

    public void link(QueryModule importer) throws XPathException {
        
        XQueryFunctionLibrary lib = getGlobalFunctionLibrary();
        Iterator<XQueryFunction> iter = lib.getFunctionDefinitions();
        while (iter.hasNext()) {
            XQueryFunction fn = iter.next();
            // The same function objects are declared in the importer; they are not copied.
            importer.getGlobalFunctionLibrary().declareFunction(fn);
        }

        // Do the same for globally-declared variables
                
        Iterator<GlobalVariableDefinition> variableIterator = getGlobalVariables();
        while (variableIterator.hasNext()) {
            GlobalVariableDefinition libvar = variableIterator.next();
            // Each variable gets a new definition in the importer that carries over the name,
            // required type, parameter flag and location. The value expression object is shared.
            GlobalVariableDefinition newvar = new GlobalVariableDefinition();
            newvar.setVariableQName(libvar.getVariableQName());
            newvar.setRequiredType(libvar.getRequiredType());
            newvar.setValueExpression(libvar.getValueExpression());
            newvar.setIsParameter(libvar.isParameter());
            newvar.setLineNumber(libvar.getLineNumber());
            newvar.setSystemId(libvar.getSystemId());
            importer.declareVariable(newvar);
        }

    }

}
