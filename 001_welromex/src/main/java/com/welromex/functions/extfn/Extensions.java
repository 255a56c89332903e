package com.welromex.functions.extfn;

/**
 * The Java class that JavaPlatformPE binds to the namespace http://saxon.sf.net/ for the "java"
 * extension binder. The functions of that namespace are implemented in ExtraFunctionLibrary; no
 * caller needs a static method here, so it holds none.
 */

public final class Extensions {

    /**
     * The private constructor means the class is never instantiated.
     */
    private Extensions() {
    }
}
