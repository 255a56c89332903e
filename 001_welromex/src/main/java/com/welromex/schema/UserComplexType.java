/*
 * Models a user-defined XSD complex type as it moves through schema compilation. fixup resolves
 * the attribute, simple-content, base-type and particle references. validate checks the derivation
 * by extension or restriction, builds the combined attribute group, and then compiles the content
 * model into a determinized finite-state machine. That machine, the extended particle (base plus
 * local content) and the per-name maps of child element and attribute types then answer static
 * questions about children, descendants and attributes, several of which also consult types
 * registered as extensions. The same results drive restriction checks by subsumption, static
 * checks of element-constructor content, typed-value extraction and serialization. Fixup and
 * validation status codes from the superclass (0 not started, 2 in progress, 3 done, 4 failed)
 * stop repeated work and cycles, and most derived fields are built once and then reused.
 */
package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.fsa.AutomatonState;
import com.welromex.schema.fsa.CountingState;
import com.welromex.schema.fsa.Edge;
import com.welromex.schema.fsa.FiniteStateMachine;
import com.welromex.schema.fsa.NonDeterminizedState;
import com.welromex.schema.fsa.State;
import com.welromex.schema.fsa.SuffixState;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.FixedAttribute;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.expr.sort.IntHashMap;
import net.sf.saxon.expr.sort.IntHashSet;
import net.sf.saxon.expr.sort.IntIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * This class implements the XML Schema fragment corresponding to the complexType element
 */
public class UserComplexType extends UserDefinedType implements ComplexType, UserSchemaComponent, SerializableSchemaComponent {

    /**
     * When true, compile and recompile print this type's properties and both the nondeterministic
     * and determinized automata to the configuration's standard error output.
     */
    private boolean debug = false;
    // The variety of the content of the type.
    private int variety;
    private boolean isAbstract = false;
    /**
     * Cached result of computeIsAllContent, refreshed during validate, elaborate and subsumes; it
     * reads false until one of those has run.
     */
    private boolean allContent = false;

    // The attributes declared locally within this type definition.
    private AttributeGroupDecl attributes = null;

    // The combined attributes, including the attributes
    // inherited from the base type.
    private AttributeGroupDecl extendedAttributes = null;

    // The contexts in which derivation of new types is blocked.
    private int block = 0;

    // The type reference for the simpleContent type, if there is one.
    private TypeReference simpleContentTypeRef = null;

    // The particle representing the content model excluding any base
    // type. It may be null.
    private Particle particle;

    // The particle representing the content model, including the content
    // model inherited from the base type when the method of
    // derivation is extension.
    private Particle extendedParticle = null;

    // flag that says whether it restricts the base type
    private boolean restricted = false;

    // The FSA defining the content model for this type. It is
    // constructed during the compile phase from the extended
    // particle.
    private FiniteStateMachine machine = new FiniteStateMachine(this, false);
    /**
     * Guards compile so the automaton is built only once. recompile and cancelValidation clear it,
     * and isValidRestriction compiles a base type on demand while the base's flag is still false.
     */
    private boolean compiled = false;

    /**
     * Created on the first addAssertion; null stands for no assertions and the accessors turn that
     * into an empty iterator or set. validate copies the base type's assertions in, so after
     * validation it also holds inherited ones.
     */
    private Set assertions; // Set<Assertion>

    /**
     * Open content wildcard. validateExtension may clear it for an empty extension when open
     * content does not apply to empty content, or fill it from the base type.
     */
    private Wildcard openContentWildcard;
    /**
     * 0 unset, 1 none, 2 interleave, 3 suffix, as mapped from the mode string by
     * setOpenContentWildcard; compile passes mode 2 to the machine as interleaved.
     */
    private int openContentMode = 0;
    /**
     * When false, an extension with no content of its own drops its open content wildcard, and a
     * restriction with an empty model is turned into empty content.
     */
    private boolean openContentAppliesToEmpty;

    /**
     * Child element fingerprint to type, built once by makeContextDeterminedTypeMapForElements;
     * entries from base types are put in first and overwritten by this type's entries for the same
     * name.
     */
    private IntHashMap<SchemaType> contextDeterminedTypesForElements;
    /**
     * Attribute fingerprint to simple type, built once by
     * makeContextDeterminedTypeMapForAttributes in the same base-first order as the element map.
     */
    private IntHashMap<SimpleType> contextDeterminedTypesForAttributes;

    /**
     * Starts at XSD 1.0 and is replaced by the compiler's language version in validate and
     * elaborate, so getLanguageVersion reports the default before either has run.
     */
    private int xsdVersion = Configuration.XSD10;

    /**
     * Create an anonymous user-defined complex type.
     */

    public UserComplexType(EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
        // Only the local group is created here. extendedAttributes stays null until
        // makeCombinedAttributeGroup or setEmptyCombinedAttributeGroup runs, and
        // getCombinedAttributeGroup throws before then.
        attributes = new AttributeGroupDecl(config);
        attributes.setLocator(locator);
    }

    /**
     * Return the variety of this complex type.
     * The following values are used:
     * <ul>
     * <li>0 Empty</li>
     * <li>1 Simple content</li>
     * <li>2 Element only</li>
     * <li>3  Mixed</li>
     * </ul>
     *
     * @return variety of complexType
     */

    public int getVariety() {
        return variety;
    }

    public void setSaxonDebug(boolean debug) {
        this.debug = debug;
    }

    public int getLanguageVersion() {
        return xsdVersion;
    }

    /**
     * compile marks states on this machine or compiles the particle into it, and then replaces the
     * field with the determinized result, so a machine set here is the starting point of the next
     * compilation.
     */
    public void setFiniteStateMachine(FiniteStateMachine machine) {
        this.machine = machine;
    }

    public void addAttributeUse(AttributeUse use) {
        attributes.addAttributeUse(use);
    }

    /**
     * Because makeCombinedAttributeGroup returns at once when extendedAttributes is non-null,
     * calling this first makes the combined group hold only what addNonInheritedAttributeUse and
     * setNonInheritedAnyAttribute add to it.
     */
    public void setEmptyCombinedAttributeGroup() {
        extendedAttributes = new AttributeGroupDecl(getConfiguration());
    }

    /**
     * Adds to both the local and the combined group, so extendedAttributes must already exist,
     * either through setEmptyCombinedAttributeGroup or makeCombinedAttributeGroup; otherwise the
     * second call fails with a NullPointerException.
     */
    public void addNonInheritedAttributeUse(AttributeUse use) {
        attributes.addAttributeUse(use);
        extendedAttributes.addAttributeUse(use);
    }

    /**
     * The reference is recorded on the local group only and is not added to extendedAttributes
     * directly.
     */
    public void addAttributeGroupReference(AttributeGroupReference attrGroupRef) {
        attributes.addAttributeGroupReference(attrGroupRef);
    }

    /**
     * Get the attribute group, being the attributes declared locally within this
     * type definition.
     *
     * @return the AttributeGroupDecl
     */

    public AttributeGroupDecl getAttributeGroup() {
        return attributes;
    }

    /**
     * Get the combined attribute group, including attributes from the base type
     *
     * @return the AttributeGroupDecl
     * @throws IllegalStateException if the combined attribute group has not been computed
     */

    public AttributeGroupDecl getCombinedAttributeGroup() {
        // Filled by makeCombinedAttributeGroup (called from validate, compile, isValidRestriction
        // and elaborate) or by setEmptyCombinedAttributeGroup.
        if (extendedAttributes == null) {
            throw new IllegalStateException("Extended attribute group has not been computed");
        }
        return extendedAttributes;
    }

    /**
     * Make the extendedAttributes field, which holds the
     * full set of attributes for this type, including those from the base type.
     * 
     * @param compiler used to validate the local attributes and report errors. If null,
     *                 the local attributes are not validated
     */

    private boolean makeCombinedAttributeGroup( SchemaCompiler compiler ) throws SchemaException {

        // Once built, the combined group is never rebuilt, even if local attributes are added
        // later; a call that fails leaves it null, so a later call tries again.
        if( extendedAttributes!=null ) {
            // then we have already been called and have nothing new to report
            return true;
        }

        // Derivation method 2 is extension: the combined set is the local attribute uses followed
        // by every use in the base type's combined group.
        if( getDerivationMethod() == 2 ) {

            if( compiler!=null ) {
                // Local attributes are checked only when a compiler is given; elaborate passes
                // null and skips this.
                boolean result = attributes.validate( compiler );
                if( !result ) {
                    return false;
                }
            }

            SchemaType base = getBaseType();
            // With no base type, the local group itself serves as the combined group, so both
            // fields then refer to the same object.
            if( base == null ) {
                extendedAttributes = attributes;
                return true;
            }

            // A simple base type contributes no attributes, so the local group is used as is.
            if( base.isSimpleType() ) {
                extendedAttributes = attributes;
            } else if( base instanceof UserComplexType ) {
                // The base's combined group is built first, recursively up the base chain, so the
                // getCombinedAttributeGroup call on it below does not throw.
                boolean result = ( (UserComplexType)base ).makeCombinedAttributeGroup( compiler );
                if( !result ) {
                    return false;
                }
                extendedAttributes = new AttributeGroupDecl( getConfiguration() );
                extendedAttributes.setLocator( this );

                // Local uses are added before the inherited ones.
                Iterator iter = getAttributeGroup().getAttributeUses();
                while( iter.hasNext() ) {
                    AttributeUse att = (AttributeUse)iter.next();
                    extendedAttributes.addAttributeUse( att );
                }

                AttributeGroupDecl baseAtts = ( (UserComplexType)base ).getCombinedAttributeGroup();
                iter = baseAtts.getAttributeUses();
                while( iter.hasNext() ) {
                    AttributeUse att = (AttributeUse)iter.next();
                    extendedAttributes.addAttributeUse( att );
                }

                // The combined wildcard of an extension is the union of the local and base
                // wildcards; if only one side has a wildcard, that one is used, and with neither
                // the result is null.
                AttributeWildcard baseWild = baseAtts.getAttributeWildcard( compiler );
                AttributeWildcard thisWild = attributes.getAttributeWildcard( compiler );

                if( baseWild != null ) {
                    if( thisWild != null ) {
                        // Form their union.
                        Wildcard union = Wildcard.makeUnion(
                                thisWild.getWildcard(),
                                baseWild.getWildcard(),
                                getNamePool() );
                        
                        // When the union cannot be expressed as a wildcard, the local wildcard is
                        // kept instead.
                        AttributeWildcard newawc = union.isInexpressible() ? 
                                thisWild : new AttributeWildcard(union);
                        extendedAttributes.setAnyAttribute( newawc );
                    } else {
                        extendedAttributes.setAnyAttribute( baseWild );
                    }
                } else {
                    // thisWild might also be null, but that doesn't matter
                    extendedAttributes.setAnyAttribute( thisWild );
                }
            } else {
                // Any other base, such as xs:anyType, contributes nothing, so the local group
                // doubles as the combined one.
                extendedAttributes = attributes;
            }
        } else {
            // Derivation method is restriction
            if( compiler!=null ) {
                boolean result = attributes.validate( compiler );
                if( !result ) {
                    return false;
                }
            }

            // Restriction path: the same local validation is done first, then the base's
            // non-prohibited uses are merged with the local uses by name.
            SchemaType base = getBaseType();

            if( base == null ) {
                extendedAttributes = attributes;
                return true;
            }

            // Start from the non-prohibited attributes of the base type, then
            // let the local attribute uses override or remove them by name.

            extendedAttributes = new AttributeGroupDecl( getConfiguration() );
            extendedAttributes.setLocator( this );
            // Keyed by attribute fingerprint, so a local use replaces the base use of the same
            // name and a prohibited local use removes it. Example: base has a and b, local has b
            // prohibited and c; the map ends with a and c.
            IntHashMap<AttributeUse> map = new IntHashMap<AttributeUse>(20);
            if( base instanceof UserComplexType ) {
                ( (UserComplexType)base ).makeCombinedAttributeGroup( compiler );
                AttributeGroupDecl baseAtts = ( (UserComplexType)base ).getCombinedAttributeGroup();
                Iterator iter = baseAtts.getAttributeUses();
                while( iter.hasNext() ) {
                    AttributeUse att = (AttributeUse)iter.next();
                    // Prohibited uses in the base's combined group are dropped before merging.
                    if( !att.isProhibited() ) {
                        map.put( att.getFingerprint(), att );
                    }
                }

                iter = getAttributeGroup().getAttributeUses();
                while( iter.hasNext() ) {
                    AttributeUse att = (AttributeUse)iter.next();
                    int key = att.getFingerprint();
                    AttributeUse old = map.get(key);
                    if( old!=null ) {
                        if( att.isProhibited() ) {
                            // delete the attribute from the set
                            map.remove(key);
                        } else {
                            map.put( key, att );
                        }
                    } else {
                        // A local use with no counterpart in the base is put in even when it is
                        // prohibited.
                        map.put( key, att );
                    }
                }

                // The result follows the map's iteration order, not declaration order.
                Iterator iter2 = map.valueIterator();
                while( iter2.hasNext() ) {
                    extendedAttributes.addAttributeUse( (AttributeUse)iter2.next() );
                }

                // The wildcard is taken from this type's own attribute group.
                AttributeWildcard wat = getAttributeGroup().getAttributeWildcard( compiler );
                // With no local wildcard the new combined group gets none, so a restriction
                // without its own attribute wildcard does not keep the base's.
                if( wat != null ) {
                    extendedAttributes.setAnyAttribute( wat );
                }

            } else {
                // A base that is not a user complex type (for example xs:anyType) leaves the local
                // group as the combined one.
                extendedAttributes = attributes;
            }

        }
        return true;
    }

    /**
     * Determine the contexts in which derivation from this type is blocked. See {@link #block}.
     *
     * @return the block property (bit set containing some combination of RESTRICTION, EXTENSION, LIST, etc.
     */

    public int getBlock() {
        return block;
    }

    /**
     * Get an indicator of whether the type is abstract.
     *
     * @return true if the type is abstract. This means that it cannot be assigned as the type of any instance.
     */

