package com.welromex.schema;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.sort.IntHashSet;
import net.sf.saxon.expr.sort.IntIterator;
import net.sf.saxon.expr.sort.IntSet;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaException;

/**
 * A {@link Wildcard} represents an element or attribute wildcard used in content
 * models and attribute uses in a schema, as defined by xs:any and xs:anyAttribute
 */
public class Wildcard extends SchemaStructure implements UserSchemaComponent,
        SerializableSchemaComponent, Term
{

    /**
     * Namespace constraint has three states: both sets null means any namespace; allowedNamespaces
     * non-null means only those URIs (an empty set allows none); otherwise disallowedNamespaces
     * lists excluded URIs. When allowedNamespaces is set, matches() ignores disallowedNamespaces
     * entirely.
     */
    private Set<String> allowedNamespaces = null; // null means ANY or a list of permitted namespaces

    private Set<String> disallowedNamespaces = null; // null means disallow none

    private String processContents = "strict"; // skip, lax, strict

    /*@Nullable*/ private IntSet disallowedQNames;

    private boolean disallowsDefinedNames = false;

    private boolean disallowsDefinedSiblings = false;

    private boolean inexpressible = false;

    /**
     * Ask if this wildcard is XSD 1.1 inexpressible - that is, if it is the
     * union of two wildcards where only one of them disallows defined names,
     * and that one allows namespaces that the other does not.
     *
     * @return true if this wildcard is inexpressible in XSD 1.1
     */

    public boolean isInexpressible() {
        return inexpressible;
    }

    /**
     * Ask whether the wildcard allows any name
     *
     * @return true if no name is disallowed
     */

    public final boolean allowsAny() {
        return allowedNamespaces == null && disallowedNamespaces == null;
    }

    /**
     * Set that no namespace URIs are permitted
     */

    public void setNoNamespacesAllowed() {
        allowedNamespaces = new HashSet<String>(3);
    }

    /**
     * Add a namespace to the list of namespaces allowed by the wildcard
     *
     * @param namespace the URI of the namespace that is allowed by the wildcard
     */

    public void addAllowedNamespace(String namespace) {
        if (allowedNamespaces == null) {
            allowedNamespaces = new HashSet<String>(3);
        }
        allowedNamespaces.add(namespace);
    }

    /**
     * Add a namespace to the list of namespaces disallowed by the wildcard
     *
     * @param namespace the URI of the namespace that is disallowed by the wildcard
     */

    public void addDisallowedNamespace(String namespace) {
        if (disallowedNamespaces == null) {
            disallowedNamespaces = new HashSet<String>(3);
        }
        disallowedNamespaces.add(namespace);
    }

    public Set<String> getDisallowedNamespaces() {
        return disallowedNamespaces;
    }

    /**
     * Ask whether a name in a given namespace is allowed by this wildcard
     *
     * @param uri the URI of the namespace of the element or attribute being tested
     * @return true if the wildcard allows the element or attribute
     */

    public boolean matches(String uri) {
        // allowedNamespaces takes precedence: if it is non-null the disallowed set is never
        // consulted, so a wildcard holding both sets behaves as an enumeration.
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(uri);
        } else {
            return disallowedNamespaces == null || !disallowedNamespaces.contains(uri);
        }
    }

    /**
     * Ask whether a name in a given namespace is allowed by this wildcard
     *
     * @param fingerprint fingerprint of the element or attribute being tested
     * @param isElement   true if an element is being tested, false for an attribute
     * @param config      the schema configuration
     * @param parentType  the type of the parent element, used when defined siblings are disallowed; may be null
     * @return true if the wildcard allows the element or attribute
     */

    public boolean matches(int fingerprint, boolean isElement, Configuration config, UserComplexType parentType) {

        // Checks run from cheapest to most expensive: an explicit QName exclusion, then a global
        // declaration lookup, then a walk of the parent's content model, and only then the
        // namespace test.
        if (disallowedQNames != null && disallowedQNames.contains(fingerprint)) {
            return false;
        }
        if (disallowsDefinedNames) {
            Object decl = isElement
                    ? (Object) config.getElementDeclaration(fingerprint)
                    : (Object) config.getAttributeDeclaration(fingerprint);
            if (decl != null) {
                return false;
            }
        }
        if (parentType != null && disallowsDefinedSiblings) {
            // The sibling set is rebuilt on every call, so each match against a wildcard with
            // defined siblings disallowed costs a full walk of the parent's permitted children.
            IntHashSet siblings = new IntHashSet();
            try {
                parentType.gatherAllPermittedChildren(siblings, true);
            } catch (SchemaException e) {
                // matches() declares no checked exception, so a schema error found while gathering
                // siblings is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            if (siblings.contains(fingerprint)) {
                return false;
            }
        }
        // Same namespace rule as matches(String), applied to the URI resolved from the fingerprint
        // through the name pool.
        String uri = config.getNamePool().getURI(fingerprint);
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(uri);
        } else {
            return disallowedNamespaces == null || !disallowedNamespaces.contains(uri);
        }
    }

    /**
     * Get a message explaining why an element or attribute is rejected by this wildcard.
     * This method is used only to generate error messages
     *
     * @param fingerprint fingerprint of the element or attribute being tested
     * @param isElement   true if an element is being tested, false for an attribute
     * @param config      the schema configuration
     * @return a message, if the wildcard disallows the element or attribute. Returns
     *         null if it is allowed.
     */

    /*@Nullable*/
    public String reasonForNonMatch(int fingerprint, boolean isElement, Configuration config) {
        // The order of checks matches matches(int, ...) so the first reason reported is the one
        // that caused rejection. Defined siblings are not checked here, so this can return null
        // for a name that matches() rejects with a parent type.
        if (disallowedQNames != null && disallowedQNames.contains(fingerprint)) {
            return "The name is in the list of disallowed QNames for the wildcard";
        }
        if (disallowsDefinedNames) {
            Object decl = isElement
                    ? (Object) config.getElementDeclaration(fingerprint)
                    : (Object) config.getAttributeDeclaration(fingerprint);
            if (decl != null) {
                return "There is a global " + (isElement ? "element" : "attribute") +
                        " declaration for the name, and the wildcard specifies notQName='##defined'";
            }
        }
        String uri = config.getNamePool().getURI(fingerprint);
        if (allowedNamespaces != null) {
            if (allowedNamespaces.contains(uri)) {
                return null;
            } else {
                return "The name is not in one of the permitted namespaces for the wildcard";
            }
        } else {
            if (disallowedNamespaces != null && disallowedNamespaces.contains(uri)) {
                return "The name is in " +
                        (disallowedNamespaces.size() == 1 ? "the disallowed namespace" : "one of the disallowed namespaces") +
                        " for the wildcard";
            } else {
                return null;
            }
        }
    }

    /**
     * Ask if a particular QName is disallowed by this wildcard
     *
     * @param fingerprint integer fingerprint representing the QName
     * @return true if the QName is on the disallowed list (else false)
     */

    public boolean disallowsQName(int fingerprint) {
        return disallowedQNames != null && disallowedQNames.contains(fingerprint);
    }

    /**
     * Get the set of allowed namespaces
     *
     * @return the set of allowed namespace URIs.
     *         Returns null if the allowed namespaces are unconstrained.
     */

    /*@Nullable*/
    public Set<String> getAllowedNamespaces() {
        return allowedNamespaces;
    }

    /**
     * Get the process contents parameter, which determines the strictness of validation for
     * elements or attributes matching the wildcard.
     *
     * @return one of "skip", "lax", "strict"
     */

    public String getProcessContents() {
        return processContents;
    }

    /**
     * Set the process contents parameter, which determines the strictness of validation for
     * elements or attributes matching the wildcard.
     *
     * @param process "skip", "lax", or "strict"
     */

    public void setProcessContents(String process) {
        processContents = process;
    }

    /**
     * Say that element/attribute names that match a global
     * declaration or definition are disallowed
     *
     * @param disallow true if defined names are to be disallowed
     */

    public void setDisallowDefinedNames(boolean disallow) {
        disallowsDefinedNames = disallow;
    }

    /**
     * Ask whether element/attribute names that match a global
     * declaration or definition are disallowed
     *
     * @return true if defined names are disallowed
     */

    public boolean isDisallowDefinedNames() {
        return disallowsDefinedNames;
    }

    /**
     * Say that element/attribute names that are allowed by
     * the content model of their parent are disallowed
     *
     * @param disallow true if defined siblings are to be disallowed
     */

    public void setDisallowDefinedSiblings(boolean disallow) {
        disallowsDefinedSiblings = disallow;
    }

    /**
     * Ask whether element/attribute names that are allowed by
     * the content model of their parent are disallowed
     *
     * @return true if siblings are disallowed
     */

    public boolean isDisallowDefinedSiblings() {
        return disallowsDefinedSiblings;
    }

    /**
     * Add another QName to the names disallowed by this wildcard
     *
     * @param fingerprint integer type code (fingerprint) for the QName to be added
     */

    public void addDisallowedQName(int fingerprint) {
        if (disallowedQNames == null) {
            disallowedQNames = new IntHashSet(10);
        }
        disallowedQNames.add(fingerprint);
    }

    /**
     * Test whether a given name is in the list of QNames disallowed by this wildcard
     *
     * @param fingerprint the fingerprint of the name in question
     * @return true if the name is in the disallowedQNames of the wildcard
     */

    public boolean isDisallowedQName(int fingerprint) {
        return disallowedQNames != null && disallowedQNames.contains(fingerprint);
    }

    /**
     * Validate this wildcard
     *
     * @return true if it is valid, false if not
     * @throws SchemaException
     *          if the wildcard is invalid
     */

    public boolean validate(SchemaCompiler sc) throws SchemaException {
        return true;
    }

    /**
     * Output the wildcard as a string, in a form that resembles the specification in a schema document
     *
     * @return a string representing the constraint on the namespace URI.
     */

    public String toString() {
        // A wildcard with both sets non-null prints as "not{...}", although matching follows
        // allowedNamespaces; the output follows the field checks here.
        if (disallowedNamespaces != null) {
            return "not{" + listOfNamespaces(disallowedNamespaces) + "}";
        } else if (allowedNamespaces != null) {
            return "anyOf{" + listOfNamespaces(allowedNamespaces) + "}";
        } else {
            return "any";
        }
    }

    /**
     * An empty URI stands for names in no namespace and is written as "##local", so {"", "urn:a"}
     * prints as "##local urn:a". Iteration order of the HashSet decides the order of the list.
     */
    private String listOfNamespaces(Set<String> namespaces) {
        if (namespaces == null) {
            return "";
        }
        FastStringBuffer sb = new FastStringBuffer(64);
        Iterator iter = namespaces.iterator();
        boolean first = true;
        while (iter.hasNext()) {
            if (first) {
                first = false;
            } else {
                sb.append(' ');
            }
            String s = (String) iter.next();
            sb.append(s.length() == 0 ? "##local" : s);
        }
        return sb.toString();
    }


    /**
     * Test whether this wildcard is a subset of another one
     *
     * @param sup the "supertype". If S is a subset of T then anything allowed by the content model of S
     *            is allowed by the content model of T
     * @return true if every name allowed by this wildcard is also allowed by the other wildcard
     */

    public boolean isSubset(Wildcard sup, NamePool pool) {
        // Subset needs three conditions: namespace coverage, every QName that sup excludes must
        // also be excluded here (or lie outside this wildcard's namespaces), and ##defined in sup
        // must be matched here.
        if (!isNamespaceSubset(sup)) {
            return false;
        }

        if (sup.disallowedQNames != null) {
            for (IntIterator it = sup.disallowedQNames.iterator(); it.hasNext(); ) {
                int fp = it.next();
                String uri = pool.getURI(fp);
                // A name excluded by sup but still accepted by this wildcard would be allowed here
                // and not in sup, so it breaks the subset relation.
                if (matches(uri) && !disallowsQName(fp)) {
                    return false;
                }
            }
        }

        if (sup.disallowsDefinedNames && !disallowsDefinedNames) {
            return false;
        }

        return true;
    }

    /**
     * Compares only the namespace constraints. A constraint of "any" on this side is a subset only
     * when sup is also "any", which falls through to false at the end.
     */
    private boolean isNamespaceSubset(Wildcard sup) {
        if (sup.allowedNamespaces == null && sup.disallowedNamespaces == null) {
            // everything is a subset of the super-wildcard
            return true;
        }

        if (sup.allowedNamespaces != null && allowedNamespaces != null) {
            // subset if and only if this.allowedNamespaces is a subset of sup.allowedNamespaces
            return sup.allowedNamespaces.containsAll(allowedNamespaces);
        }

        if (allowedNamespaces != null && sup.disallowedNamespaces != null) {
            // subset if (this.allowedNamespaces intersect sup.disallowedNamespaces) is empty
            return Collections.disjoint(allowedNamespaces, sup.disallowedNamespaces);
        }


        if (sup.disallowedNamespaces != null && disallowedNamespaces != null) {
            // subset if sup.disallowedNamespaces is a subset of this.disallowedNamespaces
            return disallowedNamespaces.containsAll(sup.disallowedNamespaces);
        }

        // Reached when this wildcard excludes namespaces but sup enumerates them, or when this
        // wildcard is "any" and sup is not: an exclusion list allows infinitely many URIs, which
        // no finite enumeration can cover.
        return false;
    }


    /**
     * Test whether the namespace constraints of two wildcards overlap
     *
     * @param other the other wildcard
     * @return true if the two wildcards overlap, that is if there is at least one namespace
     *         that is allowed by both
     */

    public boolean overlaps(Wildcard other) {

        if (allowedNamespaces == null && disallowedNamespaces == null) {
          return true;
        } else if (other.allowedNamespaces == null && other.disallowedNamespaces == null) {
            return true;
        } else if (disallowedNamespaces != null && other.disallowedNamespaces != null) {
            // Two exclusion lists are each finite, so infinitely many URIs remain allowed by both.
            return true;
        } else if (disallowedNamespaces != null && other.allowedNamespaces != null) {
            // They overlap unless every URI in the other's enumeration is excluded here; for
            // example {a} against not{a, b} gives no overlap.
            return !disallowedNamespaces.containsAll(other.allowedNamespaces);
        } else if (other.disallowedNamespaces != null && allowedNamespaces != null) {
            return !other.disallowedNamespaces.containsAll(allowedNamespaces);
        } else if (allowedNamespaces != null && other.allowedNamespaces != null) {
            return !Collections.disjoint(allowedNamespaces, other.allowedNamespaces);
        } else {
            return true;
        }
    }

    /**
     * Test whether one @processContents value is no stronger than another
     *
     * @param str1 the first @processContents value
     * @param str2 the second @processContents value
     * @return true if str1 is as weak as or weaker than str2
     */

    public static boolean isNotStronger(String str1, String str2) {
        // Ranks by position in this string: "skip" at 0, "lax" at 5, "strict" at 9. A value not in
        // the string gives -1 and ranks weakest, and substrings such as "ax" also match.
        final String ranking = "skip lax strict";
        int r1 = ranking.indexOf(str1);
        int r2 = ranking.indexOf(str2);
        return r1 <= r2;
    }

    /**
     * Negative if this wildcard's processContents is weaker than the other's, zero if equal,
     * positive if stronger, by the same ranking as isNotStronger.
     */
    public int compareStrength(Wildcard other) {
        final String ranking = "skip lax strict";
        int r1 = ranking.indexOf(processContents);
        int r2 = ranking.indexOf(other.processContents);
        return Integer.valueOf(r1).compareTo(r2);
    }

    /**
     * Compute the intersection of two wildcards
     *
     * @param wat1 the first wildcard
     * @param wat2 the second wildcard
     * @param pool the name pool
     * @return the wildcard representing the set of names allowed by both wildcards
     */

    /*@Nullable*/
    public static Wildcard makeIntersection(Wildcard wat1, Wildcard wat2, NamePool pool) {
        Set<String> allowed1 = wat1.getAllowedNamespaces();
        Set<String> allowed2 = wat2.getAllowedNamespaces();
        Set<String> disallowed1 = wat1.getDisallowedNamespaces();
        Set<String> disallowed2 = wat2.getDisallowedNamespaces();
        Wildcard result = new Wildcard();
        result.setConfiguration(wat1.getConfiguration());
        // The result always takes wat1's processContents and location; wat2's processContents is
        // not considered.
        result.setProcessContents(wat1.getProcessContents());
        result.setLocator(wat1);
        if (allowed1 != null && allowed2 != null) {
                // For example {a, b} intersected with {b, c} gives {b}; an empty result is kept,
                // so it allows no namespace at all.
                result.allowedNamespaces = intersection(allowed1, allowed2);
        } else if (disallowed1 != null && disallowed2 != null) {
                result.disallowedNamespaces = union(disallowed1, disallowed2);
        } else if (allowed1 == null && disallowed1 == null) {
                // When wat1 is "any", the result shares wat2's set objects rather than copies, so
                // later additions to the result's sets would also change wat2.
                result.allowedNamespaces = allowed2;
                result.disallowedNamespaces = disallowed2;
        } else if (allowed2 == null && disallowed2 == null) {
                result.allowedNamespaces = allowed1;
                result.disallowedNamespaces = disallowed1;
        } else if (allowed1 != null && disallowed2 != null) {
                // An enumeration intersected with an exclusion list is the enumeration minus the
                // excluded URIs: {a, b} with not{b} gives {a}.
                result.allowedNamespaces = difference(allowed1, disallowed2);
        } else if (allowed2 != null && disallowed1 != null) {
                result.allowedNamespaces = difference(allowed2, disallowed1);
        } else {
            throw new IllegalStateException("Invalid wildcard");
        }

        // An empty exclusion list means the same as "any", so it is reset to null to keep
        // allowsAny() and toString() consistent.
        if (result.disallowedNamespaces != null &&
                result.disallowedNamespaces.isEmpty()) {
            result.disallowedNamespaces = null;
        }

        // A QName excluded by one wildcard stays excluded only if the other wildcard could
        // otherwise allow its namespace; names outside the other wildcard are already excluded by
        // the namespace part.
        if (wat1.disallowedQNames != null) {
            for (IntIterator it = wat1.disallowedQNames.iterator(); it.hasNext(); ) {
                int fp = it.next();
                String uri = pool.getURI(fp);
                if (wat2.matches(uri)) {
                    result.addDisallowedQName(fp);
                }
            }
        }
        if (wat2.disallowedQNames != null) {
            for (IntIterator it = wat2.disallowedQNames.iterator(); it.hasNext(); ) {
                int fp = it.next();
                String uri = pool.getURI(fp);
                if (wat1.matches(uri)) {
                    result.addDisallowedQName(fp);
                }
            }
        }

        // Intersection is disallowed if either side disallows, so ##defined carries over from
        // either wildcard.
        if (wat1.disallowsDefinedNames || wat2.disallowsDefinedNames) {
            result.disallowsDefinedNames = true;
        }

        return result;
    }

    public static Wildcard makeUnion(Wildcard wat1, Wildcard wat2, NamePool pool) {
        Set<String> allowed1 = wat1.getAllowedNamespaces();
        Set<String> allowed2 = wat2.getAllowedNamespaces();
        Set<String> disallowed1 = wat1.getDisallowedNamespaces();
        Set<String> disallowed2 = wat2.getDisallowedNamespaces();
        Wildcard result = new Wildcard();
        result.setConfiguration(wat1.getConfiguration());
        result.setProcessContents(wat1.getProcessContents());
        result.setLocator(wat1);
        if (allowed1 != null && allowed2 != null) {
                result.allowedNamespaces = union(allowed1, allowed2);
        } else if (disallowed1 != null && disallowed2 != null) {
                // Union of two exclusion lists excludes only the URIs both exclude: not{a, b} with
                // not{b, c} gives not{b}.
                result.disallowedNamespaces = intersection(disallowed1, disallowed2);
        } else if (allowed1 == null && disallowed1 == null) {
                result.allowedNamespaces = null;
                result.disallowedNamespaces = null;
        } else if (allowed2 == null && disallowed2 == null) {
                result.allowedNamespaces = null;
                result.disallowedNamespaces = null;
        } else if (allowed1 != null && disallowed2 != null) {
                // The union of {a} with not{a, b} excludes only b, since a is allowed by the
                // enumeration.
                result.disallowedNamespaces = difference(disallowed2, allowed1);
        } else if (allowed2 != null && disallowed1 != null) {
                result.disallowedNamespaces = difference(disallowed1, allowed2);
        } else {
            throw new IllegalStateException("Invalid wildcard");
        }

        // An empty enumeration left here allows nothing, while null means any; an empty allowed
        // set is kept as an enumeration of no namespaces. This is reached for example when both
        // inputs enumerate nothing.
        if (result.allowedNamespaces != null &&
                result.allowedNamespaces.isEmpty()) {
            result.setNoNamespacesAllowed();
        }
        if (result.disallowedNamespaces != null &&
                result.disallowedNamespaces.isEmpty()) {
            result.disallowedNamespaces = null;
        }

        if (wat1.disallowedQNames != null) {
            for (IntIterator it = wat1.disallowedQNames.iterator(); it.hasNext(); ) {
                int fp = it.next();
                String uri = pool.getURI(fp);
                // A QName excluded by one side stays excluded in the union only if the other side
                // also rejects it, by namespace or by its own exclusion list.
                if (!wat2.matches(uri) || wat2.disallowsQName(fp)) {
                    result.addDisallowedQName(fp);
                }
            }
        }
        if (wat2.disallowedQNames != null) {
            for (IntIterator it = wat2.disallowedQNames.iterator(); it.hasNext(); ) {
                int fp = it.next();
                String uri = pool.getURI(fp);
                if (!wat1.matches(uri) || wat1.disallowsQName(fp)) {
                    result.addDisallowedQName(fp);
                }
            }
        }

        // The union allows a defined name if either side does, so ##defined is kept only when both
        // disallow it.
        if (wat1.disallowsDefinedNames && wat2.disallowsDefinedNames) {
            result.disallowsDefinedNames = true;
        }

        // The union is inexpressible when only one wildcard disallows defined names,
        // and that wildcard allows namespaces that the other one does not.

        if (wat1.disallowsDefinedNames && !wat2.disallowsDefinedNames && allowsMoreNamespacesThan(wat1, wat2)) {
            result.inexpressible = true;
        }
        if (wat2.disallowsDefinedNames && !wat1.disallowsDefinedNames && allowsMoreNamespacesThan(wat2, wat1)) {
            result.inexpressible = true;
        }
        return result;
    }

    // Test whether a allows any namespace that b doesn't allow.

    private static boolean allowsMoreNamespacesThan(Wildcard a, Wildcard b) {
        // Cases in order: "any" against a restricted wildcard; enumeration against enumeration;
        // enumeration against an exclusion list, true when a allows a URI that b excludes;
        // exclusion against enumeration, always true since an exclusion list allows infinitely
        // many URIs; exclusion against exclusion, true when b excludes a URI that a does not.
        return a.allowsAny() && !b.allowsAny() ||
                a.allowedNamespaces != null && b.allowedNamespaces != null && !difference(a.allowedNamespaces, b.allowedNamespaces).isEmpty() ||
                a.allowedNamespaces != null && b.disallowedNamespaces != null && !difference(b.disallowedNamespaces, a.allowedNamespaces).isEmpty() ||
                a.disallowedNamespaces != null && b.allowedNamespaces != null ||
                a.disallowedNamespaces != null && b.disallowedNamespaces != null && !difference(b.disallowedNamespaces, a.disallowedNamespaces).isEmpty();
    }

    /**
     * Compute the union of two sets
     *
     * @param first the first set
     * @param second the second set
     * @return the union of the two sets
     */

    private static Set<String> union(Set<String> first, Set<String> second) {
        Set<String> result = new HashSet<String>(first.size() + second.size());
        Iterator<String> iterator = first.iterator();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        Iterator<String> secondIterator = second.iterator();
        while (secondIterator.hasNext()) {
            result.add(secondIterator.next());
        }
        return result;
    }

    /**
     * Compute the intersection of two sets
     *
     * @param first the first set
     * @param second the second set
     * @return the intersection of the two sets
     */

    private static Set<String> intersection(Set<String> first, Set<String> second) {
        // The result is a new set, so callers may change it without affecting either input.
        Set<String> result = new HashSet<String>();
        for (String s : first) {
            if (second.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Compute the difference of two sets: that is, the list of items in the first set that are
     * not present in the second set
     * @param first the first set
     * @param second the second set
     * @return the difference of the two sets
     */

    private static Set<String> difference(Set<String> first, Set<String> second) {
        Set<String> result = new HashSet<String>();
        Iterator<String> iterator = first.iterator();
        while (iterator.hasNext()) {
            String s = iterator.next();
            if (!second.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("wildcard");
        // The id comes from the serializer, so other components that refer to this wildcard can
        // point to the same id.
        serializer.emitAttribute("id", serializer.getId(this, true));

        serializer.emitAttribute("processContents", getProcessContents());

        // Mirrors the three-state namespace rule of matches(): an enumeration is written whenever
        // allowedNamespaces is set, whatever disallowedNamespaces holds.
        if (allowedNamespaces == null) {
            if (disallowedNamespaces == null) {
                serializer.emitAttribute("constraint", "any");
            } else {
                serializer.emitAttribute("constraint", "not");
                serializer.emitAttribute("namespaces", listOfNamespaces(disallowedNamespaces));
            }
        } else {
            serializer.emitAttribute("constraint", "enumeration");
            serializer.emitAttribute("namespaces", listOfNamespaces(allowedNamespaces));
        }

        // ##defined, ##definedSibling and the excluded QNames go into one space-separated notQName
        // attribute; each QName is written in Clark form {uri}local.
        FastStringBuffer disallowedNames = new FastStringBuffer(100);
        if (disallowsDefinedNames) {
            disallowedNames.append("##defined ");
        }
        if (disallowsDefinedSiblings) {
            disallowedNames.append("##definedSibling ");
        }
        if (disallowedQNames != null && !disallowedQNames.isEmpty()) {
            NamePool pool = getConfiguration().getNamePool();
            for (IntIterator intit = disallowedQNames.iterator(); intit.hasNext(); ) {

                int nc = intit.next();
                String name = pool.getClarkName(nc);
                disallowedNames.append(name);
                disallowedNames.append(' ');
            }
        }
        if (disallowedNames.length() > 0) {
            // Every token is appended with a trailing space, so exactly one character is removed;
            // the attribute is omitted entirely when nothing was appended.
            disallowedNames.setLength(disallowedNames.length() - 1); // remove trailing space
            serializer.emitAttribute("notQName", disallowedNames.toString());
        }

        serializer.endElement();
    }
}
