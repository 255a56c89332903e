package com.welromex.config;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.TypeChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * The function library that binds extension functions to Java methods. The namespace URI of the
 * function name identifies a Java class: either one declared with declareJavaClass, or one named
 * in a URI of the form "java:class.name" (and, unless the strict format is required, a URI whose
 * last path segment is the class name). The local name identifies a public method of that class,
 * hyphenated names being mapped to camel case (to-upper-case becomes toUpperCase); "new" calls a
 * constructor. A static method takes the arguments of the call; an instance method takes the
 * target object as its first argument. A method whose first parameter is an XPathContext receives
 * the dynamic context there.
 */

public class JavaExtensionLibrary implements FunctionLibrary {

    /**
     * Used to load classes named by URIs, to check whether external functions are allowed, and to
     * get the type hierarchy when choosing among overloads.
     */
    private Configuration config;

    /**
     * Maps namespace URIs to the Java classes declared for them.
     */
    private HashMap<String, Class> explicitMappings = new HashMap<String, Class>(10);

    /**
     * When true, only "java:" URIs (and declared URIs) identify a class.
     */
    private boolean strictJavaUriFormat = true;

    /**
     * Create a Java extension function library
     * @param config the configuration
     */

    public JavaExtensionLibrary(Configuration config) {
        this.config = config;
    }

    /**
     * Declare the Java class whose methods implement the functions in a given namespace
     * @param uri the namespace URI
     * @param theClass the Java class
     */

    public void declareJavaClass(String uri, Class theClass) {
        // A later declaration for the same URI replaces the earlier one.
        explicitMappings.put(uri, theClass);
    }

    /**
     * Say whether only URIs of the form "java:class.name" identify a Java class
     * @param strict true if the strict format is required; false if a URI whose last path
     * segment is a class name is also accepted
     */

    public void setStrictJavaUriFormat(boolean strict) {
        strictJavaUriFormat = strict;
    }

    /**
     * Ask whether only URIs of the form "java:class.name" identify a Java class
     * @return true if the strict format is required
     */

    public boolean isStrictJavaUriFormat() {
        return strictJavaUriFormat;
    }

    /**
     * Test whether a function with a given name and arity is available, and return its signature
     * @param functionName the function name
     * @param arity the number of arguments, or -1 for any number
     * @return the result type followed by the argument types, or null if no method matches
     */

    public SequenceType[] getFunctionSignature(StructuredQName functionName, int arity) {
        // A URI that identifies no class means this library has no such function, so null is
        // returned.
        Class theClass = getExternalJavaClass(functionName.getNamespaceURI());
        if (theClass == null) {
            return null;
        }
        List<Member> candidates = findCandidates(theClass, functionName.getLocalName(), arity);
        if (candidates.isEmpty()) {
            return null;
        }
        // When several methods match, their signatures differ; the first is reported.
        Member member = candidates.get(0);
        // These types include the target object of an instance method and leave out a leading
        // XPathContext, so they match the arguments as written in XPath.
        Class[] params = getXPathParameterTypes(member);
        SequenceType[] result = new SequenceType[params.length + 1];
        // A constructor gives a wrapped external object, a single item. A return type with no
        // XPath equivalent is reported as any sequence.
        result[0] = (member instanceof Constructor ? SequenceType.SINGLE_ITEM : sequenceTypeOf(((Method)member).getReturnType()));
        for (int i = 0; i < params.length; i++) {
            result[i + 1] = sequenceTypeOf(params[i]);
        }
        return result;
    }

    private static SequenceType sequenceTypeOf(Class javaClass) {
        SequenceType st = PJConverter.getEquivalentItemType(javaClass);
        return (st == null ? SequenceType.ANY_SEQUENCE : st);
    }

    /**
     * Bind a function call to a Java method or constructor
     * @param functionName the function name
     * @param staticArgs the argument expressions
     * @param env the static context
     * @param container the container of the call
     * @return the function call, or null if no class or method matches the name and arity
     * @throws XPathException if the arguments cannot be converted to the chosen method's parameters
     */