    public boolean isAbstract() {
        return isAbstract;
    }

    /**
     * Determine whether the type has complex content
     *
     * @return true if the type has complex content
     */

    public boolean isComplexContent() {
        // Every variety except 1 counts as complex content, including empty (0) and mixed (3).
        return variety != 1;
    }

    /**
     * Determine whether the type has simple content
     *
     * @return true if the type has simple content
     */

    public boolean isSimpleContent() {
        return variety == 1;
    }

    /**
     * Determine whether the type contains an XSD 1.1 "all content"
     *
     * @return true if the type specifies all content
     */

    public boolean isAllContent() {
        return allContent;
    }

    /**
     * Compute the answer to the question "Does this ComplexType contain an
     * all compositor", and record the result.
     */

    public boolean computeIsAllContent() throws SchemaException {

        if( isSimpleContent() ) {
            return false;
        }

        // When the local particle is a model group, containsAll(true) searches inside it for an
        // xs:all.
        if( particle instanceof ModelGroupParticle ) {
            ModelGroupParticle mgp = (ModelGroupParticle)particle;
            ModelGroup group = mgp.getGroup();
            if( group.containsAll( true ) ) {
                allContent = true;
                return true;
            }
        } else if( particle == null ) {
            // Check whether the base type contains an xs:all.
            if( getDerivationMethod() == 2 ) {
                if( getBaseType() instanceof ComplexType ) {
                    ComplexType bt = (ComplexType)getBaseType();
                    if( bt.isAllContent() ) {
                        allContent = true;
                        return true;
                    }
                }
            }
        }
        // Any other particle kind, such as a single element or a wildcard, gives false and resets
        // the cached flag.
        allContent = false;
        return false;
    }

    /**
     * Get the particle that wraps the xs:all compositor of this type.
     *
     * @return the ModelGroupParticle that wraps the xs:all, or null if there is none
     * @throws IllegalStateException if the xs:all cannot be located within a group that contains one
     */

    public ModelGroupParticle getAllCompositor() {
        // Works on extendedParticle, not the local particle, so it depends on makeExtendedParticle
        // or elaborate having run; an extension with no extended particle asks its base instead.
        if( extendedParticle instanceof ModelGroupParticle ) {
            ModelGroup group = ( (ModelGroupParticle)extendedParticle ).getGroup();
            if( group instanceof AllModelGroup ) {
                return (ModelGroupParticle)extendedParticle;
            } else if( group.containsAll( true ) ) {
                ModelGroupParticle gpref = (ModelGroupParticle)extendedParticle;
                // Descends by taking the first particle of each nested group until an xs:all group
                // is found. Only first children are followed, so an xs:all that is not reached
                // that way ends in one of the exceptions below.
                for( ;; ) {
                    Iterator iter = group.iterateParticles();
                    if( iter.hasNext() ) {
                        Particle part = (Particle)iter.next();
                        if( part instanceof ModelGroupParticle ) {
                            // Meeting the particle just descended from again means the group leads
                            // back to itself.
                            if( part == gpref ) {
                                throw new IllegalStateException( "Circular group" );
                            }
                            gpref = (ModelGroupParticle)part;
                            group = gpref.getGroup();
                            if( group instanceof AllModelGroup ) {
                                return gpref;
                            }
                        } else {
                            throw new IllegalStateException( "Failure finding xs:all model group" );
                        }
                    } else {
                        throw new IllegalStateException( "Empty group" );
                    }
                }
            } else {
                return null;
            }
        } else if( extendedParticle == null ) {
            // Get it from the base type.
            if( getDerivationMethod() == 2 ) {
                if( getBaseType() instanceof ComplexType ) {
                    ComplexType bt = (ComplexType)getBaseType();
                    if( bt.isAllContent() ) {
                        return ( (UserComplexType)bt ).getAllCompositor();
                    }
                }
            }
        }
        return null;
    }

    public void setSimpleContentTypeReference( TypeReference ref ) {
        simpleContentTypeRef = ref;
    }

    /**
     * Resolved lazily and cached. A simple-content type with no reference of its own takes the
     * base type reference when the base is simple, or the base's own simple-content reference when
     * the base is a user complex type, which in turn walks further up.
     */
    public TypeReference getSimpleContentTypeReference() {
        if( simpleContentTypeRef == null &&
                isSimpleContent() ) {
            // Get it from the base type.
            SchemaType base = getBaseType();
            // The base type must be non-null here; a type with complex content skips this block
            // and returns null if nothing was set.
            if( base.isSimpleType() ) {
                simpleContentTypeRef = getBaseTypeReference();
            } else if( base instanceof UserComplexType ) {
                simpleContentTypeRef = ( (UserComplexType)base ).getSimpleContentTypeReference();
            }
        }
        return simpleContentTypeRef;
    }

    /**
     * Unwraps a SimpleTypeDefinition target to its underlying simple type, and returns null when
     * no reference can be found, as for complex content.
     */
    public SimpleType getSimpleContentType() {
        TypeReference ref = getSimpleContentTypeReference();
        if( ref == null ) {
            return null;
        }

        SimpleType simpleContentType = (SimpleType)ref.getTarget();
        if( simpleContentType instanceof SimpleTypeDefinition ) {
            simpleContentType = ( (SimpleTypeDefinition)simpleContentType ).getSimpleType();
        }
        return simpleContentType;
    }

    /**
     * Determine whether this type is derived from its base type by restriction
     *
     * @return true if this type is derived by restriction
     */

    public boolean isRestricted() {
        return restricted;
    }

    /**
     * Determine whether this type has empty content
     *
     * @return true if the content of the type is empty
     */

    public boolean isEmptyContent() {
        return variety == 0;
    }

    /**
     * Determine whether this type has mixed content
     *
     * @return true if the content type is mixed
     */

    public boolean isMixedContent() {
        return variety == 3;
    }

    /**
     * Determine whether this type is a SimpleType. In this case it always returns false
     *
     * @return false, this is not a SimpleType
     */

    public boolean isSimpleType() {
        return false;
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isIdType() {
        // Relies on getSimpleContentType returning non-null whenever the content is simple.
        return isSimpleContent() && getSimpleContentType().isIdType();
    }

    public boolean isIdRefType() {
        return isSimpleContent() && getSimpleContentType().isIdRefType();
    }

    /**
     * Get the open content wildcard of this type, usually null.
    */
    public Wildcard getOpenContentWildcard() {
        return openContentWildcard;
    }
    
    /**
     * Get the open content mode: 1 for none, 2 for interleave, 3 for suffix,
     * or 0 if no mode has been set.
     */
    public int getOpenContentMode() {
        return openContentMode;
    }

    /**
     * Set the <code>abstract</code> property of the ComplexType
     *
     * @param isAbstract true if the type is declared to be abstract (cannot have direct elements as instances)
     */

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    /**
     * Set the <code>anyAttribute</code> property of the ComplexType
     *
     * @param wildcard description of the attributes permitted
     */

    public void setAnyAttribute(AttributeWildcard wildcard) {
        attributes.setAnyAttribute(wildcard);
    }

    public void setNonInheritedAnyAttribute(AttributeWildcard wildcard) {
        attributes.setAnyAttribute(wildcard);
        extendedAttributes.setAnyAttribute(wildcard);
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public void setVariety(int variety) {
        this.variety = variety;
    }

    public void setRestriction(boolean restricted) {
        this.restricted = restricted;
    }

    public void setParticle(Particle particle) throws SchemaException {
        this.particle = particle;
    }
    
    /**
     * "none" maps to 1, "interleave" to 2 and "suffix" to 3. Any other string, including null,
     * throws IllegalArgumentException after the wildcard has been stored but before the
     * appliesToEmpty flag is updated.
     */
    public void setOpenContentWildcard( Wildcard wildcard, String mode, boolean appliesToEmpty ) {
        openContentWildcard = wildcard;
        if( "interleave".equals(mode) ) {
            openContentMode = 2;
        } else if( "suffix".equals(mode) ) {
            openContentMode = 3;
        } else if( "none".equals(mode) ) {
            openContentMode = 1;
        } else {
            throw new IllegalArgumentException( "Invalid value of open content mode - " + mode );
        }
        openContentAppliesToEmpty = appliesToEmpty;
    }

    /**
     * Assertions go into a HashSet, so adding the same assertion object again, as validate does
     * when it re-copies the base's assertions, leaves a single entry.
     */
    public void addAssertion( Assertion assertion ) {
        if( assertions==null ) {
            assertions = new HashSet(4);
        }
        assertions.add( assertion );
    }
    
    public boolean hasAssertions() {
        return( assertions!=null && !assertions.isEmpty() );
    }
    
    /**
     * The iterator comes straight from the set, so calling addAssertion while iterating would
     * break the iteration.
     */
    public Iterator iterateAssertions() {
        if( assertions==null ) {
            return Collections.EMPTY_LIST.iterator();
        }
        return assertions.iterator();
    }

    /** 
     * Get the set of assertions defined on this type (including inherited ones);
     * an empty set if there are none.
     */

    public Set getAssertions() {
        // Returns the live set rather than a copy, or the shared immutable empty set when none
        // have been added.
        if( assertions==null ) {
            return Collections.EMPTY_SET;
        }
        return assertions;
    }

    /**
     * Walks depth-first up the base chain with references holding the types currently on the path;
     * meeting this type on the path reports a circular definition and throws. Each type pushes
     * itself before recursing and pops after, so a normal return leaves the stack as it was.
     */
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // Example: A extends B and B extends A. A is pushed, then B sees [A] without itself and
        // pushes B, then A sees itself in [A, B] and reports the cycle.
        for( int i = 0; i < references.size(); i++ ) {
            if( ( (SchemaType)references.get(i) ).isSameType(this) ) {
                compiler.error("The definition of the complex type " + getDescription() + " is circular", this);
                throw new SchemaException("Circular definition found");
            }
        }

        references.push(this);
        // The base reference is resolved here if possible; an unresolved base, or one that is not
        // a UserSchemaComponent, ends the walk without error.
        getBaseTypeReference().tryToResolve( compiler );
        if( getBaseTypeReference().isResolved() ) {
            SchemaType base = (SchemaType)getBaseTypeReference().getTarget();
            if( base instanceof UserSchemaComponent ) {
                ( (UserSchemaComponent)base ).lookForCycles(references, compiler);
            }
        }
        references.pop();
    }

    /**
     * Fix up the component: this phase includes resolving all references to other components.
     *
     * @param compiler the compiler being used
     * @return true if the fixup operation validated successfully
     * @throws SchemaException on errors in the schema including duplicate definitions
     *                         and schema cycles
     */
    
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Work is done only from status 0. Setting 2 (in progress) first means a reference cycle
        // that leads back here skips this block and falls through to the end instead of recursing
        // again.
        if( getFixupStatus() == 0 ) {
            setFixupStatus(2);

            if( attributes != null ) {
                // A failing attribute group marks fixup as failed (4), which validate later checks
                // before doing anything else.
                boolean ok = attributes.fixup(compiler);
                if( !ok ) {
                    setFixupStatus(4);
                    return false;
                }
            }
            if( simpleContentTypeRef != null ) {
                // validateReference returns null when the reference cannot be resolved; a resolved
                // user component is fixed up as well, and its failure fails this type.
                SchemaType type = (SchemaType)PreparedSchema.validateReference(simpleContentTypeRef, compiler);
                if( type == null ) {
                    setFixupStatus(4);
                    return false;
                } else if( type instanceof UserSchemaComponent ) {
                    boolean ok = ( (UserSchemaComponent)type ).fixup(compiler);
                    if( !ok ) {
                        setFixupStatus(4);
                        return false;
                    }
                }
            }
            // The base type is resolved and fixed up; here only an unresolved reference fails this
            // type.
            if( getBaseTypeReference() != null ) {
                SchemaType type = (SchemaType)PreparedSchema.validateReference(getBaseTypeReference(), compiler);
                if( type == null ) {
                    setFixupStatus(4);
                    return false;
                } else if( type instanceof UserSchemaComponent ) {
                    ( (UserSchemaComponent)type ).fixup(compiler);
                }
            }
            if( particle != null ) {
                particle.fixup(compiler);
            }

        }
        // Reached both after the work and when fixup had already started or finished, and marks
        // the component as fixed up (3).
        setFixupStatus(3);
        return true;
    }

