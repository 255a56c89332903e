package com.welromex.extra;

import com.welromex.query11.Query11Parser;
import com.welromex.update.UpdateParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.query.QueryReader;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.trans.XPathException;

/**
 * This class holds information about the static context of an expression or query.
 * <p/>
 * <P>This is a sub-class of {@link net.sf.saxon.query.StaticQueryContext} used
 * when the Saxon-EE parser is required
 */

public class StaticQueryContextEE extends StaticQueryContext {

    /**
     * Libraries compiled in this context, keyed by module namespace. A later library with the same
     * namespace replaces the earlier one here.
     */
    private Map<String, QueryLibrary> compiledLibraries = new HashMap<String, QueryLibrary>();

    /**
     * Create a static query context for the Saxon-EE parser. 
     *
     * @param config the Saxon configuration
     */

    public StaticQueryContextEE(Configuration config) {
        super(config, false);
    }

    /**
     * Create a new query parser
     *
     * @param updating set to <code>true</code> if the query is updating
     * @param languageVersion the XQuery language version, for example "1.1"
     * @return the new parser
     */

    protected QueryParser newQueryParser(boolean updating, String languageVersion) {
        // Updating queries use the update parser. Asking for 1.1 together with updating throws
        // UnsupportedOperationException rather than picking one parser.
        if (updating) {
            if ("1.1".equals(languageVersion)) {
                throw new UnsupportedOperationException("XQuery 1.1 extensions cannot be used with XQuery Update");
            }
            return new UpdateParser();
        }
        if ("1.1".equals(languageVersion)) {
            return new Query11Parser();
        }
        return new QueryParser();
    }

    /**
     * Compile a query module (without a main query expression)
     * @param query the query text
     * @return the compiled module
     * @throws XPathException if a static error is found
     */

    public QueryLibrary compileLibrary(String query) throws XPathException {
        Configuration config = getConfiguration();
        Executable executable = getExecutable();
        QueryParser qp = newQueryParser(isUpdating(), getLanguageVersion());
        // Tracing is on if either this context or the configuration asks for it.
        qp.setCompileWithTracing(isCompileWithTracing() || config.isCompileWithTracing());
        QueryLibrary topModule = new QueryLibraryImpl(this);
        topModule.setExecutable(executable);
        topModule.setIsMainModule(false);
        qp.parseLibraryModule(query, topModule);
        // The module is registered by namespace before fixup, so it stays in the map even if
        // fixupQueryModules or addQueryLibraryModule throws.
        compiledLibraries.put(topModule.getModuleNamespace(), topModule);
        executable.fixupQueryModules(topModule);
        executable.addQueryLibraryModule(topModule);
        return topModule;
    }


    /**
     * Compile a library module (without a main query expression)
     *
     * @param source the module source code
     * @return the compiled module (an instance of QueryLibraryImpl)
     * @throws XPathException if the module contains static errors
     * @throws java.io.IOException         if an error occurs reading the source
     */

    public QueryLibrary compileLibrary(Reader source) throws XPathException, IOException {
        char[] buffer = new char[4096];
        StringBuffer sb = new StringBuffer(4096);
        int n;
        // Reads until read returns a non-positive count (-1 at end of stream), holding the whole
        // text in memory before parsing. The reader is not closed here.
        while ((n = source.read(buffer)) > 0) {
            sb.append(buffer, 0, n);
        }
        return compileLibrary(sb.toString());
    }

    /**
     * Compile a library module (not a "main" query module)
     *
     * @param source   the source query
     * @param encoding the character encoding of the query if known (otherwise null)
     * @return the compiled module
     * @throws XPathException if the query contains static errors
     * @throws java.io.IOException         if an error occurs reading the source
     */

    public QueryLibrary compileLibrary(InputStream source, String encoding) throws XPathException, IOException {
        // encoding may be null. The decoded text is then compiled exactly like a string source.
        String query = QueryReader.readInputStream(source, encoding, getConfiguration().getNameChecker());
        return compileLibrary(query);
    }

    /**
     * Find a library that was previously compiled within this static context
     *
     * @param namespace the target namespace of the library being sought
     * @return the compiled library, or null if there is no library with the requested name
     *         available.
     */

    public QueryLibrary getCompiledLibrary(String namespace) {
        return compiledLibraries.get(namespace);
    }
}
