package com.welromex.update;

import com.welromex.validate.InSituValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.IntIterator;
import net.sf.saxon.expr.sort.IntToIntHashMap;
import net.sf.saxon.expr.sort.IntToIntMap;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.MutableDocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.NamespaceCodeIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;

/**
 * Represents the Pending Update List defined in the XQuery Update specification. It holds the
 * update actions not yet applied, and records the trees that are affected when they are applied.
 */
public class PendingUpdateListImpl implements PendingUpdateList
{
    private Configuration config;
    // the pending update actions. Note we use a sort of bucket sort based on the phases in which the action will be
    // applied; this is used to ensure that the actions are applied in the correct order.
    private List[] lists = new List[7];
    // The set of trees that update actions target or have affected
    private Set affectedTrees = new HashSet();
    // The set of nodes that have been explicitly renamed
    private Set renamedNodes = new HashSet();
    // The set of nodes that have been explicitly replaced
    private Set replacedNodes = new HashSet();
    // The set of nodes which have had their value replaced
    private Set replacedValueNodes = new HashSet();
    // Namespaces which will exist on elements by virtue of actions in this list
    private Map newNamespaceBindings = new HashMap();
	// The set of URIs that have had a PUT action queued
	private Set putURIs = new HashSet();
    // The set of updates to attributes of an element
    private Map attributeActions = new HashMap();


    /**
     * Construct an empty update list
     * @param config the Saxon configuration
     */

    public PendingUpdateListImpl(Configuration config) {
        this.config = config;
    }

    /**
     * Add a pending update action to the Pending Update List
     * @param action the pending update action to be added
     * @throws XPathException if the action conflicts with an existing primitive
     */

