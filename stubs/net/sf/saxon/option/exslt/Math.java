// Stand-in: the EXSLT function class of the library's optional package, which the served
// net.sf.saxon jar does not carry. JavaPlatformPE binds it to the namespace http://exslt.org/math;
// the project calls none of its members, so it holds none.
package net.sf.saxon.option.exslt;

public final class Math {

    private Math() {
    }
}
