package com.welromex.functions.extfn;

import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
* A NamespaceSpecificFunctionLibrary provides extension functions in a specified namespace.
 * It rejects any function whose namespace is not that specified when it
 * was created; otherwise it hands the call over to a separate FunctionLibrary.
*/

public class NamespaceSpecificFunctionLibrary implements FunctionLibrary {

    private String namespace;
    private FunctionLibrary targetLibrary;

    /**
    * Create a NamespaceSpecificFunctionLibrary
     * @param namespace the namespace to which this library applies
     * @param targetLibrary the library to which function calls are to be forwarded
    */

    public NamespaceSpecificFunctionLibrary(String namespace, FunctionLibrary targetLibrary) {
        this.namespace = namespace;
        this.targetLibrary = targetLibrary;
    }

    /**
     * Get the signature of a function with a given name and arity, if the function is in
     * the namespace of this library.
     *
     * @param functionName the qualified name of the function
     * @param arity the number of arguments
     * @return the signature supplied by the target library, or null if the function
     *         is not in this library's namespace
     */

    /*@Nullable*/
    public SequenceType[] getFunctionSignature(StructuredQName functionName, int arity) {
        // Only an exact string match on the namespace URI is accepted; any other namespace returns
        // null so that other libraries can be tried.
        String uri = functionName.getNamespaceURI();
        if (uri.equals(namespace)) {
            return targetLibrary.getFunctionSignature(functionName, arity);
        } else {
            return null;
        }
    }

    /**
     * Bind an extension function, given the URI and local parts of the function name,
     * and the list of expressions supplied as arguments. This method is called at compile
     * time.
     *
     * @param functionName the qualified name of the function being called
     * @param staticArgs  expressions representing the arguments to the function call.
     * @param env the static context
     * @param container the container of the function call
     * @return An object representing the extension function to be called, if one is found;
     *         null if no extension function was found matching the required name/arity.
     * @throws net.sf.saxon.trans.XPathException
     *          if the target library reports an error while binding the function
     */

    /*@Nullable*/
    public Expression bind(StructuredQName functionName, Expression[] staticArgs, StaticContext env, Container container)
            throws XPathException {
        String uri = functionName.getNamespaceURI();
        // A null result from the target library also means no binding, so the caller keeps
        // searching other libraries.
        if (uri.equals(namespace)) {
            return targetLibrary.bind(functionName, staticArgs, env, container);
        } else {
            return null;
        }
    }

    /**
     * Copy this function library, together with a copy of the target library.
     */

    public FunctionLibrary copy() {
        // The target library is copied too, so the copy shares no mutable state with this library
        // through it.
        return new NamespaceSpecificFunctionLibrary(namespace, targetLibrary.copy());
    }
}