    public void add(PendingUpdateAction action) throws XPathException {
        NamePool pool = config.getNamePool();
        // The phase is used directly as an index into the seven-slot lists array, so it must lie
        // between 0 and 6. A list is created for that phase even when the action ends up only in
        // attributeActions.
        int phase = action.getApplyPhase();
		if (lists[phase] == null) {
			lists[phase] = new ArrayList(4);
		}
        // The target's tree is recorded now, before anything is applied, so that a copy-modify
        // expression can check it first. A PUT changes no tree.
        if (phase != PutAction.PHASE) {
            affectedTrees.add(action.getTargetNode().getRoot());
        }

        if (action instanceof RenameAction) {
            // Set.add returns false if this node was already renamed in this list, which is the
            // XUDY0015 conflict. The node stays recorded, so any further rename of it fails the
            // same way.
            boolean added = renamedNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("rename", "XUDY0015", action.getTargetNode());
            }
            int nameCode = ((RenameAction)action).getNewNameCode();
            int nsCode = pool.getNamespaceCode(nameCode);
            NodeInfo targetNode = action.getTargetNode();

            // Check that the renaming of this node does not create a namespace
            // binding conflict: for an attribute, the check is made against the
            // parent element; for an element, against the element itself.
            // Processing instructions are not checked.

            int nodeKind = targetNode.getNodeKind();
            // An attribute rename is checked against the namespaces of its owner element and
            // queued on that element. It then runs in the attribute pass together with the other
            // changes to that element's attributes. A parentless attribute has no owner element:
            // it is queued in phase 0 and not checked.
            if (nodeKind == Type.ATTRIBUTE) {
                NodeInfo parent = targetNode.getParent();
                if (parent != null) {
                    addAttributeAction(parent, action);
                } else {
                    lists[phase].add(action);
                }
                targetNode = parent;
            } else if (nodeKind == Type.PROCESSING_INSTRUCTION) {
                // A null target tells checkForNamespaceConflict to skip the check.
                targetNode = null;
            }

            checkForNamespaceConflict(targetNode, nodeKind, nsCode, action);

            // Defer attribute actions
            if (nodeKind != Type.ATTRIBUTE) {
                // Attribute renames were already queued above. Queuing them here as well would
                // rename them a second time.
                lists[phase].add(action);
            }

        } else if (action instanceof ReplaceNodeAction) {
            // Replace conflicts are keyed on the node itself. Replacing a node and replacing its
            // value use separate sets, so those two never conflict with each other.
            boolean added = replacedNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("replace", "XUDY0016", action.getTargetNode());
            }
            lists[phase].add(action);

        } else if (action instanceof ReplaceAttributeAction) {
            NodeInfo element = action.getTargetNode();
            NodeInfo oldAtt = ((ReplaceAttributeAction)action).getOldAttribute();
            // The conflict is keyed on the attribute being replaced, not on its owner element.
            // Several attributes of one element can therefore each be replaced once.
            boolean added = replacedNodes.add(oldAtt);
            if (!added) {
                throw conflict("replace", "XUDY0016", oldAtt);
            }
            addAttributeAction(element, action);

            // Check for namespace conflicts of new attributes whose name differs from the old one

            int fp = oldAtt.getNameCode() & NamePool.FP_MASK;
            AttributeCollection newAtts = ((ReplaceAttributeAction)action).getNewAttributes();
            for (int i=0; i<newAtts.getLength(); i++) {
                int newNameCode = newAtts.getNameCode(i);
                int newfp = newNameCode & NamePool.FP_MASK;
                // A new attribute whose fingerprint (name code masked with 0xfffff) equals the old
                // attribute's is not checked for namespace conflicts.
                if (newfp != fp) {
                    int nsCode = pool.getNamespaceCode(newNameCode);
                    checkForNamespaceConflict(element, Type.ATTRIBUTE, nsCode, action);
                }
            }

        } else if (action instanceof ReplaceValueAction) {
            // A second replace-value of the same node raises XUDY0017.
            boolean added = replacedValueNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("replace the value of", "XUDY0017", action.getTargetNode());
            }
            lists[phase].add(action);

        } else if (action instanceof InsertAttributeAction) {
            int nameCode = ((InsertAttributeAction)action).getNewNameCode();
            int nsCode = pool.getNamespaceCode(nameCode);
            NodeInfo targetNode = action.getTargetNode();
            // Attribute insertions go only to the per-element attribute map, never to a phase
            // list. They are checked as attributes against the target element.
            addAttributeAction(targetNode, action);
            checkForNamespaceConflict(targetNode, Type.ATTRIBUTE, nsCode, action);

        } else if (action instanceof InsertAction) {

            // Insertions of non-attribute nodes get no conflict check here.
            lists[phase].add(action);

        } else if (action instanceof DeleteAction) {

            NodeInfo targetNode = action.getTargetNode();
            // Attribute deletes are grouped with the other actions on the same element. A delete
            // whose attribute has no parent is not recorded anywhere.
            if (targetNode.getNodeKind() == Type.ATTRIBUTE) {
                NodeInfo parent = targetNode.getParent();
                if (parent != null) {
                    addAttributeAction(parent, action);
                }
            } else {
                lists[phase].add(action);
            }

            // Multiple deletes of the same node are not treated as a conflict.

        } else if (action instanceof PutAction) {
            // The duplicate-URI check is done only in addPutAction; a PutAction passed straight to
            // add is queued without it.
            lists[phase].add(action);
		}
    }

    /**
     * Groups attribute actions by element, keeping the order in which they were added.
     * applyAttributeActions walks each list once per kind of action, in that order.
     */
    private void addAttributeAction(NodeInfo element, PendingUpdateAction action) {
        List actions = (List)attributeActions.get(element);
        if (actions == null) {
            actions = new ArrayList(2);
            attributeActions.put(element, actions);
        }
        actions.add(action);
    }

    /**
     * Add a PUT action for a specified document node, at the end of the pending update list
     *
     * @param node the document node
     * @param uri the relative URI for output
     * @param originator the expression causing the action (for use in error messages)
     * @throws XPathException if an error is detected (for example, a put to the same URI location)
     */

	public void addPutAction(NodeInfo node, String uri, Expression originator) throws XPathException {
		// URIs are compared as exact strings. A second put to the same string fails with XUDY0031
		// before any action is created.
		if (!putURIs.add(uri)) {
			XPathException err = new XPathException("Cannot put() two documents to the same URI (" + uri + ')');
			err.setErrorCode("XUDY0031");
			err.setIsTypeError(false);
            err.setLocator(originator);
			throw err;
		}
		PutAction action = new PutAction(node, uri);
        action.setOriginator(originator);
		add(action);
	}

    /**
     * Check for namespace conflicts resulting from pending updates to a given element
     * @param targetNode the element on which the namespace binding would be created; null if no check is needed
     * @param nodeKind the kind of node being inserted or renamed
     * @param nsCode the namespace code of the node being inserted or renamed
     * @param action the relevant update action
     * @throws XPathException if a conflict is detected
     */

    private void checkForNamespaceConflict(NodeInfo targetNode, int nodeKind, int nsCode, PendingUpdateAction action)
            throws XPathException {
        // Elements are always checked, so a binding for the empty prefix counts. Other nodes are
        // checked only when the prefix part of nsCode is non-zero. The prefix code is held in the
        // top 16 bits and the URI code in the low 16; for example, 0x00030005 gives prefix 3 and
        // URI 5.
        if (targetNode != null &&
                (nodeKind == Type.ELEMENT ||
                 (nsCode & 0xffff0000) != 0) ) {
            // for nodes other than elements, only a binding with a non-empty prefix needs checking
            int prefixCode = nsCode>>16;
            int uriCode = nsCode&0xffff;

            // Check that the update doesn't conflict with an existing namespace binding
            IntIterator iter = NamespaceCodeIterator.iterateNamespaces(targetNode);
            while (iter.hasNext()) {
                int oldNsCode = iter.next();
                // An existing binding conflicts only if it has the same prefix, a non-zero URI
                // code and a different URI. Binding the prefix again to the same URI is allowed.
                if (oldNsCode >> 16 == prefixCode &&
                         (oldNsCode&0xffff) != 0 && (oldNsCode&0xffff) != uriCode) {
                    XPathException err = new XPathException("An update action creates a namespace binding " +
                            "that conflicts with an existing namespace binding on the same target element");
                    err.setErrorCode("XUDY0023");
                    err.setIsTypeError(false);
                    err.setLocator(action.getOriginator());
                    throw err;
                }
            }

            // Check that the update doesn't conflict with another pending namespace binding
            IntToIntMap nsmap = (IntToIntMap)newNamespaceBindings.get(targetNode);
            // Pending bindings are tracked per target node across the whole list. Two actions that
            // bind one prefix to different URIs on the same node fail with XUDY0024, even when
            // neither conflicts with the tree.
            if (nsmap == null) {
                nsmap = new IntToIntHashMap();
                newNamespaceBindings.put(targetNode, nsmap);
                nsmap.put(prefixCode, uriCode);
            } else {
                // A value of -1 means the prefix has no pending binding on this node yet.
                short existingUriCode = (short)nsmap.get(prefixCode);
                if (existingUriCode == -1) {
                    nsmap.put(prefixCode, uriCode);
                } else if (existingUriCode != uriCode) {
                    XPathException err = new XPathException("Two updates create conflicting namespace " +
                            "bindings on the same target node");
                    err.setErrorCode("XUDY0024");
                    err.setIsTypeError(false);
                    throw err;
                }
            }
        }
    }

    /**
     * Report an error about a conflict in the update operations being attempted
     * @param action the kind of update attempted, for example "rename"
     * @param errorCode the error code to be reported
     * @param node the node affected by both updates
     */

    private XPathException conflict(String action, String errorCode, NodeInfo node) {
        // Builds the error but does not throw it, so callers write "throw conflict(...)". For
        // elements and attributes, the message includes the node's display name.
        int kind = node.getNodeKind();
        String kindStr = NodeKindTest.toString(kind);
        if (kind == Type.ELEMENT) {
            kindStr =  Err.wrap(node.getDisplayName(), Err.ELEMENT) + " " + kindStr;
        } else if (kind == Type.ATTRIBUTE) {
            kindStr =  Err.wrap(node.getDisplayName(), Err.ATTRIBUTE) + " " + kindStr;
        }
        String msg = "Update conflict: two attempts to " + action + " the same " + kindStr + " node";
        // A line number of -1 means none is known, and the location is left out of the message.
        if (node.getLineNumber() != -1) {
            msg += ". Node at line " + node.getLineNumber() + " of " + node.getSystemId();
        }
        return new XPathException(msg, errorCode);
    }

    /**
     * Checks each element's combined attribute actions for duplicate names and records the
     * element's root as affected.
     */
    private void finalCheck() throws XPathException {
        for (Iterator it = attributeActions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            MutableNodeInfo element = (MutableNodeInfo)e.getKey();
            List actions = (List)e.getValue();
            checkAttributeActions(element, actions);
            affectedTrees.add(element.getRoot());
        }
    }

    /**
     * Execute the pending update list (acting as a PendingUpdateList API operation)
     */

    public synchronized void apply(XPathContext context, int validationMode) throws XPathException {

        // This runs before any update is applied, so an XUDY0021 error leaves every tree
        // unchanged.
        finalCheck();

        // Now perform the updates in the Pending Update List, in batches corresponding to their
        // apply phase.

        for (int phase = 0; phase < 6; phase++) {

            // Phases 0 to 5 run in ascending order, and actions within a phase run in the order
            // they were added. Phase 6 is held back for PUT.
            Collection list = lists[phase];
            if (list != null) {
                for (Iterator iter = list.iterator(); iter.hasNext();) {
                    PendingUpdateAction action = (PendingUpdateAction) iter.next();
                    action.apply(context, affectedTrees);
                }
            }
        }

        // Do attribute actions in a second pass.

        for (Iterator it = attributeActions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            MutableNodeInfo element = (MutableNodeInfo)e.getKey();
            // Attribute actions run after all node-level phases. An element removed in an earlier
            // phase is skipped, and its root is not recorded here.
            if (!element.isDeleted()) {
                List actions = (List)e.getValue();
                applyAttributeActions(element, actions);
                affectedTrees.add(element.getRoot());
            }
        }

        // PUT actions are done last
        Collection list = lists[6];
        // PUT runs after every other change, so the serialized documents reflect all the updates.
        if (list != null) {
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                PendingUpdateAction action = (PendingUpdateAction) iter.next();
                action.apply(context, affectedTrees);
            }
        }
        
        // Reset indexes and clear key caches of the affected documents.

        for (Iterator iter = affectedTrees.iterator(); iter.hasNext();) {
            // Indexes are reset once, after all changes. Roots that are not MutableDocumentInfo
            // are left as they are.
            NodeInfo root = (NodeInfo)iter.next();
            if (root instanceof MutableDocumentInfo) {
                context.getController().getKeyManager().clearDocumentIndexes((DocumentInfo)root);
                ((MutableDocumentInfo)root).resetIndexes();
            }
        }

        // Re-validate the affected trees if strict or lax revalidation is requested

        if (validationMode == Validation.STRICT || validationMode == Validation.LAX) {
            // Any other validationMode value skips revalidation. Each affected root gets its own
            // validator.
            for (Iterator iter = affectedTrees.iterator(); iter.hasNext();) {
                MutableNodeInfo root = (MutableNodeInfo)iter.next();
                InSituValidator validator = new InSituValidator(root, validationMode);
                validator.validate();
            }
        }
    }

    /**
     * Do the final validation checking any actions on the attributes of an element, before the updates
     * are actually applied.
     * @param element the element whose attributes are being changed
     * @param actions the attribute actions to be performed, which may include renaming attributes,
     * deleting attributes, replacing attributes, and inserting attributes.
     * @throws XPathException if a problem with this set of updates is discovered, as described in
     * spec rule XUDY0021.
     */

    private void checkAttributeActions(MutableNodeInfo element, List actions) throws XPathException {
        // Counts attributes by fingerprint. Each existing attribute starts at 1, and absent names
        // default to 0. Deletes and renames subtract one from the old name but never go below 0,
        // so deleting an attribute twice, or both deleting and renaming it, removes it only once.
        IntToIntMap names = new IntToIntHashMap();
        names.setDefaultValue(0);
        AxisIterator attributes = element.iterateAxis(Axis.ATTRIBUTE);
        while (true) {
            NodeInfo att = (NodeInfo)attributes.next();
            if (att == null) break;
            int fp = att.getFingerprint();
            names.put(fp, 1);
        }
        for (Iterator it = actions.iterator(); it.hasNext(); ) {
            PendingUpdateAction action = (PendingUpdateAction)it.next();

            if (action instanceof DeleteAction) {
                int fp = action.getTargetNode().getFingerprint();
                int count = names.get(fp);
                if (count > 0) {
                    names.put(fp, count-1);
                }
            } else if (action instanceof RenameAction) {
                NodeInfo target = action.getTargetNode();
                int fp = target.getFingerprint();
                int count = names.get(fp);
                if (count > 0) {
                    names.put(fp, count-1);
                }
                // Renaming an attribute to its own fingerprint subtracts one and adds one, which
                // leaves the count unchanged.
                fp = ((RenameAction)action).getNewNameCode() & NamePool.FP_MASK;
                count = names.get(fp);
                names.put(fp, count+1);
            } else if (action instanceof ReplaceAttributeAction) {
                NodeInfo target = ((ReplaceAttributeAction)action).getOldAttribute();
                int fp = target.getFingerprint();
                int count = names.get(fp);
                if (count > 0) {
                    names.put(fp, count-1);
                }
                AttributeCollection newNodes = ((ReplaceAttributeAction)action).getNewAttributes();
                for (int i=0; i<newNodes.getLength(); i++) {
                    fp = newNodes.getNameCode(i) & NamePool.FP_MASK;
                    count = names.get(fp);
                    names.put(fp, count+1);
                }
            } else if (action instanceof InsertAttributeAction) {
                int fp = ((InsertAttributeAction)action).getNewNameCode() & NamePool.FP_MASK;
                int count = names.get(fp);
                names.put(fp, count+1);
            }
        }
        for (IntIterator iter = names.keyIterator(); iter.hasNext();) {
            int fp = iter.next();
            int count = names.get(fp);
            // Example: with attributes a and b, renaming a to b gives a=0 and b=2, which fails.
            // Adding a delete of b brings b back to 1, which passes.
            if (count > 1) {
                throw new XPathException("After applying all updates, the element at " +
                        Navigator.getPath(element) + " would have " +
                        (count == 2 ? "two" : count+"") +
                        " attributes named " + element.getNamePool().getClarkName(fp), "XUDY0021");
            }
        }
    }

    /**
     * Do a group of actions against the attributes of one element. The actions are deletions,
     * replacements, renames, and insertions
     * @param element the element whose attributes will be changed
     * @param actions the actions to be applied
     */

    private void applyAttributeActions(MutableNodeInfo element, List actions) {

        // First delete all the attributes

        for (Iterator it = actions.iterator(); it.hasNext();) {
            PendingUpdateAction action = (PendingUpdateAction)it.next();
            if (action instanceof DeleteAction) {
                // Deletions run first, freeing names that later renames, replacements and
                // insertions may reuse.
                MutableNodeInfo target = (MutableNodeInfo)action.getTargetNode();
                target.delete();
            }
        }

        // Then delete the attributes being replaced

        for (Iterator it = actions.iterator(); it.hasNext();) {
            PendingUpdateAction action = (PendingUpdateAction)it.next();
            if (action instanceof ReplaceAttributeAction) {
                // Old attributes are removed before any renames or additions, so a new attribute
                // may take a replaced attribute's name.
                NodeInfo target = ((ReplaceAttributeAction)action).getOldAttribute();
                ((MutableNodeInfo)target).delete();
            }
        }

        // Handle all the rename actions. There is a potential problem caused
        // by renaming one attribute to match the name of another attribute,
        // depending on the order in which the actions are performed. To save the
        // need to reorder the actions, we use a two-step process: if the new name
        // is already used by an attribute, the target is first renamed to a
        // temporary name code not used by any attribute of the element, and is
        // given its final name afterwards

        Map pendingRenames = null;

        for (Iterator it = actions.iterator(); it.hasNext();) {
            PendingUpdateAction action = (PendingUpdateAction)it.next();
            if (action instanceof RenameAction) {
                int nc = ((RenameAction)action).getNewNameCode();

                // The new name is tested by fingerprint, ignoring the rest of the name code.
                if (element.getAttributeValue(nc & NamePool.FP_MASK) != null) {
                    // there's already an attribute with this name: find an unused name
                    int temp = -1;
                    // The temporary name is a bare fingerprint from 1 to 1023 that no attribute of
                    // the element has. It is passed to rename as a name code.
                    for (int n=1; n<1024; n++) {
                        if (element.getAttributeValue(n) == null) {
                            temp = n;
                            break;
                        }
                    }
                    if (temp == -1) {
                        // can't find an unused name within the first thousand names used in the namepool...
                        throw new NamePool.NamePoolLimitException("Element has too many attributes: circular rename limit reached");
                    }

                    // register it to be renamed later
                    if (pendingRenames == null) {
                        pendingRenames = new HashMap();
                    }
                    // Example: swapping a and b. The target name b exists, so a takes temporary
                    // fingerprint n and a->b is deferred. The target name a is now free, so b is
                    // renamed directly. The second step then gives a its name b.
                    pendingRenames.put(action.getTargetNode(), new Integer(nc));
                    nc = temp;
                }
                MutableNodeInfo target = (MutableNodeInfo)action.getTargetNode();
                target.rename(nc);
            }
        }

        // now do the pending second-step renames

        if (pendingRenames != null) {
            // Every deferred rename happens after all the direct ones. HashMap gives no fixed
            // order among the deferred renames.
            for (Iterator it = pendingRenames.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry)it.next();
                MutableNodeInfo target = (MutableNodeInfo)e.getKey();
                target.rename(((Integer)e.getValue()).intValue());
            }
        }

        // now do the replacements

        for (Iterator it = actions.iterator(); it.hasNext();) {
            PendingUpdateAction action = (PendingUpdateAction)it.next();
            if (action instanceof ReplaceAttributeAction) {
                AttributeCollection content = ((ReplaceAttributeAction)action).getNewAttributes();
                for (int i=0; i<content.getLength(); i++) {
                    // New attributes are added with their own type annotations.
                    element.addAttribute(content.getNameCode(i),
                            content.getTypeAnnotation(i),
                            content.getValue(i), 0);
                }
            }
        }

        // Now do the insertions
        for (Iterator it = actions.iterator(); it.hasNext();) {
            PendingUpdateAction action = (PendingUpdateAction)it.next();
            if (action instanceof InsertAttributeAction) {
                InsertAttributeAction insertAction = (InsertAttributeAction)action;
                element.addAttribute(
                        insertAction.getNewNameCode(),
                        insertAction.getNewTypeCode(),
                        insertAction.getNewStringValue(), 0);
            }            
        }

        // Remove the type annotation to reflect the fact that the element has been updated

        element.removeTypeAnnotation();

    }

    /**
     * Returns the live set, not a copy, so later apply steps add to what the caller holds.
     */
    public Set getAffectedTrees() {
		return affectedTrees;
	}
}