    public Expression bind(StructuredQName functionName, Expression[] staticArgs, StaticContext env, Container container)
            throws XPathException {
        Class theClass = getExternalJavaClass(functionName.getNamespaceURI());
        if (theClass == null) {
            return null;
        }
        // The actual argument count is used here, never -1.
        List<Member> candidates = findCandidates(theClass, functionName.getLocalName(), staticArgs.length);
        if (candidates.isEmpty()) {
            return null;
        }
        // This choice uses the types known at bind time. checkArguments makes it again, which is
        // why the candidate list is kept on the call.
        Member member = choose(candidates, staticArgs, functionName, theClass, config.getTypeHierarchy());
        JavaFunctionCall call = new JavaFunctionCall(member, theClass, config);
        call.candidates = candidates;
        call.setFunctionName(functionName);
        call.setArguments(staticArgs);
        call.setContainer(container);
        return call;
    }

    /**
     * Among overloaded methods, choose the one whose parameters are closest to the static types
     * of the arguments; on a tie the first wins.
     */

    private static Member choose(List<Member> candidates, Expression[] args, StructuredQName functionName,
                                 Class theClass, TypeHierarchy th) throws XPathException {
        // With one candidate no cost is computed, so it is returned even if its arguments look
        // inconvertible. Conversion errors then appear when arguments are checked or at run time.
        Member member = candidates.get(0);
        if (candidates.size() > 1) {
            int best = Integer.MAX_VALUE;
            for (Member m : candidates) {
                int cost = conversionCost(m, args, th);
                // The comparison is strict, so the earliest candidate keeps an equal cost. The
                // candidates are sorted, so ties resolve the same way on every run.
                if (cost < best) {
                    best = cost;
                    member = m;
                }
            }
            // Every candidate has some argument that cannot be converted.
            if (best == Integer.MAX_VALUE) {
                throw new XPathException("No method or constructor " + functionName.getLocalName() + " in class " +
                        theClass.getName() + " accepts the supplied arguments", "XPST0017");
            }
        }
        return member;
    }

    /**
     * Make a copy of this library, with the same class declarations and URI format setting
     * @return the copy
     */

    public FunctionLibrary copy() {
        JavaExtensionLibrary lib = new JavaExtensionLibrary(config);
        // The map is copied, so declarations made on the copy do not affect this library. The
        // Class values themselves are shared.
        lib.explicitMappings = new HashMap<String, Class>(explicitMappings);
        lib.strictJavaUriFormat = strictJavaUriFormat;
        return lib;
    }

    /**
     * Get the Java class identified by a namespace URI
     * @param uri the namespace URI
     * @return the class, or null if the URI identifies no class that can be loaded
     */

    private Class getExternalJavaClass(String uri) {
        // Declared URIs take precedence over "java:" and path-form URIs. They are found even when
        // the configuration disallows external functions.
        Class declared = explicitMappings.get(uri);
        if (declared != null) {
            return declared;
        }
        // Classes named by the URI itself are user code, which the configuration may forbid.
        if (!config.isAllowExternalFunctions()) {
            return null;
        }
        String className;
        if (uri.startsWith("java:")) {
            // "java:" is 5 characters: "java:java.lang.Math" gives "java.lang.Math".
            className = uri.substring(5);
        } else if (strictJavaUriFormat) {
            return null;
        } else {
            // In the older format the class name is the last segment of the URI's path.
            className = uri.substring(uri.lastIndexOf('/') + 1);
        }
        // An empty name comes from "java:" alone or from a URI ending in '/'. A non-strict URI
        // with no '/' gives lastIndexOf -1, so the whole URI becomes the class name.
        if (className.length() == 0) {
            return null;
        }
        try {
            return config.getClass(className, config.isTraceExternalFunctions(), null);
        } catch (XPathException err) {
            // A URI naming no loadable class is simply not a Java extension namespace.
            return null;
        }
    }

    /**
     * Turn a hyphenated XPath name into a Java method name: "to-upper-case" becomes "toUpperCase".
     */

