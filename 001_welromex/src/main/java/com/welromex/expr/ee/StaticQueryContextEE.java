package com.welromex.expr.ee;

import com.welromex.expr.QueryLibraryImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.functions.ExecutableFunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.query.QueryReader;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.trans.XPathException;

public class StaticQueryContextEE extends StaticQueryContext {

    /**
     * Keyed by module namespace. Compiling a second library with the same namespace replaces the
     * earlier entry.
     */
    private Map<String, QueryLibrary> compiledLibraries = new HashMap<String, QueryLibrary>();

    public StaticQueryContextEE(Configuration config) {
        super(config, false);
    }

    /**
     * Compile a user-supplied query library. The compiled library is registered under
     * its module namespace.
     *
     * @param query the query text
     * @throws XPathException if static errors are found in the query
     *                        text
     */

    public void compileLibrary(String query) throws XPathException {
        Configuration config = getConfiguration();
        Executable executable = getExecutable();

        // The executable's function library is replaced on every call by a list holding only an
        // ExecutableFunctionLibrary.
        FunctionLibraryList libList = new FunctionLibraryList();
        libList.addFunctionLibrary(new ExecutableFunctionLibrary(config));
        executable.setFunctionLibrary(libList);

        QueryParser qp = (QueryParser)config.newExpressionParser("XQ", isUpdating(), getLanguageVersion());
        // Tracing is on if it is enabled either in this context or in the configuration.
        qp.setCompileWithTracing(isCompileWithTracing() || config.isCompileWithTracing());
        QueryLibrary topModule = new QueryLibraryImpl(this);
        topModule.setExecutable(executable);
        topModule.setIsMainModule(false);
        qp.parseLibraryModule(query, topModule);
        // Unresolved function calls and variables are bound before the module is registered and
        // fixed up in the executable.
        topModule.bindUnboundFunctionCalls();
        topModule.bindUnboundVariables();
        compiledLibraries.put(topModule.getModuleNamespace(), topModule);
        executable.fixupQueryModules(topModule, false);
        executable.addQueryLibraryModule(topModule);
    }

    /**
     * Compile a query library supplied as a Reader.
     * <p>The reader is read up to the end of the input, but it is not closed.</p>
     *
     * @param source the Reader providing the query text
     * @throws java.io.IOException     if the source cannot be read
     * @throws net.sf.saxon.trans.XPathException if compilation of the query fails
     */

    public void compileLibrary(Reader source) throws XPathException, IOException {
        char[] buffer = new char[4096];
        StringBuffer sb = new StringBuffer(4096);
        while (true) {
            int n = source.read(buffer);
            // Reader.read returns -1 at end of input, which ends the loop. The reader is left
            // open.
            if (n <= 0) {
                break;
            }
            sb.append(buffer, 0, n);
        }
        compileLibrary(sb.toString());
    }

    /**
     * Compile a query library supplied as an input stream.
     *
     * @param source   the InputStream providing the query text
     * @param encoding the encoding of the query text
     * @throws java.io.IOException     if the source cannot be read
     * @throws net.sf.saxon.trans.XPathException if compilation of the query fails
     */

    public void compileLibrary(InputStream source, String encoding) throws XPathException, IOException {
        String query = QueryReader.readInputStream(source, encoding, getConfiguration().getNameChecker());
        compileLibrary(query);
    }

    /**
     * Returns null if no library has been compiled under the given namespace.
     */
    public QueryLibrary getCompiledLibrary(String namespace) {
        return compiledLibraries.get(namespace);
    }

}