    /**
     * This phase checks for the static correctness of the component. If the schema is especially
     * broken then SchemaExceptions may be thrown; in other cases the appropriate actions are generally
     * reported to the compiler, so that several errors may be detected and reported in a single compilation
     * pass.
     *
     * @param compiler the compiler being used
     * @return true if validation succeeded
     * @throws SchemaException on errors in the schema including duplicate definitions
     *                         and schema cycles
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        boolean result = true;

        // A failed fixup means references are broken, so validation fails at once without touching
        // the validation status.
        if( getFixupStatus() == 4 ) {
            return false;
        }

        // Status 2 means validation of this type is already in progress further up the call stack
        // through a cycle; returning true lets the outer call finish the work. Status 3 is already
        // valid and 4 already invalid.
        switch( getValidationStatus() ) {
            case 2:
                // we've reached a circularity
                return true;
            case 3:
                return true;
            case 4:
                return false; // we've already established that this type is broken; we don't need to know any more
            default:
        }

        // Marked in progress before any recursion into the particle, the base or the simple
        // content type.
        setValidationStatus(2);

        // The compiler's language version is recorded here and selects the XSD 1.0 or 1.1 rules in
        // validateExtension.
        xsdVersion = compiler.getLanguageVersion();

        if( particle != null ) {
            // A failing particle ends validation at once with status 4, before the base is looked
            // at.
            result &= particle.validate(compiler);
            if( !result ) {
                setValidationStatus(4);
                return false;
            }
        }

        if( getBaseTypeReference() != null ) {
            // Resolving the base reports to the compiler on failure; an unresolved base leaves
            // nothing to check derivation against.
            PreparedSchema.validateReference(getBaseTypeReference(), compiler);
            if( !getBaseTypeReference().isResolved() ) {
                // we couldn't resolve the base type reference, so give up
                setValidationStatus(4);
                return false;
            }
        }
        SchemaType base = getBaseType();
        // For a user complex base, the base chain is first checked for cycles (throwing
        // SchemaException on one), then the base is validated before this type, and its assertions
        // are copied in so this type's set includes inherited ones.
        if( base instanceof UserComplexType ) {
            lookForCycles(new Stack(), compiler);
            result &= ( (UserComplexType)base ).validate(compiler);

            // Assertions are inherited from the base type
            Iterator iter = ((UserComplexType)base).iterateAssertions();
            while( iter.hasNext() ) {
                Assertion a = (Assertion)iter.next();
                addAssertion( a );
            }
        }
        // Non-short-circuit &: simple content is checked only if earlier steps succeeded, and
        // validateSimpleContent may fill simpleContentTypeRef from the base.
        if( result & isSimpleContent() ) {
            result &= validateSimpleContent( compiler, base );
        }

        // Make the extendedAttributes member, and then validate the attributes.

        if( result ) {
            // The combined group is built only after the base has been validated, so the base's
            // combined group exists to copy from; it is then validated as a whole.
            result &= makeCombinedAttributeGroup( compiler );
        }
        if( result ) {
            result &= extendedAttributes.validate( compiler );
        }

        // The derivation checks run even when earlier steps failed, so their errors are reported
        // too. Each may change variety, particle or open content before compile, and
        // validateExtension may restart validation.
        if( getDerivationMethod() == 2 ) {
            result &= validateExtension( compiler, base );
        }

        if( getDerivationMethod() == 1 ) {
            result &= validateRestriction( compiler, base );
        }

        // Recomputed after the derivation checks, because they may have replaced the particle or
        // the variety.
        allContent = computeIsAllContent();
        if( result ) {
            // compile runs only for a valid type; it also builds the context-determined type maps.
            compile( compiler );
        }

        // Overwrites any status set inside the derivation checks with the final outcome.
        setValidationStatus( result ? 3 : 4 );
        return result;
    }

    private boolean validateSimpleContent( SchemaCompiler compiler, SchemaType base ) throws SchemaException {
        // With no simple content type given, it is taken from a simple base, or from a complex
        // base that itself has simple content; a base with complex content is an error.
        if( simpleContentTypeRef == null ) {
            if( base.isSimpleType() ) {
                simpleContentTypeRef = getBaseTypeReference();
            } else if( base.isComplexType() && ((ComplexType)base).isSimpleContent() ) {
                simpleContentTypeRef = ( (UserComplexType)base ).getSimpleContentTypeReference();
            } else {
                String err = "The complex type " + getDescription();
                err += " has simple content but its base type has complex content";
                compiler.error(err, this);
                setValidationStatus(4);
                return false;
            }
        }

        // Resolution failures are reported by validateReference; the cast requires the target to
        // be a simple type.
        SimpleType content = (SimpleType)PreparedSchema.validateReference(getSimpleContentTypeReference(), compiler);

        // ID and IDREF content only produces warnings; validation still succeeds.
        if( content.isIdType() ) {
            compiler.warning("A complex type with simple xs:ID content does not impose any uniqueness constraints", this);
        }
        if( content.isIdRefType() ) {
            compiler.warning("A complex type with simple xs:IDREF content does not impose any referential constraints", this);
        }

        // A SimpleTypeDefinition is looked up by fingerprint in the prepared schema. If the name
        // denotes a complex type that is an error; otherwise the reference is retargeted to the
        // underlying simple type so getSimpleContentType returns it directly.
        if( content instanceof SimpleTypeDefinition ) {
            int fp = ( (SimpleTypeDefinition)content ).getFingerprint();
            SchemaType type = (SchemaType)compiler.getPreparedSchema().getSchemaType( fp );
            if( type != null ) {
                if( !type.isSimpleType() ) {
                    String err = "The complex type " + getDescription();
                    err += " has simple content that references a complex type";
                    compiler.error(err, this);
                    setValidationStatus(4);
                    return false;
                } else if( type instanceof SimpleTypeDefinition ) {
                    type = ( (SimpleTypeDefinition)type ).getSimpleType();
                }
                ( (TypeReference)getSimpleContentTypeReference() ).setTarget(type);
            }

            // A user simple content type is validated as part of this type, and its result becomes
            // this method's result.
            if( getSimpleContentType() instanceof UserSimpleType ) {
                return ( (UserSimpleType)getSimpleContentType() ).validate(compiler);
            }
        }
        
        // Content types that are not SimpleTypeDefinitions, such as built-in types, need no
        // further checks here.
        return true;
    }

    /**
     * validateExtension performs validation for the case of derivation by extension
     * @param compiler the compiler being used
     * @param base the base type
     * @return true if the extension is valid
     * @throws SchemaException
     */
    private boolean validateExtension( SchemaCompiler compiler, SchemaType base ) throws SchemaException {
        
        EnterpriseConfiguration config = getConfiguration();
        // A base whose namespace the configuration has sealed can no longer be extended; the
        // namespace comes from the URI of the base type's name code.
        if( config.isSealedNamespace( config.getNamePool().getURI(base.getNameCode()) ) ) {
            String err = "It is not possible to extend type " + base.getDescription();
            err += " because that type has already been used for validating instance documents";
            err += " or for compiling queries or stylesheets";
            compiler.error(err, this);
            setValidationStatus(4);
            return false;
        }

        // The base's own final-style settings can forbid extension.
        if( !base.allowsDerivation(SchemaType.DERIVATION_EXTENSION) ) {
            String err = "The complex type " + getDescription();
            err += " is derived by extension, but the base type prohibits extension";
            compiler.error(err, this);
            setValidationStatus(4);
            return false;
        }
        // An element-only type adding no content of its own, over a base with empty content,
        // becomes empty: variety 0 and no particle. Example: an empty xs:sequence extending an
        // empty type gives an empty type.
        if( variety == 2 && isLocallyEmpty() && isEmptyContent(base) ) {
            variety = 0;
            particle = null;
        }
        // If the base is a simple type, then the type must have simple content.
        if( isComplexContent() && base.isSimpleType() ) {
            String err = "The type " + getDescription();
            err += " has complex content so it ";
            err += "cannot be based on the simple type " + base.getDescription();
            compiler.error(err, this);
            setValidationStatus(4);
            return false;
        }

        // XSD 1.0: an xs:all type can only extend an empty type, and a type built with xs:all can
        // only be extended by an empty extension.
        if( compiler.getLanguageVersion() == Configuration.XSD10 ) {
            // This is only applicable in XSD 1.0.
            if( isAllParticle(particle) && !isEmptyContent(base) ) {
                String err = "The type " + getDescription();
                err += " is defined with xs:all so (in XSD 1.0) it ";
                err += "cannot be derived by extension from a non-empty type";
                compiler.error(err, this);
                setValidationStatus(4);
                return false;
            }

            // A type defined with xs:all can only be extended by an empty extension.
            if( !isLocallyEmpty() ) {
                // Checked only when this type adds content of its own; an empty extension of an
                // xs:all type is allowed.
                if( base instanceof UserComplexType ) {
                    if( isAllParticle(((UserComplexType)base).particle) ) {
                        String err = "In XSD 1.0, a type cannot be derived by extension from a type defined using xs:all unless the extension is empty";
                        compiler.error(err, this);
                        setValidationStatus(4);
                        return false;
                    }
                }
            }
        } else {
            // XSD 1.1: an xs:all extension needs a base that is empty or itself uses xs:all; two
            // xs:all groups are merged and the merged group is validated here.
            if( isAllParticle(particle) &&
                     (base instanceof UserComplexType)) {
                if( isAllParticle(((UserComplexType)base).particle) ) {
                    // A mixed base type with an empty xs:all is treated as a sequence,
                    // so it cannot be extended with xs:all.
                    AllModelGroup amg = (AllModelGroup)((ModelGroupParticle)
                            ((UserComplexType)base).particle).getGroup();
                    // A mixed base whose xs:all has no particles after simplification is rejected,
                    // for the reason given in the message.
                    if( amg.getSimplifiedContentModel().isEmpty() &&
                            ((UserComplexType)base).isMixedContent()) {
                        String err = "The type " + getDescription();
                        err += " defined with xs:all cannot ";
                        err += "be derived by extension from a base type that is defined using xs:all with mixed ";
                        err += "content but no element content. This is because the base type ";
                        err += "is treated as if the compositor were xs:sequence rather than xs:all";
                        compiler.error(err, this);
                        setValidationStatus(4);
                        return false;
                    }

                    // makeExtendedParticle caches the merged xs:all, so compile later reuses the
                    // group validated here.
                    Particle p = makeExtendedParticle( compiler );
                    boolean b = p.validate( compiler );
                    if( !b ) {
                        setValidationStatus(4);
                        return false;
                    }
                } else if( !((UserComplexType)base).isEmptyContent() ) {
                    // Any non-empty base without xs:all cannot be extended by an xs:all type in
                    // XSD 1.1.
                    String err = "The type " + getDescription() + " is defined with xs:all so it ";
                    err += "cannot be derived by extension unless the base type is empty or is itself defined with xs:all";
                    compiler.error(err, this);
                    setValidationStatus(4);
                    return false;
                }
            }

            // It is not permissible for a type to be derived by
            // extension from a type which is defined with xs:all
            // unless the extension is empty or is itself defined with xs:all.
            if( !isLocallyEmpty() && !isAllParticle(particle) ) {
                if( base instanceof UserComplexType ) {
                    if( isAllParticle(((UserComplexType)base).particle) ) {
                        String err = "A type cannot be derived by extension from a type defined using xs:all unless the extension is empty or the extension is itself defined using xs:all";
                        compiler.error(err, this);
                        setValidationStatus(4);
                        return false;
                    }
                }
            }
        }

        // Complex content over a simple-content base: in XSD 1.0 an empty extension is switched to
        // simple content and validation restarts from status 0, repeating every check under the
        // new variety; otherwise it is an error.
        if( isComplexContent() && base instanceof UserComplexType && ((UserComplexType)base).isSimpleContent() ) {
            if( isLocallyEmpty() && compiler.getLanguageVersion() == Configuration.XSD10 ) {
                // Treat an empty extension of a simple-content type as simple content, and revalidate
                setVariety(1);
                // Resetting the status lets the recursive validate pass its guard; without it the
                // call would return the in-progress result at once.
                setValidationStatus( 0 );
                return validate( compiler );
            } else {
                String err = "The type " + getDescription();
                err += " has complex content so it ";
                err += "cannot be derived by extension from the complex type " + base.getDescription();
                err += " which has simple content";
                compiler.error(err, this);
                setValidationStatus(4);
                return false;
            }
        }
        // Simple content needs a simple base or a complex base with simple content; xs:anyType
        // gets its own message.
        if( isSimpleContent() && !base.isSimpleType() ) {
            if( base instanceof AnyType ) {
                String err = "The type " + getDescription();
                err += " has simple content so it ";
                err += "cannot be derived by extension from xs:anyType";
                compiler.error(err, this);
                setValidationStatus(4);
                return false;
            } else if( ! ((ComplexType)base).isSimpleContent() ) {
                String err = "The type " + getDescription();
                err += " has simple content so it ";
                err += "cannot be derived by extension from the type " + base.getDescription();
                err += " which has complex content";
                compiler.error(err, this);
                setValidationStatus(4);
                return false;
            }
        }
        if( base.isComplexType() ) {
            ComplexType cbase = (ComplexType)base;

            // A mixed extension needs a base that is mixed, empty or xs:anyType.
            if( isMixedContent() ) {
                if( !(base instanceof AnyType) &&
                        !cbase.isMixedContent() &&
                        !cbase.isEmptyContent() ) {
                    String err = "The type " + getDescription();
                    err += " has mixed content, ";
                    err += "so its base type must have mixed or empty content";
                    compiler.error( err, this );
                    setValidationStatus(4);
                    return false;
                }
            } else if( particle != null ) {
                // Element-only content with a particle of its own cannot extend a mixed base.
                if( base instanceof ComplexType && cbase.isMixedContent() ) {
                    String err = "The type " + getDescription();
                    err += " has element-only content, ";
                    err += "so it cannot be derived by extension from a type with mixed content";
                    compiler.error( err, this );
                    setValidationStatus(4);
                    return false;
                }
            } else if( isLocallyEmpty() ) {
                // An empty extension of a mixed base becomes mixed itself.
                if( base instanceof ComplexType && cbase.isMixedContent() ) {
                    setVariety( 3 );
                }
            }


            // Without appliesToEmpty, an empty extension loses its own open content wildcard, so
            // the step below can then inherit the base's.
            if( !openContentAppliesToEmpty ) {
                if( isLocallyEmpty() ) {
                    openContentWildcard = null;
                }
            }
            if( base instanceof UserComplexType ) {
                // With no wildcard of its own and a mode other than none (1), the base's open
                // content wildcard and mode are inherited together; otherwise the two are
                // compared.
                if( openContentWildcard == null && openContentMode!=1 ) {
                    // inherit the open content of the base type
                    openContentWildcard = ((UserComplexType)base).getOpenContentWildcard();
                    openContentMode = ((UserComplexType)base).getOpenContentMode();
                } else {
                    Wildcard baseOpenWildcard = ((UserComplexType)base).getOpenContentWildcard();
                    boolean baseOpenWildcardInterleaved = 
                            ((UserComplexType)base).getOpenContentMode()==2;
                    // When the base has open content, an own wildcard in a mode other than
                    // interleave is rejected if the base is interleaved, and having no own
                    // wildcard (mode none, or cleared above) is rejected outright.
                    if( baseOpenWildcard!=null ) {
                        if( openContentWildcard!=null && baseOpenWildcardInterleaved &&
                                openContentMode!=2 ) {
                            String err = "Invalid extension. The type ";
                            err += getDescription();
                            err += " has interleaved open content,";
                            err += " but its base type has suffix open content";
                            compiler.error(err, this);
                            setValidationStatus(4);
                            return false;
                        } else if( openContentWildcard==null ) {
                            String err = "Invalid extension. The base type of type ";
                            err += getDescription();
                            err += " allows open content, but this type does not";
                            compiler.error(err, this);
                            setValidationStatus(4);
                            return false;
                        }
                    }
                }
            }

            // Check the attributes for compatibility with those in the base type.
            // They must either be different names or have a type derived from the
            // attribute type in the ancestor type.

            for( Iterator ea = attributes.getAttributeUses(); ea.hasNext(); ) {
                AttributeUse au = (AttributeUse)ea.next();
                int fp = au.getFingerprint();

                if( base instanceof UserComplexType ) {
                    SchemaType b = base;
                    SchemaType g;
                    // Walks up the user complex ancestors. At each ancestor b derived by
                    // restriction (method 1) from g, an attribute with the same name in g's
                    // combined group must have a type from which the local attribute's type
                    // derives. Example: if g declares @x as xs:decimal, a local @x must have a
                    // type derived from xs:decimal.
                    for( ; b instanceof UserComplexType; b = g ) {
                        int derivation = b.getDerivationMethod();
                        g = b.getBaseType();
                        if( g!=null && g instanceof UserComplexType &&
                                (derivation ==1) ) {
                            AttributeUse baseAttributeUse = 
                                    ((UserComplexType)g)
                                        .getCombinedAttributeGroup()
                                            .getAttributeUse( fp );
                            if( baseAttributeUse!=null ) {
                                // An ancestor attribute without a type is not compared.
                                SchemaType original = baseAttributeUse.getAttributeDeclaration().getType();
                                if( original!=null ) {
                                    SchemaType derived = au.getAttributeDeclaration().getType();
                                    try {
                                        derived.checkTypeDerivationIsOK(original, 0);
                                    } catch( SchemaException se ) {
                                        String err = "The type " + getDescription();
                                        err += " is derived by extension, and reintroduces";
                                        err += " attribute " + compiler.getNamePool().getClarkName(fp);
                                        err += " which was defined in the content model of the ancestor type ";
                                        err += g.getDescription() + " with an incompatible type. ";
                                        err += se.getMessage();
                                        compiler.error(err, this);
                                        setValidationStatus(4);
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Check the elements in this content model for compatibility with those in the
            // ancestor types. They must either be different names or have a type derived from the
            // element type in the ancestor.
            if( particle != null ) {

                // All element names the local particle permits, ignoring wildcards; each is
                // compared with the ancestors in the same way as attributes, using
                // getElementParticleType without extensions.
                IntHashSet extensionElements = new IntHashSet(10);
                particle.gatherAllPermittedElements(extensionElements, true);
                for( IntIterator ei = extensionElements.iterator(); ei.hasNext(); ) {
                    int fp = ei.next();

                    if( base instanceof UserComplexType ) {
                        SchemaType b = base;
                        SchemaType g;
                        for( ; b instanceof UserComplexType; b = g ) {
                            int derivation = b.getDerivationMethod();
                            g = b.getBaseType();
                            if( g instanceof UserComplexType &&
                                    (derivation ==1) ) {
                                
                                SchemaType original = ((UserComplexType)g)
                                        .getElementParticleType( fp, false );
                                if( original!=null ) {
                                    SchemaType derived = particle.getElementParticleType( fp );
                                    try {
                                        derived.checkTypeDerivationIsOK(original, 0);
                                    } catch( SchemaException se ) {
                                        String err = "The type " + getDescription();
                                        err += " is derived by extension, and reintroduces";
                                        err += " element " + compiler.getNamePool().getClarkName(fp);
                                        err += " which was defined in the content model of the ancestor type ";
                                        err += g.getDescription() + " with an incompatible type. ";
                                        err += se.getMessage();
                                        compiler.error(err, this);
                                        setValidationStatus(4);
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }                    
            }
        }

        // Register this type as an extension of each of its ancestor types,
        // including built-in simple types
        SchemaType b = base;
        // Walks up from the base. Each user-defined ancestor records this type as an extension,
        // with a SimpleTypeDefinition unwrapped first; built-in simple ancestors are registered
        // with the prepared schema by fingerprint. The loop ends and returns true at the first
        // ancestor that is neither, such as a built-in complex type or null.
        while( true ) {
            if( b instanceof UserDefinedType ) {
                if( b instanceof SimpleTypeDefinition ) {
                    b = ( (SimpleTypeDefinition)b ).getSimpleType();
                }
                ( (UserDefinedType)b ).registerExtensionType(this);
                b = b.getBaseType();
                continue;
            }
            if( !(b instanceof SimpleType) || !((SimpleType)b).isBuiltInType() ) {
                return true;
            }
            compiler.getPreparedSchema().registerExtensionOfBuiltInType( b.getFingerprint(), this );
            b = b.getBaseType();
        }
    }

    /**
     * validateRestriction co-ordinates the validation for the case of derivation by restriction
     * @param compiler compiler to be used
     * @param base the base type referenced
     * @return true if the restriction is valid
     * @throws SchemaException
     */
    private boolean validateRestriction( SchemaCompiler compiler, SchemaType base ) throws SchemaException {

        // The base's settings can forbid restriction.
        if( !base.allowsDerivation(SchemaType.DERIVATION_RESTRICTION) ) {
            String err = "The complex type " + getDescription();
            err += " is derived by restriction, but the base type prohibits restriction";
            compiler.error(err, this);
            setValidationStatus(4);
            return false;
        }

        // An element-only type with no content of its own becomes empty content (variety 0, no
        // particle), unless open content applies to empty content.
        if( variety == 2 && isLocallyEmpty() ) {
            if( openContentWildcard==null ||
                    !openContentAppliesToEmpty ) {
                // replace the empty particle with a null.
                variety = 0;
                particle = null;
            }
        }

        // A complex type derived by restriction needs a complex base.
        if( base.isSimpleType() ) {
            String err = "The complex type " + getDescription();
            err += " is defined as a restriction of the simple type ";
            err += base.getDescription();
            compiler.error(err, this);
            setValidationStatus(4);
            return false;
        }

        if( base.isComplexType() ) {

            ComplexType cbase = (ComplexType)base;
            boolean OK = false;

            // With simple content over a simple-content base, the content type must derive validly
            // from the base's content type; otherwise the base must be mixed and emptiable, and
            // this type must name its own simple type.
            if( isSimpleContent() ) {
                if( cbase.isSimpleContent() ) {
                    SimpleType thisContent = getSimpleContentType();
                    SimpleType baseContent = cbase.getSimpleContentType();
                    String reason;
                    if( thisContent != null && baseContent != null ) {
                        // isTypeDerivationOK returns null when the derivation is valid and a
                        // reason string when it is not.
                        reason = UserSimpleType.isTypeDerivationOK( thisContent, baseContent, 0 );
                    } else {
                        reason = "Cannot establish the simple content type";
                    }

                    if( reason != null ) {
                        String err = "The complex type " + getDescription();
                        err += " has simple content of a type that is not validly derived from that ";
                        err += "of the base type. " + reason;
                        compiler.error(err, this);
                        setValidationStatus(4);
                        return false;
                    }

                    OK = true;
                }

                // Reached when the base does not have simple content.
                if( !OK ) {
                    if( !cbase.isMixedContent() ) {
                        String err = "The complex type " + getDescription();
                        err += " has simple content so its base type, if complex, must have mixed content";
                        compiler.error(err, this);
                        setValidationStatus(4);
                        return false;
                    }

                    if( !((ComplexType)base).isEmptiable() ) {
                        String err = "The complex type " + getDescription();
                        err += " has simple content so its base type, if complex, must allow empty content";
                        compiler.error(err, this);
                        setValidationStatus(4);
                        return false;
                    }

                    // A content type whose base is missing or is xs:anySimpleType is taken to mean
                    // that no simpleType was given.
                    SchemaType simpleContentBase = getSimpleContentType().getBaseType();
                    if( simpleContentBase == null ||
                            simpleContentBase instanceof AnySimpleType ) {
                        String err = "The complex type " + getDescription();
                        err += " has simple content and its base type is a mixed complex type,";
                        err += " so it must specify a simpleType";
                        compiler.error(err, this);
                        setValidationStatus(4);
                        return false;
                    }
                }
            } else if( cbase.isSimpleContent() ) {
                String err = "The complex type " + getDescription();
                err += " has complex content, but is derived by restriction from a base type that has simple content";
                compiler.error(err, this);
                setValidationStatus(4);
                return false;
            }

            // Mixed content is only allowed under a mixed base.
            if( isMixedContent() && !((ComplexType)base).isMixedContent() ) {
                String err = "The complex type " + getDescription();
                err += " has mixed content so its base type must also have mixed content";
                compiler.error(err, this);
                setValidationStatus(4);
                return false;
            }

            if( particle != null ) {
                // A pointless particle wrapping a model group is simplified: an empty element-only
                // group without open content that applies to empty content makes the type empty,
                // and a group other than xs:all with one particle is replaced by that particle.
                if( particle.isPointless(null) ) {
                    ModelGroup group = ((ModelGroupParticle)particle).getGroup();

                    List contentModel = group.getListOfParticles( true );
                    if( variety == 2 && contentModel.isEmpty() &&
                        (openContentWildcard==null ||
                        !openContentAppliesToEmpty) ) {
                        particle = null;
                        variety = 0;
                    } else if( contentModel.size() == 1 && !(group instanceof AllModelGroup) ) {
                        // Replace the group by its only particle
                        particle = (Particle)contentModel.get(0);
                    } 
                } else if( particle instanceof ModelGroupParticle &&
                        particle.getMinOccurs()==1 && particle.getMaxOccurs()==1 ) {
                    ((ModelGroupParticle)particle).getGroup().getSimplifiedContentModel();
                }
            }

            // The attribute subset check and the content-model subsumption check are done in
            // isValidRestriction.
            return isValidRestriction( base, compiler );
        }

        // Reached only for a base that is neither simple nor complex; no further checks apply.
        return true;
    }

    /**
     * True only for a model group particle whose group is xs:all; null gives false.
     */
    private static boolean isAllParticle(Particle particle) {
        return particle instanceof ModelGroupParticle &&
                    ((ModelGroupParticle)particle).getGroup() instanceof AllModelGroup;
    }

    /**
     * Decides whether this type adds no content of its own. Simple content is never locally empty.
     */
    private boolean isLocallyEmpty() {
        if( isSimpleContent() ) {
            return false;
        }
        // No particle, or one with maxOccurs 0, means no content.
        if( particle==null || particle.getMaxOccurs()==0 ) {
            return true;
        }
        if( particle instanceof ModelGroupParticle ) {
            ModelGroup group = ( (ModelGroupParticle)particle ).getGroup();
            // An empty group counts as no content when it is xs:all or xs:sequence, or an
            // xs:choice with minOccurs 0; an empty xs:choice with minOccurs 1 does not count.
            return group.isEmpty() && (
                    group instanceof AllModelGroup ||
                    group instanceof SequenceModelGroup ||
                    group instanceof ChoiceModelGroup && particle.getMinOccurs()==0);
        }

        return false;
    }

    /**
     * Any non-complex type, including null, gives false.
     */
    private boolean isEmptyContent(SchemaType type) {
        return  (type instanceof ComplexType) &&
                ((ComplexType)type).isEmptyContent();
    }


    public boolean isValidRestriction(SchemaType base, SchemaCompiler compiler) throws SchemaException {
        // Every content model is a valid restriction of xs:anyType.
        if( base instanceof AnyType ) {
            return true;
        }

        if( this == base ) {
            return true;
        } else if( getValidationStatus() == 4 || base.getValidationStatus() == 4 ) {
            return false;
        }

        ComplexType cbase = (ComplexType)base;

        // Both combined attribute groups must exist before they can be compared, and the base is
        // compiled so its automaton is ready for the content-model comparison in isSubsumedBy.
        makeCombinedAttributeGroup(compiler);
        if( cbase instanceof UserComplexType ) {
            UserComplexType ucbase = (UserComplexType)cbase; 
            ucbase.makeCombinedAttributeGroup(compiler);
            if( !ucbase.compiled ) {
                ucbase.compile( compiler );
            }
        }

        // The error is reported to the compiler here, and the method returns false without
        // changing the validation status.
        if( ( cbase instanceof UserComplexType) &&
                !getCombinedAttributeGroup().isValidRestriction(
                            ((UserComplexType)cbase).getCombinedAttributeGroup(), compiler ) ) {
                String err = "The attributes of complex type " + getDescription() + 
                        " are not a restricted subset of the attributes of the type " + 
                        base.getDescription();
        		compiler.error(err, this);
        		return false;
        }

        if( !compiled ) {
            compile( compiler );
        }

        // isSubsumedBy returns null on success; a message starting with "?" means the check could
        // not decide, and it is reported with that mark removed.
        String subsumeError = isSubsumedBy(cbase, compiler);
        if (subsumeError != null) {
            if (subsumeError.startsWith("?")) {
                compiler.error("Saxon is unable to determine whether or not the " +
                        "content model of the complex type " + getDescription() +
                        " is a valid restriction of the content model of the type " + base.getDescription() +
                        ". " + subsumeError.substring(1), this);
            } else {
                compiler.error("The content model of the complex type " + getDescription() +
                        " is not a valid restriction of the content model of the type " + base.getDescription() +
                        ". " + subsumeError, this);
            }
            return false;
        }

        return true;
    }

    public void compile( SchemaCompiler compiler ) throws SchemaException {
        if( compiled ) {
            return;
        }

        if( debug ) {
            final PrintStream err = compiler.getConfiguration().getStandardErrorOutput();
            err.println("==== Compiling complex type " + getDescription());
            err.println("  simple content: " + isSimpleContent());
            err.println("  complex content: " + isComplexContent());
            err.println("  all content: " + isAllContent());
            err.println("  empty content: " + isEmptyContent());
            err.println("  emptiable: " + isEmptiable());
            err.println("  mixed content: " + isMixedContent());
            err.println("  base type: " + getBaseType().getDescription());
        }
        
        // Set before building, so a recursive compile reached through the base or particles
        // returns at once instead of looping; it stays set even if compilation throws.
        compiled = true;

        // Simple and empty content accept no child elements, so the initial state is simply made
        // final.
        if( isSimpleContent() || isEmptyContent() ) {
            // Make an empty FSA
            machine.getInitialState().setFinalState(true);
        } else if( isAllContent() ) {
            // All-content gets no automaton: only the extended particle is built, and
            // analyzeContentExpression skips the automaton checks for such types.
            makeExtendedParticle( compiler );
        } else {

            Particle extended = makeExtendedParticle(compiler);
            // A null extended particle (for example base and local content both empty) also gives
            // a single final state. This path returns early, so the attribute group and type maps
            // at the end of the method are not built here.
            if( extended == null ) {
                machine.getInitialState().setFinalState(true);
                machine.setOpenContentWildcard( openContentWildcard, openContentMode==2 );
                return;
            }
            // compileParticle takes the state reached after the particle, here the single final
            // state, and returns the state it starts from, which becomes the initial state.
            NonDeterminizedState finalState = new NonDeterminizedState(machine);
            finalState.setFinalState(true);

                try {
                    AutomatonState state = FiniteStateMachine.compileParticle(compiler, extended, finalState, this, machine);
                    machine.setInitialState(state);
                    if( debug ) {
                        final PrintStream err = compiler.getConfiguration().getStandardErrorOutput();
                        err.println("==== NFSA for complex type " + getDescription());
                        machine.display(err);
                    }
                    // The nondeterministic machine is replaced by its determinized equivalent, and
                    // the open content wildcard is attached to the result, interleaved when mode
                    // is 2.
                    machine = FiniteStateMachine.determinize(compiler, machine);
                    if( debug ) {
                        final PrintStream err = compiler.getConfiguration().getStandardErrorOutput();
                        err.println("==== DFSA for complex type " + getDescription());
                        machine.display(err);
                    }
                    
                    machine.setOpenContentWildcard( openContentWildcard, 
                            openContentMode==2 );
                } catch( SchemaException err ) {
                    // The error is reported with this type's description and rethrown; compiled
                    // stays true.
                    compiler.error("Error in complex type " + getDescription() + ": " + err.getMessage(), this);
                    throw err;
                }

                // The local particle is compiled as well, after the automaton for the extended
                // particle.
                if( particle != null ) {
                    particle.compile( compiler );
                }
        }

        // Built last, after the content model, so that attribute and child-element typing is
        // available once compilation finishes.
        makeCombinedAttributeGroup( compiler );
        makeContextDeterminedTypeMapForAttributes();
        makeContextDeterminedTypeMapForElements();
    }

    /**
     * Recompile this type, discarding the result of any previous compilation.
     * 
     * @param compiler the context for compilation
     * @throws SchemaException if anything goes wrong
     */

    public void recompile(SchemaCompiler compiler) throws SchemaException {
        if( debug ) {
            getConfiguration().getStandardErrorOutput().println(
                    "Recompiling type " + getDescription());
        }
        // Clearing the flag forces a rebuild of the automaton, but extendedParticle,
        // extendedAttributes and the type maps are cached and kept, and compile starts from the
        // machine as it currently is.
        compiled = false;
        compile(compiler);
    }

    /**
     * Cancel the validation, so that the schema component can be revalidated (if possible).
     */

    public void cancelValidation() {
        // Back to status 0 so validate runs again in full, and compiled is cleared so the next
        // validate recompiles.
        setValidationStatus(0);
        compiled = false;
    }

    public FiniteStateMachine getFiniteStateMachine() {
        return machine;
    }

    public com.welromex.schema.fsa.State getInitialState() {
        AutomatonState as = machine.getInitialState();
        // An initial state that needs occurrence counting is wrapped in a new CountingState
        // starting at 0, so each caller gets its own counter; other states are returned as they
        // are.
        if( as.requiresCounter() ) {
            return new CountingState( as, 0 );
        } else {
            return as;
        }
    }

    public Particle makeExtendedParticle( SchemaCompiler compiler ) throws SchemaException {
        // Cached: once built, the extended particle is reused by compile, getParticle and the
        // xs:all checks.
        if( extendedParticle != null ) {
            return extendedParticle;
        }

        // The base chain is checked for cycles only when there is a compiler to report to.
        if( compiler != null ) {
            lookForCycles(new Stack(), compiler);
        }

        // Extension: the content model is the base's extended particle combined with the local
        // particle.
        if( getDerivationMethod() == 2 ) {
            ComplexType cbase = (ComplexType)getBaseType();
            
            
            // If either side uses xs:all, the two cannot form a sequence: an empty base gives the
            // local particle, an empty local part gives the base's extended particle, and
            // otherwise the particles of both xs:all groups are merged into one new xs:all.
            if( isAllContent() ||
                    cbase.isAllContent() ) {
                if( cbase.isEmptyContent() ) {
                    extendedParticle = particle;
                } else if( isLocallyEmpty() ) {
                    // getParticle returns the base's extendedParticle, which is null unless the
                    // base has already built it.
                    extendedParticle = ((UserComplexType)cbase).getParticle();
                } else {
                    // Combine the particles of the base xs:all and this xs:all into one xs:all
                    ModelGroup all = new AllModelGroup();

                    all.setLocator( this );
                    ModelGroupParticle base =
                            (ModelGroupParticle)((UserComplexType)cbase).makeExtendedParticle( compiler );

                    // Base particles are added first, then local ones; the new group is elaborated
                    // before it is wrapped in a particle.
                    for( Iterator i1 = base.getGroup().iterateParticles(); i1.hasNext(); ) {
                        all.addParticle( (Particle)i1.next() );
                    }
                    for( Iterator i2 = ( (ModelGroupParticle)particle ).getGroup().iterateParticles(); i2.hasNext(); ) {
                        all.addParticle( (Particle)i2.next() );
                    }

                    all.elaborate( compiler );
                    ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                    mgp.setTarget(all);
                    mgp.setLocator(this);

                    extendedParticle = mgp;

                    // The merged xs:all makes the type element-only unless it was mixed.
                    variety = variety == 3 ? 3 : 2;
                }
                return extendedParticle;
            } else if(cbase instanceof UserComplexType ) {
                // The extended content model is a sequence of the base content model and this one

                ModelGroup seq = new SequenceModelGroup();
                // A sequence of the base's extended particle and then the local particle, leaving
                // out either one when null. Example: base content (a,b) and local content (c) give
                // sequence((a,b),(c)).
                Particle base = ((UserComplexType)cbase).makeExtendedParticle( compiler );

                if( base != null ) {
                    seq.addParticle( base );
                }
                if( particle != null ) {
                    seq.addParticle( particle );
                }

                // A pointless sequence is flattened: no content gives a null particle
                // (element-only variety then becomes empty), one particle is used directly, and
                // otherwise the sequence is kept.
                if( seq.isPointless(null) ) {
                    List contentModel = seq.getSimplifiedContentModel();
                    if( contentModel.isEmpty() ) {
                        extendedParticle = null;
                        if( variety==2 ) {
                            variety = 0;
                        }
                    } else if( contentModel.size()==1 ) {
                        extendedParticle = (Particle)contentModel.get(0);
                    } else {
                        ModelGroupParticle mgp =
                            new ModelGroupParticle(getConfiguration(), this);
                        mgp.setTarget(seq);
                        extendedParticle = mgp;
                    }
                } else {
                    ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                    mgp.setTarget(seq);

                    extendedParticle = mgp;
                }
            } else if( cbase instanceof AnyType ) {
                if( isLocallyEmpty() ) {
                    // An empty extension of xs:anyType allows any elements, processed laxly
                    ElementWildcard any = new ElementWildcard( getConfiguration() );
                    // maxOccurs -1 stands for unbounded, matching the test in subsumesAll, so the
                    // wildcard allows any number of elements.
                    any.setMinOccurs(0);
                    any.setMaxOccurs(-1);
                    any.getWildcard().setProcessContents( "lax" );
                    extendedParticle = any;
                    return extendedParticle;
                } else {
                    // The status is marked failed first. Without a compiler the error is thrown;
                    // with one, the local particle becomes the extended particle so compilation
                    // can go on.
                    setValidationStatus(4);        
                    String err = "xs:anyType cannot be extended, "+
                            "because any non-empty extension creates an ambiguity";
                    if( compiler==null ) {
                        throw new java.lang.IllegalStateException( err );
                    } else {
                        compiler.error(err, this);
                        extendedParticle = particle;
                        return particle;
                    }
                }
            } else {
                throw new java.lang.IllegalStateException("Unknown implementation of ComplexType: " + cbase.getClass());
            }
        } else { // derivation is restriction
            // Restriction: the local particle is the whole content model, after simplification.
            if( particle==null ) {
                extendedParticle = null;
                return extendedParticle;
            }
            Particle p = particle;

            // Unwrap a group that occurs exactly once and contains a single particle
            if( p instanceof ModelGroupParticle &&
                    p.getMinOccurs()==1 && p.getMaxOccurs()==1 ) {
                ModelGroup group = ((ModelGroupParticle)p).getGroup();
                // Example: a particle exactly once wrapping an xs:sequence that holds only element
                // e is replaced by e; an xs:all group is kept even with one member.
                if( group.getSimplifiedContentModel().size()==1 && !(group instanceof AllModelGroup) ) {
                    p = (Particle)group.getSimplifiedContentModel().get(0);

                }
            }
                
            // A pointless group is reduced as in validateRestriction: empty element-only content
            // without open content that applies to empty content becomes no particle, and a single
            // member replaces the group.
            if( p.isPointless(null) &&
                     p instanceof ModelGroupParticle ) {
                ModelGroup group = ((ModelGroupParticle)p).getGroup();
                List contentModel = group.getSimplifiedContentModel();
                if( variety==2 && contentModel.isEmpty() &&
                     (openContentWildcard==null ||
                      !openContentAppliesToEmpty) ) {
                    extendedParticle = null;
                    variety = 0;
                } else if( contentModel.size()==1 ) {
                    extendedParticle = (Particle)contentModel.get(0);
                } else {
                    extendedParticle = p;
                }
            } else {
                extendedParticle = p;
            }
        }
        // Only reached by the sequence and restriction branches; the xs:all and xs:anyType
        // branches return earlier.
        if( extendedParticle != null ) {
            extendedParticle.markVulnerableSubParticles();
        }
        return extendedParticle;
    }

    /**
     * Returns the extended particle (base plus local content), not the local one, and is null
     * until makeExtendedParticle or elaborate sets it.
     */
    public Particle getParticle() {
        return extendedParticle;
    }

    public boolean isEmptiable() {
        Particle p = getParticle();
        // No content model means empty content is allowed.
        return p == null || p.isEmptiable();
    }

    public SchemaType getElementParticleType( int fingerprint, boolean considerExtensions ) {
        Particle p = getParticle();
        // This type's own content model is consulted first, and a match there is returned
        // regardless of extensions.
        SchemaType child = p==null ? null : p.getElementParticleType(fingerprint);
        if( child != null ) {
            return child;
        }
        if( considerExtensions ) {

            // With considerExtensions, a name matching the open content wildcard gives xs:anyType,
            // as any content could appear there.
            if( openContentWildcard != null &&
      			      openContentWildcard.matches(fingerprint, 
                            true, getConfiguration(), this) ) {
                return AnyType.getInstance();                	
            }

            // Each registered extension is then asked without going further into its own
            // extensions. Different answers give xs:anyType. Example: extensions declaring child x
            // with types T and U give xs:anyType; both with T give T.
            for( Iterator iter = iterateExtensionTypes(); iter.hasNext(); ) {
                UserComplexType ext = (UserComplexType)iter.next();
                SchemaType st = ext.getElementParticleType( fingerprint, false );
                if( st != null ) {
                    if( child == null ) {
                        child = st;
                    } else if( child == st ) {
                        // They're the same anyway
                    } else {
                        // Otherwise just give up
                        return AnyType.getInstance();
                    }
                }
            }
        }
        return child;
    }
    
    /**
     * Get the cardinality of a child element within this content model
     * @param fingerprint the name of the child element
     * @param considerExtensions true if types derived by extension are to be taken into account
     * @return the cardinality
     */
    public int getElementParticleCardinality(
            int fingerprint, boolean considerExtensions) {
        Particle p = getParticle();
        int baseCardinality;
        // No content model: the element cannot occur at all.
        if( p==null ) {
            // The element cannot occur.
            baseCardinality = StaticProperty.EMPTY;
        } else {
            baseCardinality = p.getElementParticleCardinality(fingerprint);
        }
        // Open content is checked regardless of considerExtensions, and a match overrides the
        // particle's cardinality.
        if( openContentWildcard != null &&
   			      openContentWildcard.matches(fingerprint, 
                         true, getConfiguration(), this) ) {
            // Open content can supply any number of matching elements.
            return StaticProperty.ALLOWS_ZERO_OR_MORE;                	
        }
        if( considerExtensions ) {
	
	        // The cardinality is widened by union across extension types, stopping as soon as
	        // zero-or-more is reached, since nothing can widen it further.
	        for( Iterator iter = iterateExtensionTypes(); iter.hasNext();) {
	            if( baseCardinality == StaticProperty.ALLOWS_ZERO_OR_MORE ) {
	                return  baseCardinality;
	            }
	            UserComplexType ext = (UserComplexType)iter.next();
	            int extCardinality = ext.getElementParticleCardinality( fingerprint, false );
	            baseCardinality = Cardinality.union(baseCardinality, extCardinality);
			}
        }
		return baseCardinality;
    }

    public SimpleType getAttributeUseType(int fingerprint) throws SchemaException {
        AttributeGroupDecl ag = getCombinedAttributeGroup();
        AttributeUse use = ag.getAttributeUse(fingerprint);
        // A declared, non-prohibited use wins. A prohibited use falls through to the extension and
        // wildcard lookups.
        if( use != null && !use.isProhibited()) {
            return ( (AttributeDecl)use.getTarget() ).getType();
        }

        SimpleType attType = null;
            // Extension types are asked in turn; agreement keeps their type, and any disagreement
            // gives xs:anySimpleType at once.
            for( Iterator iter = iterateExtensionTypes(); iter.hasNext(); ) {
                UserComplexType ext = (UserComplexType)iter.next();
            SimpleType st = ext.getAttributeUseType( fingerprint );
                if( st != null ) {
                    if( attType == null ) {
                        attType = st;
                    } else if( attType == st ) {
                        // They're the same anyway
                    } else {
                        // Otherwise just give up
                        return AnySimpleType.getInstance();
                    }
                }
            }
        if( attType != null ) {
            return attType;
        }

        // The attribute wildcard decides by processContents: skip gives xs:anySimpleType, strict
        // needs a global declaration in the configuration's super schema (otherwise null), and lax
        // uses that declaration if present and xs:anySimpleType otherwise.
        AttributeWildcard awild = ag.getAttributeWildcard(null);
        if( awild == null ) {
            return null;
        }
        Wildcard wild = awild.getWildcard();
        if( wild.matches(fingerprint, false, getConfiguration(), null) ) {
            if( wild.getProcessContents().equals("skip") ) {
                return AnySimpleType.getInstance();
            } else if( wild.getProcessContents().equals("strict") ) {
                AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(fingerprint);
                if( decl != null ) {
                    return decl.getType();
                }
                return null;
            } else {
                // lax: use the global declaration if there is one
                AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(fingerprint);
                if( decl != null ) {
                    return decl.getType();
                }
                return AnySimpleType.getInstance();
            }
        }
        return null;
    }

    /**
     * Get the cardinality of an attribute on elements of this type, taking into
     * account types derived by extension and attribute wildcards.
     */
    public int getAttributeUseCardinality(int fingerprint) throws SchemaException {
        AttributeGroupDecl ag = getCombinedAttributeGroup();
        AttributeUse use = ag.getAttributeUse(fingerprint);
        // Unlike getAttributeUseType, this returns the cardinality of a use whether or not it is
        // prohibited.
        if( use != null ) {
            return use.getCardinality();
        }
        SimpleType attType = null;
            // The first extension reporting a cardinality other than EMPTY decides the result;
            // later extensions are not consulted.
            for( Iterator iter = iterateExtensionTypes(); iter.hasNext();) {
                UserComplexType ext = (UserComplexType)iter.next();

                int c = ext.getAttributeUseCardinality( fingerprint );
                if( c != StaticProperty.EMPTY ) {
                    return c;
                }
            }

        AttributeWildcard awild = ag.getAttributeWildcard(null);
        if( awild == null ) {
            return StaticProperty.EMPTY;
        }
        Wildcard wild = awild.getWildcard();
        // A wildcard allows the attribute at most once.
        if( wild.matches(fingerprint, false, getConfiguration(), null) ) {
            return StaticProperty.ALLOWS_ZERO_OR_ONE;
        }
        return StaticProperty.EMPTY;
    }

    public boolean allowsAttributes() {

        // True when the combined group has any attribute use or a wildcard, or when any registered
        // extension type allows attributes; the combined group must already exist.
        AttributeGroupDecl ag = getCombinedAttributeGroup();

        if( ag.getAttributeUses().hasNext() ) {
            return true;
        }

        if( ag.getAttributeWildcard(null) != null ) {
            return true;
        }

        for( Iterator iter = iterateExtensionTypes(); iter.hasNext(); ) {
            UserComplexType ext = (UserComplexType) iter.next();
            if( ext.allowsAttributes() ) {
                return true;
            }
        }
        return false;
    }

    public boolean containsElementWildcard() {
        // Looks at the extended particle only, so it is false before that has been built;
        // extension types are searched recursively.
        if( extendedParticle != null && extendedParticle.containsElementWildcard() ) {
            return true;
        }    
        for( Iterator iter = iterateExtensionTypes(); iter.hasNext(); ) {
            UserComplexType ext = (UserComplexType) iter.next();
            if( ext.containsElementWildcard() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Make the map that is used for typing the children of the element during
     * validation.
     * @throws SchemaException 
     */
    
    public void makeContextDeterminedTypeMapForElements() throws SchemaException {
        // Built once; later calls keep the existing map even if the content model changes.
        if( contextDeterminedTypesForElements != null ) {
            return;
        }
        contextDeterminedTypesForElements = new IntHashMap<SchemaType>();

        gatherContextDeterminedTypesForElements(contextDeterminedTypesForElements);
    }

    private void gatherContextDeterminedTypesForElements(IntHashMap<SchemaType> map) throws SchemaException {

        // The base's entries are gathered first, so this type's entries overwrite them for the
        // same name.
        SchemaType base = getBaseType();
        if( base instanceof UserComplexType ) {
            ((UserComplexType)base).gatherContextDeterminedTypesForElements(map);
        }

        // Each name the extended particle permits, ignoring wildcards, is mapped to its type from
        // getElementParticleType without extensions.
        Particle p = getParticle();
        if( p != null ) {
            IntHashSet children = new IntHashSet();
            p.gatherAllPermittedElements(children, true);
            for( IntIterator it = children.iterator(); it.hasNext(); ) {
                int fp = it.next();
                SchemaType type = getElementParticleType(fp, false);
                map.put(fp, type);
            }
        }
    }

    /**
     * Get the schema type associated with an element child of this type
     * according to the context-determined type map.
     * @param fp the fingerprint of the child element
     * @return the type, or null if not known
     */

    public SchemaType getContextDeterminedTypeForElement(int fp) {
        // Null both before the map is built and for names not in it.
        if( contextDeterminedTypesForElements == null ) {
            return null;
        }
        return contextDeterminedTypesForElements.get(fp);
    }

    /**
     * Make the map that is used for typing the attributes of the element during
     * validation
     * @throws SchemaException
     */
    public void makeContextDeterminedTypeMapForAttributes() throws SchemaException {
        // Built once, like the element map; it needs the combined attribute group, since
        // getAttributeUseType reads it.
        if( contextDeterminedTypesForAttributes != null ) {
            return;
        }
        contextDeterminedTypesForAttributes = new IntHashMap<SimpleType>();

        gatherContextDeterminedTypesForAttributes(contextDeterminedTypesForAttributes);
    }

    private void gatherContextDeterminedTypesForAttributes(IntHashMap<SimpleType> map) throws SchemaException {

        SchemaType base = getBaseType();
        if( base instanceof UserComplexType ) {
            ((UserComplexType)base).gatherContextDeterminedTypesForAttributes(map);
        }

        // Only local non-prohibited uses are added at this level; inherited ones come from the
        // base's recursive call, and the local ones overwrite them.
        Iterator<AttributeUse> it = getAttributeGroup().getAttributeUses();
        while( it.hasNext() ) {
            AttributeUse use = it.next();
            if( !use.isProhibited() ) {
                int fp = use.getFingerprint();
                // getAttributeUseType can return null (for example when a strict wildcard has no
                // global declaration), and that null is stored as is.
                SimpleType type = getAttributeUseType(fp);
                map.put(fp, type);
            }
        }
    }

    /**
     * Get the schema type associated with an attribute of this type
     * according to the context-determined type map.
     * @param fp the fingerprint of the attribute
     * @return the type, or null if not known
     */

    public SimpleType getContextDeterminedTypeForAttribute(int fp) {
        if( contextDeterminedTypesForAttributes == null ) {
            return null;
        }
        return contextDeterminedTypesForAttributes.get(fp);
    }
    
    public void gatherAllPermittedChildren( IntHashSet children,
                                   boolean ignoreWildcards )
            throws SchemaException {
        // A type with no content model returns at once, so the extension types of such a type are
        // not visited.
        Particle p = getParticle();
        if( p == null ) {
            return;
        }
        // Collects from the extended particle and then recursively from each type in
        // extendedTypes; with ignoreWildcards false, a wildcard is recorded as -1.
        p.gatherAllPermittedElements(children, ignoreWildcards);
        if( extendedTypes != null ) {
            for( Iterator ext=extendedTypes.iterator(); ext.hasNext(); ) {
                UserComplexType uct = (UserComplexType)ext.next();
                uct.gatherAllPermittedChildren( children, ignoreWildcards );
            }
        }
    }
    
    /**
     * Gather the names of all elements that might appear
     * as descendants of an element of this type.
     * If any descendant could match an element wildcard,
     * -1 is added to the set.
     * @param descendants the set to which the fingerprints are added
     * @throws SchemaException 
     */
    
    public void gatherAllPermittedDescendants( IntHashSet descendants ) throws SchemaException {
        Particle p = getParticle();
        if( p == null ) {
            return;
        }

        IntHashSet permittedChildren = new IntHashSet(16);
        gatherAllPermittedChildren( permittedChildren, false );
        
        // -1 stands for a wildcard child, which means any descendant is possible, so only -1 is
        // added and the search stops.
        if( permittedChildren.contains(-1) ) {
            descendants.add(-1);
            return;
        }
        
        for( IntIterator child = permittedChildren.iterator();  child.hasNext();  ) {
            int c = child.next();
            // add returns false for a name already present, so each name is expanded once; this
            // also stops the recursion for self-nesting content models.
            if( descendants.add(c) ) { // so that we don't do all this more than once
                SchemaType childType = getElementParticleType(c, true);
                if( childType == null ) {
                    throw new AssertionError("Child particle " + c + " not found");
                }
                // Only complex child types have descendants; a built-in complex type allows any
                // descendant, so -1 is added and the search stops.
                if( childType instanceof ComplexType ) {
                    if( childType instanceof UserComplexType ) {
                        ((UserComplexType)childType).gatherAllPermittedDescendants(descendants);
                    } else {
                        // A built-in complex type: any descendant is possible
                        descendants.add(-1);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Find the schema type to which all descendant elements having
     * a given name must conform. The result will be null if the name
     * is not permitted as a descendant. Otherwise it will be either
     * the unique type found, or xs:anyType if several types are possible.
     * @param fingerprint the name of the descendant element
     * @return the type, or null
     * @throws SchemaException 
     */
    public SchemaType getDescendantElementType( int fingerprint ) throws SchemaException {
        Set<SchemaType> parentsConsidered = new HashSet<SchemaType>();
        HashSet<SchemaType> foundTypes = new HashSet<SchemaType>();
        getDescendantElementTypes(fingerprint, parentsConsidered, foundTypes);
        // No type gives null, one type gives that type, and several give xs:anyType.
        if( foundTypes.isEmpty() ) { // no type found
            return null;
        } else if( foundTypes.size() == 1 ) {
            Iterator<SchemaType> iter = foundTypes.iterator();
            if( iter.hasNext() ) {
                return iter.next();
            }
        }
        return AnyType.getInstance();
    }
    
    private void getDescendantElementTypes(int  fingerprint,
                                           Set<SchemaType> parentsConsidered, 
                                           Set<SchemaType> foundTypes) throws SchemaException {
        Particle p = getParticle();
        if( p==null ) {
            return;
        }
        // First check our children and gather their compatible types:
        SchemaType targetType = getElementParticleType(fingerprint, true);
        if( targetType != null ) {
            foundTypes.add(targetType);
            if( targetType == AnyType.getInstance() ) {
                return; // No need to look deeper once xs:anyType has been found
            }
        }
            
        // Next go gather everything beneath me
        IntHashSet permittedChildren = new IntHashSet(16);
        gatherAllPermittedChildren( permittedChildren, false );
            
        // A wildcard child means the descendant could have any type.
        if( permittedChildren .contains(-1) ) {
            foundTypes.add( AnyType.getInstance() );
            return;
        }
        
        for( IntIterator child = permittedChildren.iterator();  child.hasNext(); ) {
            int c = child.next();
                    
            SchemaType childType = getElementParticleType(c, true);
            if( childType == null ) {
                throw new AssertionError("Child particle " + c + " not found");
            }
            // parentsConsidered records child types already searched, so each is searched once and
            // recursive content models do not loop. A built-in complex child type is added to the
            // results as is, and simple child types are skipped.
            if( !parentsConsidered.contains(childType) ) {
                parentsConsidered.add(childType);
                if( childType instanceof ComplexType ) {
                    if( childType instanceof UserComplexType ) {
                        ((UserComplexType)childType).getDescendantElementTypes(fingerprint, parentsConsidered, foundTypes );
                    } else {
                        foundTypes.add(childType);
                    }
                }
            }
        }
    }

    /**
     * Get the cardinality of descendant elements with a given name
     * within elements of this type.
     * @param fingerprint the name of the descendant element
     * @return the cardinality
     */
    public int getDescendantElementCardinality( int fingerprint )
            throws SchemaException {

        // Starts at EMPTY and sums over every path: a direct child with the name adds its own
        // cardinality, and a complex child whose descendants include the name adds its cardinality
        // multiplied by the name's cardinality inside it. Example: a child occurring exactly once
        // that holds the name zero or one times contributes zero-or-one.
        int cardinality = StaticProperty.EMPTY;
        IntHashSet children = new IntHashSet();
        gatherAllPermittedChildren(children, false);
            
        for( IntIterator kids = children.iterator(); kids.hasNext(); ) {
            int child = kids.next();
            int childCard = getElementParticleCardinality(child, true);
            if( child == fingerprint ) {
                cardinality = Cardinality.sum(cardinality, childCard);
                // Zero-or-more cannot grow further, so the result is returned early.
                if( cardinality ==  StaticProperty.ALLOWS_ZERO_OR_MORE ) {
                    return cardinality;
                }
            }
            // Every gathered child name, direct or not, is searched below as well, including the
            // target name itself.
            SchemaType childType = getElementParticleType( child, true );
                if( childType.isComplexType() ) {
                IntHashSet childDescendants = new IntHashSet();
                ((ComplexType)childType).gatherAllPermittedDescendants(childDescendants);
                if( childDescendants.contains(fingerprint) ) {
                    cardinality = Cardinality.sum( cardinality,
                            Cardinality.multiply(
                                childCard, 
                                ((ComplexType)childType).getDescendantElementCardinality(fingerprint)));
                    if( cardinality ==  StaticProperty.ALLOWS_ZERO_OR_MORE ) {
                        return cardinality;
                    }
                }
            }
        }

        return cardinality;
    }
    
    /**
     * Check whether this type is a valid restriction of the given type.
     * @return null if it is, otherwise a message explaining why not
     */
    public String isSubsumedBy( ComplexType base, SchemaCompiler compiler ) throws SchemaException {
        // xs:anyType subsumes every type; untyped subsumes none.
        if( base instanceof AnyType ) {
            return null;
        }
        if( base instanceof Untyped ) {
            return "Untyped does not subsume any other type";
        }

        // Any other base is taken to be a user complex type.
        UserComplexType cbase = (UserComplexType)base;

        Wildcard bw = cbase.getOpenContentWildcard();
        Wildcard rw = getOpenContentWildcard();
        // The restricted type may have open content only when the base does, except where the
        // base's content model is an optional unbounded element wildcard that covers it and the
        // restricted type has no content of its own.
        if( bw == null ) {
            if( rw != null ) {
                Particle bp = cbase.getParticle();
                // Example: a base with content xs:any minOccurs 0 maxOccurs unbounded, and a
                // restricted empty type whose open content wildcard is a subset of that wildcard,
                // passes this test.
                if( bp instanceof ElementWildcard &&
                    bp.getMinOccurs() == 0 &&
                    bp.getMaxOccurs() == -1 &&
                    (isEmptyContent()||((ModelGroup)getParticle().getTarget()).getContentModelSize()==0) &&
                    rw.isSubset(((ElementWildcard)bp).getWildcard(), getNamePool()) ) {
                    // The base content model is an unbounded element wildcard that covers the open content
                    return null;
                }
                return "Restricted type has open content; base type does not";
            }
        } else if( rw != null ) {
            // The restricted open content wildcard must match only names that the base's wildcard
            // matches.
            if( !rw.isSubset(bw, compiler.getNamePool()) ) {
                return "Restricted type has an open content wildcard that matches names which are not matched by "
                        + "the open content of the base type";
            }

            // compareStrength above 0 means the base's processContents is stronger, which the
            // restriction may not weaken.
            if( bw.compareStrength(rw)>0 ) {
                return "The processContents on the open content wildcard of " +
                        "the restricted type is weaker than that on the open content wildcard of the base type";
            }

            // Modes are compared only when this type has content of its own; suffix mode in the
            // restricted type is accepted under either base mode, and interleave only under an
            // interleaved base.
            if( !isLocallyEmpty() ) {
                boolean bInterleaved = cbase.getOpenContentMode()==2;
                boolean rInterleaved = getOpenContentMode()==2;
                if( rInterleaved ) {
                    if( bInterleaved ) {
                        // Both interleaved: OK
                    } else {
                        return "Restricted type allows interleaved open content, "+
                                "but base type only allows suffixed open content";
                    }
                }
                
            }
        }

        // The content models are then compared from the base's side.
        return cbase.subsumes( this, compiler );
    }

    /**
     * Check whether the content model of this type subsumes that of the type SUB.
     *
     * @param sub The derived version of the type
     * @param compiler the compiler being used
     * @return null if it does, otherwise a message explaining why not
     */
    
    private String subsumes( UserComplexType sub, SchemaCompiler compiler ) throws SchemaException  {

        // Both all-content flags are refreshed before use, since they are cached fields.
        computeIsAllContent(); 
        // Every assertion of the base must also be on the derived type. validate copies the base's
        // assertions into the derived set before it reaches the restriction check, so a direct
        // user complex base meets this.
        if( !sub.getAssertions().containsAll(getAssertions()) ) {
            return "The assertions defined on complex type "
                    + getDescription() + " are not a subset of "
                    + "the assertions defined on the type "
                    + sub.getDescription();
        }
        
        sub.computeIsAllContent();

        // The first matching case decides: a base with all-content uses the xs:all comparison, a
        // derived type with all-content uses subsumesAll, derived empty content needs only an
        // emptiable base, and otherwise the two determinized automata are compared.
        if( isAllContent() ) {
            return AllModelGroup.allSubsumes( this, sub, compiler );
        } else if( sub.isAllContent() ) {
            return subsumesAll( sub, compiler );
        } else if( sub.isEmptyContent() ) {
            if( isEmptiable() ) {
                return null;
            } else {
                return "Derived type has empty content model, but base type does not allow empty content";
            }
        } else {
            return FiniteStateMachine.subsumesMachine( machine, sub.machine, compiler );
        }
    }
    
    /**
     * Compares a base element declaration with the one that stands for it in a restriction, and
     * returns null when acceptable or the first reason found otherwise.
     */
    protected static String elementParticleMatches(ElementDecl base, ElementDecl sub, SchemaCompiler compiler) {
        SchemaType baseType = base.getType();
        SchemaType subType = sub.getType();

        // A restriction may not make an element nillable.
        if( sub.isNillable() && !base.isNillable() ) {
            return "Element " + eName(sub) +
                   " in derived type is nillable but element " +
                    eName(base) + " in base type is not";
        }
        // A fixed value in the base must be kept, compared by schema-comparable value rather than
        // by lexical form.
        if( base.getFixedValue() != null ) {
            if( sub.getFixedValue() == null ) {
                return "Element " + eName(base) +
                       " in base type has a fixed value, but element " +
                       eName(sub) + " in derived type does not";
            } else if( !sub.getFixedValue().getSchemaComparable().equals(base.getFixedValue().getSchemaComparable()) ) {
                return "Element " + eName(sub) +
                   " in derived type has a different fixed value from element " +
                    eName(base) + " in base type";
            }
        }

        boolean elementTypeOK = true;
        String reason = null;
        // For a complex derived type, the restriction chain is walked upward until the base
        // element's type is met; an extension step or the end of the chain fails. Example: T3
        // restricts T2, which restricts T1, matches base T1; if T2 extended T1 the walk fails at
        // T2.
        if( !subType.isSimpleType() ) {
            // Walk up the chain of restrictions looking for the base type
            for( ;; ) {
                if( baseType.isSameType(subType) ) {
                    break;
                }
                if( subType.getDerivationMethod() != 1 ) {
                    elementTypeOK = false;
                    break;
                }
                subType = subType.getBaseType();
                if( subType == null ) {
                    elementTypeOK = false;
                    break;
                }
            }
        } else {
            // For a simple derived type, isTypeDerivationOK gives the reason for a failure, and it
            // is added to the message.
            reason = UserSimpleType.isTypeDerivationOK((SimpleType)subType, baseType, 0);
            elementTypeOK = reason == null;
        }
        if( !elementTypeOK ) {
            return "Type of element " + eName(sub) + " in restricted content model is " +
                    "not validly derived from the type of the corresponding element " +
                    eName(sub) + " in base content model" + 
                    (reason==null ? "" : ". " + reason);
        } else if( base.getFixedValue() != null ) {
            // Reached only after the first fixed-value checks passed, so the derived element also
            // has a fixed value here.
            if( !base.getFixedValue().getSchemaComparable().equals(sub.getFixedValue().getSchemaComparable()) ) {
                return "Fixed value of element " + eName(sub) + " in base content model " +
                        "is not reflected in the corresponding element " + eName(sub) +
                        " of the restricted content model";
            }
        }
        // Compare the identity constraints
        
        HashSet baseUniqueSet = new HashSet(4);
        HashSet baseKeySet = new HashSet(4);
        HashSet baseKeyRefSet = new HashSet(4);
        // Identity constraints are sorted by kind for both declarations; only the counts are
        // compared, so the derived element needs at least as many unique, key and keyref
        // constraints as the base.
        for( Iterator baseConstraints = base.getIdentityConstraints(); baseConstraints.hasNext(); ) {
            IdentityConstraint ic = ((IdentityConstraintReference)baseConstraints.next()).getTarget();
            if( ic instanceof Unique ) {
                baseUniqueSet.add(ic);
            } else if( ic instanceof Key ) {
                baseKeySet.add(ic);
            } else if( ic instanceof KeyRef ) {
                baseKeyRefSet.add( ic );
            }
        }
        HashSet subUniqueSet = new HashSet(4);
        HashSet subKeySet = new HashSet(4);
        HashSet subKeyRefSet = new HashSet(4);
        for( Iterator subConstraints = sub.getIdentityConstraints(); subConstraints.hasNext(); ) {
            IdentityConstraint ic = ((IdentityConstraintReference)subConstraints.next()).getTarget();
            if( ic instanceof Unique ) {
                subUniqueSet.add(ic);
            } else if( ic instanceof Key ) {
                subKeySet.add(ic);
            } else if( ic instanceof KeyRef ) {
                subKeyRefSet.add( ic );
            }
        }
        // Equal counts pass even when the constraints differ; that is why a warning is given below
        // whenever the base has any.
        if( baseUniqueSet.size() > subUniqueSet.size() ) {
            return "Element " + eName(base) + "in the base type has an xs:unique constraint that " +
                    "is not present in the restricted type";
        }
        if( baseKeySet.size() > subKeySet.size() ) {
            return "Element " + eName(sub) + " in the base type has an xs:key constraint that is not present " +
                    "in the restricted type";
        }
        if( baseKeyRefSet.size() > subKeyRefSet.size() ) {
            return "Element " + eName(sub) + " in the base type has an xs:keyref constraint that is not present " +
                    "in the restricted type";
        }
        if( (baseUniqueSet.size() + baseKeySet.size() + baseKeyRefSet.size()) > 0 ) {
            compiler.warning("Saxon is not able to verify that the identity constraints in element " + eName(sub) +
                             " are compatible with those in the the base type", sub);
        }
        // Every block bit set in the base must also be set in the derived element. Example: base 3
        // and derived 1 leaves bit 2 set and fails; base 1 and derived 3 passes.
        if( (base.getBlock() & ~sub.getBlock()) != 0 ) {
            return "Disallowed substitutions of element " + eName(sub) + "in restricted content model (@block) must be " +
                   "a superset of those in the base content model";
        }
        return null;
    }

    /**
     * Formats the element's display name for use in these error messages.
     */
    private static String eName(ElementDecl e) {
        return Err.wrap(e.getDisplayName(), 1);
    }

    public String subsumesAll(UserComplexType sub, SchemaCompiler compiler) throws SchemaException {
        // Only a base type whose content model is an element wildcard is handled:
        // every element of the derived xs:all must match the wildcard, and the total
        // occurrences must lie within the wildcard's minOccurs and maxOccurs.
        AllModelGroup subAll = (AllModelGroup)sub.getAllCompositor().getGroup();
        Particle base = makeExtendedParticle(compiler);
        EnterpriseConfiguration config = getConfiguration();
        
        // Example: a derived xs:all with a (1..1) and b (0..1) gives min 1 and max 2; a base
        // wildcard with maxOccurs 1 then fails the max test.
        if( base instanceof ElementWildcard ) {
            int min = 0;
            int max = 0;
            for( Iterator iter = subAll.iterateParticles();  iter.hasNext(); ) {
                Particle p = (Particle)iter.next();
                // Occurrence bounds are summed across all particles of the derived xs:all, and
                // each particle's name must match the base wildcard.
                min += p.getMinOccurs();
                max += p.getMaxOccurs();

                if( !((ElementWildcard)base).getWildcard().
                        matches( p.getFingerprint(), true, config, this ) ) {
                    String uri = compiler.getNamePool().getURI(
                            p.getFingerprint() );
                    return "The base type does not allow elements in " +
                            ( "".equals(uri) ? "no namespace" : "namespace " + uri );
                }
            }
            if( min < base.getMinOccurs() ) {
                return "The derived type allows fewer elements to appear than " +
                        "the base type requires in its minOccurs";
            }
            // A negative base maxOccurs means unbounded, so no upper test applies.
            if( base.getMaxOccurs() >= 0 && max > base.getMaxOccurs() ) {
                return "The derived type allows more elements to appear than " +
                        "the base type permits in its maxOccurs";
            }
            return null;
        } else {
            // Any base content model other than an element wildcard is rejected.
            return "A type using xs:all cannot be validly derived from this base type";
        }
    }
    
    /**
    * Check statically whether the content of an element constructor is consistent with this type.
    * 
    * @param expression
    *      The expression that creates the content of an element of this type
    * @param kind the node kind
    * @param env the static context
    * @throws XPathException if the content is found to be invalid
    */
    public void analyzeContentExpression(Expression expression, int kind, StaticContext env) throws XPathException {
        Configuration config = env.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        // Each required use in the local attribute group is checked in two steps: the expression's
        // item type must be able to include attributes, and for a Block at least one child must be
        // a fixed attribute constructor with that name or something that could produce attributes.
        for( Iterator<AttributeUse> iter = getAttributeGroup().getAttributeUses(); iter.hasNext();  ) {
            AttributeUse use = (AttributeUse)iter.next();
            if( use.isRequired() ) {
                // Check the expression can create attributes at all
                if( th.relationship(expression.getItemType(th), NodeKindTest.ATTRIBUTE) == TypeHierarchy.DISJOINT ) {
                    XPathException err = new XPathException("Type " + getDescription() +
                            " defines a mandatory attribute " + config.getNamePool().getDisplayName(use.getFingerprint()) +
                            ", but there is no instruction to create such an attribute");
                    err.setLocator(expression);
                    err.setIsStaticError(true);
                    throw err;
                }
                // now check that some child of a block might create this attribute
                if( expression instanceof Block ) {

                    Expression[] children = ((Block)expression).getChildren();
                    boolean foundPossible = false;
                    if( children!=null ) {
                        for( int c = 0; c<children.length; ++c ) {
                            if( children[c] instanceof FixedAttribute ) {
                                // The name code is masked with FP_MASK to get the fingerprint it
                                // is compared with.
                                if( (((FixedAttribute)children[c]).getAttributeNameCode() & NamePool.FP_MASK)
                                        == use.getFingerprint() ) {
                                    foundPossible = true;
                                    break;
                                }
                            } else {
                                if( th.relationship(children[c].getItemType(th), NodeKindTest.ATTRIBUTE) != TypeHierarchy.DISJOINT ) {
                                    foundPossible = true;
                                    break;
                                }
                            }
                        }
                    }
                    if( !foundPossible ) {
                        XPathException err = new XPathException("Type " + getDescription() +
                            " defines a mandatory attribute " + config.getNamePool().getDisplayName(use.getFingerprint()) +
                            ", but there is no instruction to create such an attribute");
                        err.setLocator(expression);
                        err.setIsStaticError(true);
                        throw err;
                    }
                }
            }
        }

        // Block children are each checked on their own first, then as a sequence against the
        // automaton.
        if( expression instanceof Block ) {
            Expression[] children = ((Block)expression).getChildren();
            if( children==null ) {
                return;
            }
            for( int c = 0; c<children.length; ++c ) {
                // Each child checks itself against this type; the false flag is passed for
                // children of a Block, and true below for an expression checked whole.
                children[c].checkPermittedContents(this, env, false);
            }
            // All-content types are skipped because compile builds no automaton for them.
            if( getFiniteStateMachine()!=null && !isAllContent() ) {
                
                // Uses getInitialState, so counting states start fresh for this check.
                State state = getInitialState();
                for( int c = 0; c<children.length; ++c ) {
                    if( children[c] instanceof FixedElement ) {
                        int fingerprint = ((FixedElement)children[c]).getNameCode(null, null) & NamePool.FP_MASK;
                        // Only fixed element constructors have a name known statically to drive
                        // the automaton.
                        Edge edge = state.getTransition( fingerprint, this );
                        if( edge == null ) {
                            // Consider whether the element matches the open content wildcard
                            FiniteStateMachine machine = getFiniteStateMachine();
                            Wildcard openContentWildcard =
                                    machine.getOpenContentWildcard();
                            if( openContentWildcard != null &&
                                  openContentWildcard.matches(fingerprint,
                                       true, getConfiguration(), this) ) {
                                // Interleaved open content takes the element without moving the
                                // state. Suffix open content accepts it only once the content so
                                // far is complete, and moves to the SuffixState.
                                if(machine.isOpenContentInterleaved()) {
                                    continue;
                                } else if( state.isFinalState() ) {
                                    state = SuffixState.getInstance();
                                    continue;
                                }
                            }
                            // If the content so far is complete and extension types exist, the
                            // element may belong to an extension's content, so the check stops
                            // without error.
                            if( state.isFinalState() &&
                                    iterateExtensionTypes().hasNext() ) {
                                break;
                            }
                            // The allowed names at this state are added to the message.
                            CharSequence sb = state.listAllowedElements();

                            String message;
                            if(state instanceof SuffixState) {
                                message = "The content model does not allow element " + Err.wrap(
                                        getNamePool().getDisplayName(fingerprint), 1) +
                                    " to appear after an element that matches the suffix open content wildcard. ";

                            } else {
                                message = "The content model does not allow element " + Err.wrap(
                                        getNamePool().getDisplayName(fingerprint), 1) +
                                    " to appear here" +
                                    ( openContentWildcard==null ? "" : " (it does not match the open content wildcard)" ) +
                                    ". " + sb.toString();
                            }
                            XPathException ve = new XPathException(message);
                            ve.setErrorCode("XPTY0004");
                            ve.setLocator(children[c]);
                            throw ve;
                        } else {
                            try {
                                // makeTransition can throw when occurrence limits kept by counting
                                // states are broken; that is reported as a type error on the whole
                                // expression.
                                state = edge.makeTransition(state);
                            } catch( ValidationException e ) {
                                XPathException ve = new XPathException( e.getMessage() );
                                ve.setErrorCode("XPTY0004");
                                ve.setLocator(expression);
                                throw ve;
                            }
                        }
                    } else {
                        // Can't test further if this child might create elements
                        ItemType t = children[c].getItemType(th);
                        // A child that might produce elements makes the rest of the sequence
                        // unknown, so the check ends without error.
                        if( th.relationship( t, NodeKindTest.ELEMENT) != TypeHierarchy.DISJOINT ) {
                            return;
                        }
                    }
                }
                // After all children, a non-final state means required elements are missing. An
                // empty Block gets its own message and is located at the Block itself; otherwise
                // the last child is used.
                if( !state.isFinalState() ) {
                    String message = "The generated content is incomplete: the schema requires further child elements";
                    int len = children.length;
                    if(len==0) {
                        message = "The generated content is empty: the schema requires at least one child element";
                    }

                    XPathException ve = new XPathException(message);
                    ve.setErrorCode("XPTY0004");
                    ve.setLocator(len==0 ? expression : children[len-1]);
                    throw ve;
                }
                return;
            }
        } else {
            // A single expression that is not a Block is checked as a whole by the expression
            // itself.
            expression.checkPermittedContents(this, env, true);
        }
    }

    public SequenceIterator getTypedValue(NodeInfo node) throws XPathException {
        // The typed value depends on variety: simple content delegates to the content type, mixed
        // content gives the string value as one untypedAtomic item, empty content gives an empty
        // sequence, and element-only content raises FOTY0012 as a type error.
        if (isSimpleContent()) {
            try {
                return getSimpleContentType().getTypedValue(node);
            } catch (UnresolvedReferenceException e) {
                throw new XPathException("Can't get typed value; node is annotated with an incomplete type definition");
            }
        } else if (isMixedContent()) {
            return SingletonIterator.makeIterator(
                    new UntypedAtomicValue(node.getStringValueCS()));
        } else if (isEmptyContent()) {
            return EmptyIterator.getInstance();
        } else {
            XPathException err = new XPathException("Cannot get the typed value of an element with element-only content");
            err.setErrorCode("FOTY0012");
            err.setIsTypeError(true);
            throw err;
        }
    }

    public Value atomize(NodeInfo node) throws XPathException {
        // The same rules as getTypedValue, returning a Value instead of an iterator.
        if (isSimpleContent()) {
            try {
                return getSimpleContentType().atomize(node);
            } catch (UnresolvedReferenceException e) {
                throw new XPathException("Can't get typed value; node is annotated with an incomplete type definition");
            }
        } else if (isMixedContent()) {
            return new UntypedAtomicValue(node.getStringValueCS());
        } else if (isEmptyContent()) {
            return EmptySequence.getInstance();
        } else {
            XPathException err = new XPathException("Cannot get the typed value of an element with element-only content");
            err.setErrorCode("FOTY0012");
            err.setIsTypeError(true);
            throw err;
        }
    }

    /**
     * Static method to check that a complex type is validly derived from a given base type.
     * 
     * @param derived The type to be tested
     * @param base The type from which the derived type must be derived
     * @param disallowed A set of flags indicating the derivations which are prohibited.
     * @throws net.sf.saxon.type.SchemaException if the requested type is not validly derived from the base
     *                               type for the required derivation.
     */

    public static void checkTypeDerivation( ComplexType derived, SchemaType base, int disallowed ) throws SchemaException {
        // Walks recursively up the derived type's base chain until it meets base. At each step
        // where the types differ, the step's derivation method is tested against the disallowed
        // flags.
        boolean sameType = derived.isSameType(base);
        // Example: derivation method 1 with disallowed 1 is blocked; with disallowed 2 it goes on
        // up the chain.
        if( !sameType && (derived.getDerivationMethod() & disallowed) != 0 ) {
            throw new SchemaException("Derivation of the requested type " + derived.getDescription() +
                    " is blocked either by the base type " + derived.getDescription() +
                    " or by the element declaration");
        }
        if( sameType ) {
            return;
        }
        // A type without a base is treated as derived from xs:anyType, and reaching xs:anyType
        // without meeting base fails.
        SchemaType baseTypeOfD = derived.getBaseType();
        if( baseTypeOfD == null ) {
            baseTypeOfD = AnyType.getInstance();
        }

        if( base.isSameType(baseTypeOfD) ) {
            return;
        }

        if( baseTypeOfD == AnyType.getInstance() ) {
            throw new SchemaException("The requested type " + derived.getDescription() +
                    " is not derived from the declared type " + base.getDescription());
        }
        // A complex ancestor recurses; its failure is rethrown with a message naming this derived
        // type and the declared base.
        if( baseTypeOfD.isComplexType() ) {
            try {
                checkTypeDerivation((ComplexType)baseTypeOfD, base, disallowed);
            } catch( SchemaException err ) {
                throw new SchemaException("The requested type " + derived.getDescription() +
                        " is not validly derived from the declared type " + base.getDescription());
            }
        } else {
            // A simple ancestor passes the rest of the check to UserSimpleType.isTypeDerivationOK,
            // whose reason is added to the message.
            SchemaType baseRef = base;
            String err = UserSimpleType.isTypeDerivationOK( (SimpleType)baseTypeOfD, baseRef, disallowed );
            if( err!=null ) {
                throw new SchemaException("The requested type " + derived.getDescription() +
                        " is not validly derived from the declared type " + base.getDescription() +
                        ". " + err);
            }
        }
    }

    public void elaborate( SchemaCompiler compiler ) throws SchemaException {
        // Prepares the runtime structures without the derivation checks in validate: the base
        // first, then this type's particle, attributes, attribute counters and type maps. Status 3
        // is set at the end, so later calls do nothing.
        if( getValidationStatus() != 3 ) {
            if( getBaseType() instanceof UserComplexType ) {
                ( (UserComplexType)getBaseType() ).elaborate(compiler);
            }

            xsdVersion = compiler.getLanguageVersion();

            // The local particle is taken as the complete content model; the merging done by
            // makeExtendedParticle is not run here.
            extendedParticle = particle;
            
            if( particle != null ) {
                particle.elaborate(compiler);
            }

            // A null compiler skips validation of the local attributes while the combined group is
            // built.
            makeCombinedAttributeGroup(null);

            computeIsAllContent();
            
            // The combined group exists at this point, because makeCombinedAttributeGroup always
            // sets it when no compiler is given.
            extendedAttributes.buildCounterMap();

            for( Iterator iter = extendedAttributes.getAttributeUses();
                    iter.hasNext();  ) {
                AttributeUse use = (AttributeUse)iter.next();
                use.elaborate(compiler);
            }

            makeContextDeterminedTypeMapForAttributes(); 
            makeContextDeterminedTypeMapForElements();
            
            setValidationStatus(3);
        }
    }

    public void serialize( SchemaModelSerializer serializer ) throws XPathException {

        // The id is requested first so it can be emitted on the complexType element and referred
        // to from elsewhere.
        String id = serializer.getId(this, true);
        serializer.startElement( "complexType" );
        serializer.emitAttribute( "id", id );

        // Name and target namespace are written for named types only, and the namespace only when
        // non-empty.
        if( !isAnonymousType() ) {
            serializer.emitAttribute( "name", getName() );
            if( getTargetNamespace() != null && getTargetNamespace().length() != 0 ) {
                serializer.emitAttribute( "targetNamespace", getTargetNamespace() );
            }
        }

        serializer.emitAttribute( "base", serializer.getTypeLink( getBaseType() ) );

        // Bit 2 is written as extension and bit 1 as restriction, separated by a space;
        // finalProhibitions is inherited.
        if( finalProhibitions != 0 ) {
            String ex = "";
            if( (finalProhibitions & 2) != 0 ) {
                ex += (ex.length() == 0 ? "" : " ") + "extension";
            }
            if( (finalProhibitions & 1) != 0 ) {
                ex += (ex.length() == 0 ? "" : " ") + "restriction";
            }
            serializer.emitAttribute( "final", ex );
        }
        // Block uses the same bits as final.
        if( block != 0 ) {
            String dis = "";
            if( (block & 2) != 0 ) {
                dis = "extension";
            }
            if( (block & 1) != 0 ) {
                dis += (dis.length() == 0 ? "" : " ") + "restriction";
            }
            serializer.emitAttribute( "block", dis );
        }
        // Method 2 is written as extension; any other method is written as restriction.
        serializer.emitAttribute( "derivationMethod", getDerivationMethod() == 2 ? "extension" : "restriction" );
        serializer.emitAttribute( "abstract", isAbstract() ? "true" : "false" );

        String varietyName;
        // Variety 0 is empty, 1 simple and 3 mixed; any other value, including 2, is written as
        // element-only.
        switch( variety ) {
            case 0 :
                varietyName = "empty";
                break;
            case 1 :
                varietyName = "simple";
                break;
            case 3 :
                varietyName = "mixed";
                break;
            default :
                varietyName = "element-only";
                break;
        }
        serializer.emitAttribute( "variety", varietyName );

        if( isSimpleContent() ) {
            SimpleType st = getSimpleContentType();
              serializer.emitAttribute("simpleType",  serializer.getTypeLink(st));
        }

        // Open content is written only with a wildcard and a mode of interleave or suffix, and the
        // wildcard by reference to its id.
        if( openContentWildcard != null && openContentMode!=0 && openContentMode!=1 ) {
            String modeName;
            switch(openContentMode) {
                    case 2:
                            modeName = "interleave";
                            break;
                    case 3:
                            modeName = "suffix";
                            break;
                    default:
                            throw new java.lang.IllegalStateException( "openContent mode must be suffix or interleave" );
            }
            String openContentId = serializer.getId(openContentWildcard, false);
            serializer.startElement( "openContent" );
            serializer.emitAttribute( "mode", modeName );
            serializer.emitAttribute( "wildcard", openContentId );
            serializer.endElement();
        }


        // The combined group is written, so attributes inherited from the base appear too; it must
        // exist by now.
        getCombinedAttributeGroup().serializeContents( serializer );

        // Complex content writes the extended particle and, when it has an initial state, the
        // automaton; simple content writes only the simpleType link above.
        if( isComplexContent() ) {

            Particle particle = getParticle();
            if( particle != null ) {
                particle.serializeParticle( serializer );
            }
            if( machine.getInitialState() != null ) {
                machine.serialize( serializer );
            }
        }

        // Assertions include those copied from the base during validate.
        if( hasAssertions() ) {
            for( Iterator iter= iterateAssertions(); iter.hasNext(); ) {
                Assertion assertion = (Assertion)iter.next();             
                assertion.serialize( serializer );
            }
        }

        serializer.endElement();
    }
}
