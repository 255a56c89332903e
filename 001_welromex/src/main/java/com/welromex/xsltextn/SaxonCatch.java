package com.welromex.xsltextn;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NamespaceException;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.LocalNameTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NamespaceTest;
import net.sf.saxon.pattern.QNameTest;
import net.sf.saxon.pattern.UnionQNameTest;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.style.XSLFallback;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A saxon:catch element in the stylesheet, a child of saxon:try: its errors attribute lists the
 * error codes it catches as name tests (QName, prefix:*, *:local or *; * when absent), and its
 * select attribute or content gives the value to return in place of the failed expression.
 */

public class SaxonCatch extends ExtensionInstruction {

    /**
     * Null when there is no select attribute; the content is then compiled instead.
     */
    private Expression select;
    private QNameTest errorTest;

    public boolean mayContainSequenceConstructor() {
        return true;
    }

    public void prepareAttributes() throws XPathException {
        String selectAtt = null;
        String errorsAtt = null;
        AttributeCollection atts = getAttributeList();
        for (int a = 0; a < atts.getLength(); a++) {
            int nc = atts.getNameCode(a);
            // Matching on the Clark name means only no-namespace attributes are taken as select or
            // errors; all others go to the unknown-attribute check.
            String f = getNamePool().getClarkName(nc);
            if (f.equals("select")) {
                selectAtt = atts.getValue(a);
            } else if (f.equals("errors")) {
                errorsAtt = atts.getValue(a);
            } else {
                checkUnknownAttribute(nc);
            }
        }
        if (selectAtt != null) {
            select = makeExpression(selectAtt);
        }
        // With no errors attribute the catch handles every error code.
        errorTest = makeErrorTest(errorsAtt == null ? "*" : errorsAtt);
    }

    private QNameTest makeErrorTest(String errors) throws XPathException {
        List<QNameTest> tests = new ArrayList<QNameTest>();
        // Tokens are separated by whitespace, so "err:A err:B" gives two tests joined by a union.
        StringTokenizer st = new StringTokenizer(errors, " \t\n\r", false);
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (s.equals("*")) {
                tests.add(AnyNodeTest.getInstance());
            } else if (s.startsWith("*:")) {
                // A local-name test matches that local name in any namespace, for example
                // "*:FOER0000".
                tests.add(new LocalNameTest(getNamePool(), Type.ELEMENT, s.substring(2)));
            } else if (s.endsWith(":*")) {
                String prefix = s.substring(0, s.length() - 2);
                String uri = getURIForPrefix(prefix, false);
                if (uri == null) {
                    // After the error is reported the empty namespace is used, so the remaining
                    // tokens are still checked.
                    undeclaredNamespaceError(prefix, "XTSE0280");
                    uri = "";
                }
                tests.add(new NamespaceTest(getNamePool(), Type.ELEMENT, uri));
            } else {
                try {
                    StructuredQName name = makeQName(s);
                    tests.add(new NameTest(Type.ELEMENT, name.getNamespaceURI(), name.getLocalName(), getNamePool()));
                } catch (NamespaceException e) {
                    compileError(e.getMessage(), "XTSE0280");
                } catch (XPathException e) {
                    compileError("Invalid name test " + s + " in the errors attribute", "XTSE0020");
                }
            }
        }
        // An attribute holding only whitespace yields no tokens, so it is reported here, not in
        // the loop.
        if (!new StringTokenizer(errors).hasMoreTokens()) {
            compileError("The errors attribute of saxon:catch must not be empty", "XTSE0020");
        }
        // When nothing usable was parsed the test matches any code, so compilation can go on after
        // the errors reported.
        if (tests.isEmpty()) {
            return AnyNodeTest.getInstance();
        }
        return (tests.size() == 1 ? tests.get(0) : new UnionQNameTest(tests));
    }

    /**
     * Get the test that says which error codes this catch handles
     * @return the test applied to the name of the error code
     */
    public QNameTest getErrorTest() {
        return errorTest;
    }

    public void validate(Declaration decl) throws XPathException {
        // The parent check does not stop validation, so a misplaced catch still has its select
        // attribute checked.
        if (!(getParent() instanceof SaxonTry)) {
            compileError("saxon:catch must be a child of saxon:try", "XTSE0010");
        }
        // With a select attribute only xsl:fallback children are allowed; the first other child is
        // reported once.
        if (select != null) {
            select = typeCheck("select", select);
            SequenceIterator kids = iterateAxis(Axis.CHILD);
            NodeInfo child;
            while ((child = (NodeInfo) kids.next()) != null) {
                if (!(child instanceof XSLFallback)) {
                    compileError("saxon:catch must be empty when it has a select attribute", "XTSE0010");
                    break;
                }
            }
        }
    }

    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        if (select != null) {
            return select;
        }
        // An empty catch gives the empty sequence as its value.
        Expression content = compileSequenceConstructor(exec, decl, iterateAxis(Axis.CHILD), true);
        return (content == null ? Literal.makeEmptySequence() : content);
    }

}
