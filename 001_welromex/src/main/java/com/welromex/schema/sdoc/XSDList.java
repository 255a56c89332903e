/*
 * Handles an xs:list element by recording the list item type on the enclosing simple type
 * definition. prepareAttributes marks the derivation method as "list". When an itemType attribute
 * is present, it resolves that attribute to a fingerprint and sets a TypeReference, flagging
 * built-ins that are non-interoperable or forbidden. validate then enforces the child structure:
 * at most one annotation, placed first, and at most one simpleType, which is not allowed alongside
 * itemType. Exactly one of itemType or simpleType must supply the item type. postValidate binds an
 * inline simpleType child as the item type. The foundItemType flag is set in prepareAttributes and
 * read in validate, so that order of calls matters.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * This class represents the &lt;xs:list&gt; element in a schema document.
 */

public class XSDList extends SchemaElement {

    /**
     * The enclosing simple type definition that receives both the derivation method and the item
     * type reference.
     */
    private SimpleTypeDefinition typeDefinition;

    /**
     * Set as soon as the itemType attribute is present, even if its name later fails to resolve.
     */
    private boolean foundItemType = false;

    @Override
    public void prepareAttributes() throws SchemaException {
        // Check that the parent element is a simpleType (local or global)

        typeDefinition = getContainingSimpleType();
        // The containing simple type learns it is derived by list before any attribute check can
        // fail.
        typeDefinition.setDerivationMethodName("list");

        // Check the attributes

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "itemType"};
        allowAttributes(atts, allowed);

        processId();

        String itemTypeName = atts.getValue("", "itemType");
        if (itemTypeName != null) {
            foundItemType = true;
            int itemTypeFingerprint;
            try {
                // If the name cannot be resolved, the error is reported and no reference is set.
                // foundItemType stays true, so validate does not also report a missing item type.
                itemTypeFingerprint = getFingerprint(itemTypeName, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }

            // built-in types accepted as item types by Saxon but not interoperable
            if (itemTypeFingerprint == StandardNames.XS_DAY_TIME_DURATION) {
                warning("Type " + itemTypeName + " is recognized by Saxon but is not interoperable");
            } else if (itemTypeFingerprint == StandardNames.XS_YEAR_MONTH_DURATION) {
                warning("Type " + itemTypeName + " is recognized by Saxon but is not interoperable");
            } else if (itemTypeFingerprint == StandardNames.XS_ANY_SIMPLE_TYPE ||
                    itemTypeFingerprint == StandardNames.XS_UNTYPED_ATOMIC ||
                    itemTypeFingerprint == StandardNames.XS_UNTYPED) {
                // built-in types that are not allowed as item types
                error("Type " + itemTypeName + " cannot be used as an item type");
            }

            // The reference is created even after the forbidden-type error above, and this element
            // serves as its locator.
            TypeReference typeRef = new TypeReference(itemTypeFingerprint, (EnterpriseConfiguration) getConfiguration(), this);
            typeDefinition.setItemTypeReference(typeRef);
        }

     }


    @Override
    public void validate(/*@NotNull*/ SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSimpleType = false;
        // Walks the children in document order, so ordering errors are detected as they occur.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
             NodeInfo child = (NodeInfo) iter.next();
             if (child == null) break;
             int fp = child.getFingerprint();

             switch (fp) {
                 case StandardNames.XS_ANNOTATION:
                     // An annotation seen after a simpleType means it was not the first child.
                     if (foundSimpleType) {
                         mustBeFirstElement("annotation");
                     }
                     if (foundAnnotation) {
                         duplicateElement("annotation");
                     }
                     foundAnnotation = true;
                     break;
                 case StandardNames.XS_SIMPLE_TYPE:
                     // An inline simpleType together with the itemType attribute gives two sources
                     // for the item type.
                     if (foundItemType) {
                         mutuallyExclusiveElementAndAttribute("simpleType", "itemType");
                     }
                     if (foundSimpleType) {
                         duplicateElement("simpleType");
                     }
                     foundSimpleType = true;
                     break;
                 default:
                     illegalElement(child);
             }
        }
        // For example, a bare list element with no attribute and no children reaches this error.
        if (!foundItemType && !foundSimpleType) {
           String err = "A <list> element must either have an @itemType attribute or a <simpleType> child";
           error(err);
        }

    }

    @Override
    public void postValidate(/*@NotNull*/ SchemaCompiler compiler) throws SchemaException {

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            // Only an inline simpleType child supplies the item type at this stage; annotations
            // are skipped.
            if (child.getFingerprint() == StandardNames.XS_SIMPLE_TYPE) {
                SimpleTypeDefinition itemType = ((XSDSimpleType)child).getSimpleTypeDefinition();
                // The child element serves as the locator, and setTarget binds the reference
                // directly to the inline definition already in hand.
                TypeReference typeRef = new TypeReference(itemType.getFingerprint(), (EnterpriseConfiguration) getConfiguration(), (XSDSimpleType)child);
                typeRef.setTarget(itemType);
                typeDefinition.setItemTypeReference(typeRef);
            }
        }
    }


}