    private static String toCamelCase(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Each hyphen is dropped and capitalizes the next character. "a--b" gives "aB", and a
            // trailing hyphen is simply dropped.
            if (c == '-') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * Find the public constructors (for the local name "new") or methods of the class that can be
     * called with the given number of arguments
     * @param theClass the class
     * @param localName the local part of the function name
     * @param arity the number of arguments, or -1 for any number
     * @return the matching constructors or methods
     */

    private static List<Member> findCandidates(Class theClass, String localName, int arity) {
        List<Member> candidates = new ArrayList<Member>();
        if (localName.equals("new")) {
            // An abstract class or an interface cannot be instantiated, so "new" finds no
            // candidates and bind returns null.
            if (Modifier.isAbstract(theClass.getModifiers()) || theClass.isInterface()) {
                return candidates;
            }
            for (Constructor c : theClass.getConstructors()) {
                // The arity is compared with the XPath-visible parameter count. That count
                // includes the target of an instance method and excludes a leading XPathContext.
                if (arity == -1 || getXPathParameterTypes(c).length == arity) {
                    candidates.add(c);
                }
            }
        } else {
            String javaName = toCamelCase(localName);
            // getMethods returns public methods only, including inherited ones, so methods of
            // superclasses are candidates too.
            for (Method m : theClass.getMethods()) {
                if ((m.getName().equals(javaName) || m.getName().equals(localName)) &&
                        (arity == -1 || getXPathParameterTypes(m).length == arity)) {
                    candidates.add(m);
                }
            }
        }
        // Reflection lists members in no fixed order; sorting makes the choice among equally
        // good candidates the same on every run.
        Collections.sort(candidates, new Comparator<Member>() {
            public int compare(Member a, Member b) {
                // toString includes the declaring class and parameter types, so overloads with
                // different parameters get a fixed order.
                return a.toString().compareTo(b.toString());
            }
        });
        return candidates;
    }

    /**
     * Get the Java types of the values supplied from XPath: for an instance method the declaring
     * class comes first (the target object); a leading XPathContext parameter is left out.
     */

    private static Class[] getXPathParameterTypes(Member member) {
        Class[] params = (member instanceof Method ?
                ((Method)member).getParameterTypes() : ((Constructor)member).getParameterTypes());
        // Only a first parameter of exactly class XPathContext is skipped. A subclass, or a
        // context later in the list, is an ordinary parameter.
        int skip = (params.length > 0 && params[0] == XPathContext.class ? 1 : 0);
        boolean instance = member instanceof Method && !Modifier.isStatic(member.getModifiers());
        // An instance method m(XPathContext, String) of class C gives [C, String]. A static
        // m(XPathContext) gives an empty array.
        Class[] result = new Class[params.length - skip + (instance ? 1 : 0)];
        int j = 0;
        if (instance) {
            result[j++] = member.getDeclaringClass();
        }
        for (int i = skip; i < params.length; i++) {
            result[j++] = params[i];
        }
        return result;
    }

    /**
     * Estimate how well the static types of the arguments fit the parameters of a method; lower
     * is better, Integer.MAX_VALUE means that some argument cannot be converted.
     */

    private static int conversionCost(Member member, Expression[] args, TypeHierarchy th) {
        // Candidates were filtered on arity, so params and args have the same length.
        Class[] params = getXPathParameterTypes(member);
        int total = 0;
        for (int i = 0; i < params.length; i++) {
            int cost = conversionCost(args[i].getItemType(th), args[i].getCardinality(), params[i], th);
            if (cost == Integer.MAX_VALUE) {
                // One inconvertible argument disqualifies the member. Returning at once also keeps
                // the total from overflowing past MAX_VALUE.
                return cost;
            }
            total += cost;
        }
        return total;
    }

    /**
     * Lower is better. Exact atomic matches cost 1 and up by preference, XPath value types 10, and
     * statically unknown types 20. Nodes and untyped values cost 31 to 40, and Object 50. For
     * example, xs:integer to long costs 1 and to double 10; a node to String costs 31.
     */
    private static int conversionCost(ItemType type, int cardinality, Class target, TypeHierarchy th) {
        boolean untyped = type instanceof NodeTest || type == BuiltInAtomicType.UNTYPED_ATOMIC;
        if (target == Object.class) {
            // For a node or an untyped value, Object ranks after String but before the numbers.
            return (untyped ? 35 : 50);
        }
        // These targets receive the XPath value itself without conversion.
        if (SequenceIterator.class.isAssignableFrom(target) || ValueRepresentation.class.isAssignableFrom(target)) {
            return 10;
        }
        boolean many = Cardinality.allowsMany(cardinality);
        // An array or collection suits a sequence (5), but it ranks low for a single item (45).
        if (target.isArray() || java.util.Collection.class.isAssignableFrom(target)) {
            return (many ? 5 : 45);
        }
        // Passing a sequence to a single-valued parameter costs 5 more.
        int extra = (many ? 5 : 0);
        if (untyped) {
            // A node can be passed as a NodeInfo; an untypedAtomic value cannot.
            if (net.sf.saxon.om.NodeInfo.class.isAssignableFrom(target)) {
                return (type instanceof NodeTest ? 1 + extra : Integer.MAX_VALUE);
            }
            // A node is atomized, and an untyped value is cast: preferably to a string, then to a
            // double, then to another type with an XPath equivalent.
            if (target == String.class || target == CharSequence.class) {
                return 31 + extra;
            } else if (target == double.class || target == Double.class) {
                return 36 + extra;
            }
            return (PJConverter.getEquivalentItemType(target) == null ? Integer.MAX_VALUE : 40 + extra);
        }
        if (type instanceof ExternalObjectType) {
            Class held = ((ExternalObjectType)type).getJavaClass();
            // Assignability is accepted in both directions. A held class that is a supertype of
            // the target may still hold an instance of it, and this is checked at run time.
            return (target.isAssignableFrom(held) || held.isAssignableFrom(target) ? 1 + extra : Integer.MAX_VALUE);
        }
        if (!type.isAtomicType() || type == BuiltInAtomicType.ANY_ATOMIC) {
            // Nothing is known statically; the value is converted, or rejected, at run time.
            return 20 + extra;
        }
        int cost = atomicCost(type, target, th);
        // extra is not added to MAX_VALUE, which would overflow to a negative, and so winning,
        // cost.
        return (cost == Integer.MAX_VALUE ? cost : cost + extra);
    }

    private static int atomicCost(ItemType type, Class target, TypeHierarchy th) {
        // The order of tests matters: xs:integer is a subtype of xs:decimal, so it is tested
        // first. The cost is the 1-based position in the list: xs:integer to int costs 3.
        if (th.isSubType(type, BuiltInAtomicType.INTEGER)) {
            return rank(target, new Class[]{long.class, Long.class, int.class, Integer.class, java.math.BigInteger.class,
                    short.class, Short.class, byte.class, Byte.class, double.class, Double.class, float.class, Float.class,
                    java.math.BigDecimal.class, Number.class});
        } else if (th.isSubType(type, BuiltInAtomicType.DECIMAL)) {
            return rank(target, new Class[]{java.math.BigDecimal.class, double.class, Double.class, float.class, Float.class,
                    Number.class});
        } else if (th.isSubType(type, BuiltInAtomicType.DOUBLE)) {
            return rank(target, new Class[]{double.class, Double.class, float.class, Float.class, Number.class});
        } else if (th.isSubType(type, BuiltInAtomicType.FLOAT)) {
            return rank(target, new Class[]{float.class, Float.class, double.class, Double.class, Number.class});
        } else if (th.isSubType(type, BuiltInAtomicType.STRING)) {
            return rank(target, new Class[]{String.class, CharSequence.class, char.class, Character.class});
        } else if (th.isSubType(type, BuiltInAtomicType.ANY_URI)) {
            return rank(target, new Class[]{java.net.URI.class, java.net.URL.class, String.class, CharSequence.class});
        } else if (th.isSubType(type, BuiltInAtomicType.BOOLEAN)) {
            return rank(target, new Class[]{boolean.class, Boolean.class});
        } else if (th.isSubType(type, BuiltInAtomicType.QNAME)) {
            return rank(target, new Class[]{javax.xml.namespace.QName.class});
        } else if (th.isSubType(type, BuiltInAtomicType.DATE_TIME) || th.isSubType(type, BuiltInAtomicType.DATE)) {
            return rank(target, new Class[]{java.util.Date.class, java.util.Calendar.class, java.util.GregorianCalendar.class});
        }
        // Any other atomic type can go only to a string.
        return rank(target, new Class[]{String.class, CharSequence.class});
    }

    /**
     * Classes must be equal exactly; a superclass that is not listed does not match.
     */
    private static int rank(Class target, Class[] preferred) {
        for (int i = 0; i < preferred.length; i++) {
            if (preferred[i] == target) {
                return i + 1;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * A call on a Java method or constructor bound from an XPath function call.
     */

    public static class JavaFunctionCall extends FunctionCall {

        private Member member;
        /**
         * The overloads that were available when bound. Null for a call not built by bind, in
         * which case no choice is made again.
         */
        private List<Member> candidates;
        private Class theClass;
        private Configuration config;
        /**
         * True when the first Java parameter is an XPathContext. It is supplied from the dynamic
         * context, not from an argument.
         */
        private boolean usesContext;
        private boolean isStatic;
        private Class[] parameterTypes;
        private PJConverter[] argumentConverters;
        private JPConverter resultConverter;
        /**
         * True for a method declared to return Object; the result converter is then chosen on each
         * call from the result's actual class.
         */
        private boolean dynamicResult;

        /**
         * Create a call on a Java method or constructor
         * @param member the Method or Constructor
         * @param theClass the class identified by the namespace URI
         * @param config the configuration
         */

        public JavaFunctionCall(Member member, Class theClass, Configuration config) {
            this.theClass = theClass;
            this.config = config;
            setMember(member);
        }

        private void setMember(Member member) {
            this.member = member;
            // setMember runs again when checkArguments chooses another overload, so the derived
            // fields are reset first.
            resultConverter = null;
            dynamicResult = false;
            Class[] params = (member instanceof Method ?
                    ((Method)member).getParameterTypes() : ((Constructor)member).getParameterTypes());
            usesContext = params.length > 0 && params[0] == XPathContext.class;
            // A constructor counts as static: it takes no target object.
            isStatic = !(member instanceof Method) || Modifier.isStatic(member.getModifiers());
            parameterTypes = getXPathParameterTypes(member);
            if (member instanceof Constructor) {
                // The new object is always returned wrapped, so that instance methods can be
                // called on it.
                resultConverter = new JPConverter.WrapExternalObject(new ExternalObjectType(theClass, config));
            } else if (((Method)member).getReturnType() == Object.class) {
                // A result declared as Object is converted according to its class at run time.
                dynamicResult = true;
            } else if (((Method)member).getReturnType() != void.class) {
                // A void method leaves resultConverter null, and its call yields an empty
                // sequence.
                resultConverter = JPConverter.allocate(((Method)member).getReturnType(), config);
            }
        }

        /**
         * Choose among overloaded methods from the arguments' types, now that they are known; apply
         * the function conversion rules to arguments whose parameter has an XPath equivalent
         * (atomizing nodes, casting untyped values, promoting numbers), then allocate the
         * converters of the arguments
         */

        public void checkArguments(ExpressionVisitor visitor) throws XPathException {
            TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
            // If the member changes, so can its dependencies and result type, so the cached static
            // properties are recomputed.
            if (candidates != null && candidates.size() > 1) {
                setMember(choose(candidates, argument, getFunctionName(), theClass, th));
                resetLocalStaticProperties();
            }
            for (int i = 0; i < argument.length; i++) {
                SequenceType required = PJConverter.getEquivalentItemType(parameterTypes[i]);
                // A wrapped Java object of the parameter's class (the result of a constructor, say)
                // is passed as it is.
                ItemType type = argument[i].getItemType(th);
                if (required != null && !(type instanceof ExternalObjectType &&
                        parameterTypes[i].isAssignableFrom(((ExternalObjectType)type).getJavaClass()))) {
                    RoleLocator role = new RoleLocator(RoleLocator.FUNCTION, getFunctionName(), i);
                    // The argument expression is replaced by one that applies the required
                    // conversions. Type errors that can be found statically are raised here.
                    argument[i] = TypeChecker.staticTypeCheck(argument[i], required, false, role, visitor);
                    // The replacement expression must have this call as its parent.
                    adoptChildExpression(argument[i]);
                }
            }
            // The converters are allocated after the arguments are rewritten, so they see the
            // converted static types.
            allocateArgumentConverters(th);
        }

        private void allocateArgumentConverters(TypeHierarchy th) throws XPathException {
            argumentConverters = new PJConverter[argument.length];
            for (int i = 0; i < argument.length; i++) {
                argumentConverters[i] = PJConverter.allocate(
                        config, argument[i].getItemType(th), argument[i].getCardinality(), parameterTypes[i]);
            }
        }

        /**
         * A Java method is called every time: it may have side effects, or give a different
         * result each time, so it is never evaluated at compile time.
         */

        public Expression preEvaluate(ExpressionVisitor visitor) {
            return this;
        }

        public int getIntrinsicDependencies() {
            // A method taking an XPathContext may read the focus, so the call depends on it.
            return (usesContext ? StaticProperty.DEPENDS_ON_FOCUS : 0);
        }

        public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
            return addExternalFunctionCallToPathMap(pathMap, pathMapNodeSet);
        }

        public ItemType getItemType(TypeHierarchy th) {
            // resultConverter is null for void and Object results, and the item type is then
            // unknown.
            return (resultConverter == null ? AnyItemType.getInstance() : resultConverter.getItemType());
        }

        protected int computeCardinality() {
            if (dynamicResult) {
                return StaticProperty.ALLOWS_ZERO_OR_MORE;
            } else if (resultConverter == null) {
                return StaticProperty.EMPTY;
            }
            // A method returning an object may return null, which gives an empty sequence.
            int card = resultConverter.getCardinality();
            if (member instanceof Method && !((Method)member).getReturnType().isPrimitive()) {
                card |= StaticProperty.ALLOWS_ZERO;
            }
            return card;
        }

        /**
         * The member, candidates and converters are shared with the copy, but the argument
         * expressions are copied. If converters were never allocated, the copy allocates them on
         * first evaluation.
         */
        public Expression copy() {
            JavaFunctionCall call = new JavaFunctionCall(member, theClass, config);
            call.setFunctionName(getFunctionName());
            Expression[] args = new Expression[argument.length];
            for (int i = 0; i < argument.length; i++) {
                args[i] = argument[i].copy();
            }
            call.setArguments(args);
            call.candidates = candidates;
            call.argumentConverters = argumentConverters;
            ExpressionTool.copyLocationInfo(this, call);
            return call;
        }

        /**
         * Call the Java method or constructor
         * @param context the dynamic context
         * @return the result, converted to an XPath value
         * @throws XPathException if an argument cannot be converted, or the method throws
         */

        public SequenceIterator iterate(XPathContext context) throws XPathException {
            // Converters are normally allocated in checkArguments; a call that did not pass
            // through it allocates them here on first use.
            if (argumentConverters == null) {
                allocateArgumentConverters(context.getConfiguration().getTypeHierarchy());
            }
            int offset = (usesContext ? 1 : 0);
            int first = (isStatic ? 0 : 1);
            Object target = null;
            // For an instance method f(XPathContext, String) called with two arguments, first is 1
            // and offset is 1. params then has 2 slots: the context, then the second argument.
            Object[] params = new Object[argument.length - first + offset];
            if (usesContext) {
                params[0] = context;
            }
            for (int i = 0; i < argument.length; i++) {
                ValueRepresentation val = ExpressionTool.eagerEvaluate(argument[i], context);
                Object converted;
                if (val instanceof ObjectValue && parameterTypes[i].isInstance(((ObjectValue)val).getObject())) {
                    // An external object of the required class is passed as it is (a converter
                    // would copy a collection, for example, into a new one).
                    converted = ((ObjectValue)val).getObject();
                } else {
                    converted = argumentConverters[i].convert(val, parameterTypes[i], context);
                }
                if (i < first) {
                    target = converted;
                    // An empty target sequence converts to null. Instead of invoke failing on it,
                    // an error with its own code is raised.
                    if (target == null) {
                        throw new XPathException("The target object of the instance method " + member.getName() +
                                " is empty", "SXJE0004", context);
                    }
                } else {
                    params[i - first + offset] = converted;
                }
            }
            Object result;
            try {
                if (member instanceof Constructor) {
                    result = ((Constructor)member).newInstance(params);
                } else {
                    result = ((Method)member).invoke(target, params);
                }
            } catch (InvocationTargetException e) {
                Throwable cause = e.getTargetException();
                // An XPathException thrown by the method passes through unchanged, keeping its
                // error code.
                if (cause instanceof XPathException) {
                    throw (XPathException)cause;
                }
                XPathException err = new XPathException("Exception in extension function " +
                        getDisplayName() + ": " + cause, cause);
                err.setLocator(this);
                err.setXPathContext(context);
                throw err;
            } catch (Exception e) {
                // IllegalAccessException, InstantiationException or IllegalArgumentException
                XPathException err = new XPathException("Cannot call Java extension function " +
                        getDisplayName() + ": " + e.getMessage(), e);
                err.setXPathContext(context);
                throw err;
            }
            // A null result gives an empty sequence, whatever the declared return type.
            if (result == null || (resultConverter == null && !dynamicResult)) {
                return EmptyIterator.getInstance();
            }
            if (dynamicResult) {
                // The converter is looked up from the result's actual class on every call.
                return Value.asIterator(JPConverter.allocate(result.getClass(), config).convert(result, context));
            }
            return Value.asIterator(resultConverter.convert(result, context));
        }
    }
}
