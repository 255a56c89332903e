/*
 * Builds the member-type list of a simple type derived by union from an xs:union element.
 * prepareAttributes finds the enclosing simple type definition, marks its derivation as union and
 * turns each name in memberTypes into a type reference. validate checks that the children are an
 * optional leading annotation followed by any number of simpleType elements, and demands at least
 * one member overall. postValidate then adds a reference to each inline simpleType child's
 * definition, so both the attribute path and the child path feed the same definition and the
 * shared numberOfMemberTypes count.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * Class to handle an xs:union within a simpleType.
 *
 */

public class XSDUnion extends SchemaElement {

    /**
     * The enclosing simple type's definition; every member type found by this element is added to
     * it.
     */
    private SimpleTypeDefinition typeDefinition;
    /**
     * Counts members from both the memberTypes attribute and inline simpleType children; validate
     * reports an error if it is still zero.
     */
    private int numberOfMemberTypes = 0;

    /**
     * Prepare Attributes method: get details of attributes of the union
     */

    public void prepareAttributes() throws SchemaException {
        // get the simple type definition that contains this union
        typeDefinition = getContainingSimpleType();
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "memberTypes"};
        allowAttributes(atts, allowed);
        processId();

        typeDefinition.setDerivationMethodName("union");

        // The memberTypes attribute corresponds to the itemType attribute for list.

        String memberTypes = atts.getValue("", "memberTypes");

        // A missing or empty memberTypes attribute adds nothing, which leaves inline simpleType
        // children as the only possible members.
        processMemberTypes(memberTypes);
    }

    /**
     * Validate the element method.
     * Checks the following content:
     * xs:union content: (annotation?, simpleType*)
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSimpleType = false;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();

            if (fp == StandardNames.XS_ANNOTATION) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                // An annotation after a simpleType is out of order, so the sequence simpleType,
                // annotation is reported even though each element appears only once.
                if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if (fp == StandardNames.XS_SIMPLE_TYPE) {
                foundSimpleType = true;
                numberOfMemberTypes++;
            } else {
                illegalElement(child);
            }
        }
        // The count also includes names added by processMemberTypes when prepareAttributes ran
        // first, so a union with a memberTypes attribute and no children passes.
        if (numberOfMemberTypes == 0) {
            String err = "A union type must have at least one member type";
            error(err);
        }
    }

    /**
     * Additional validation step to connect the reference to the referenced simple type
     *
     * @param compiler the schema compiler
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            if (child.getFingerprint() == StandardNames.XS_SIMPLE_TYPE) {
                // Each inline member keeps its own definition as the reference target, so it need
                // not be looked up by name; the reference takes the child's fingerprint and uses
                // the child element as its locator.
                SimpleTypeDefinition memberType = ((XSDSimpleType) child).getSimpleTypeDefinition();
                int fp = ((XSDSimpleType) child).getSimpleTypeDefinition().getFingerprint();
                TypeReference ref = new TypeReference(fp, compiler.getConfiguration(), (SchemaElement) child);
                ref.setTarget(memberType);
                typeDefinition.addMemberType(ref);
            }
        }
    }

    /**
     * List the member types (the memberTypes attribute in the union definition)
     *
     * @param memberTypes a whitespace-separated list of member type names
     */

    private void processMemberTypes(String memberTypes) throws SchemaException {
        if (memberTypes == null || memberTypes.length() == 0) {
            return;
        }

        // Splits on space, tab, newline and carriage return without returning the delimiters, so
        // "xs:int  xs:string" yields exactly two names.
        StringTokenizer st = new StringTokenizer(memberTypes, " \t\n\r", false);

        while (st.hasMoreTokens()) {
            int fp;
            String typeName = st.nextToken();
            try {
                fp = getFingerprint(typeName, 0);
            } catch (SchemaException err) {
                // A name that cannot be resolved ends processing of the whole list, so names after
                // it are never added.
                error(err.getMessage());
                return;
            }

            if (fp == StandardNames.XS_DAY_TIME_DURATION || fp == StandardNames.XS_YEAR_MONTH_DURATION) {
                warning("Type " + typeName + " is recognized by Saxon but is not interoperable");
            } else if (fp == StandardNames.XS_ANY_ATOMIC_TYPE || fp == StandardNames.XS_UNTYPED) {
                error("Type " + typeName + " cannot be used as a member type");
            }
            TypeReference ref = new TypeReference(fp, typeDefinition.getConfiguration(), this);
            typeDefinition.addMemberType(ref);
            numberOfMemberTypes++;
        }
    }

}
