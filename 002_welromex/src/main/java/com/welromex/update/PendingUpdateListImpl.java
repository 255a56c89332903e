/*
 * Gathers update primitives while an updating expression is evaluated, rejects conflicting ones as
 * they arrive, and applies them all later. add routes each action either into a per-phase list
 * indexed by getApplyPhase or, for attribute work, into a per-element list in attributeActions;
 * sets of renamed, replaced and value-replaced nodes catch duplicates, and newNamespaceBindings
 * tracks bindings that actions would add. apply must be called last: finalCheck counts attribute
 * names per element, then phases below PutAction.PHASE run, then attribute actions, then puts.
 * Finally key indexes are cleared and every root gathered in affectedTrees is optionally
 * revalidated.
 */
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
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.MutableDocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceCodeIterator;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Validation;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.sort.IntToIntMap;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
* A Pending Update List is a list of update actions that remains to be applied. The actions
*  are accumulated during the evaluation of an updating expression.
* <p>At the end of evaluating an updating expression the implementation calls the method
*  apply() to apply the updates.</p>
*/

public class PendingUpdateListImpl implements PendingUpdateList {

    private Configuration config;
    /**
     * One list per phase, indexes 0 to PutAction.PHASE; each is created lazily in add, so unused
     * phases stay null and apply skips them, and puts sit in the last slot.
     */
    private List<PendingUpdateAction>[] lists = new ArrayList[PutAction.PHASE+1];
    /**
     * Roots of changed trees, filled by finalCheck, by actions during apply and by the attribute
     * pass, then used for index clearing and revalidation.
     */
    private Set<MutableNodeInfo> affectedTrees = new HashSet<MutableNodeInfo>();
    /**
     * Targets already renamed; a second rename of the same node raises XUDY0015.
     */
    private Set<NodeInfo> renamedNodes = new HashSet<NodeInfo>();
    /**
     * Nodes already replaced, including old attributes from ReplaceAttributeAction; a repeat
     * raises XUDY0016.
     */
    private Set<NodeInfo> replacedNodes = new HashSet<NodeInfo>();
    /**
     * Deleted nodes are added without a duplicate check, so deleting one node twice raises no
     * error.
     */
    private Set<NodeInfo> deletedNodes = new HashSet<NodeInfo>();
    /**
     * Nodes whose value is already replaced; a repeat raises XUDY0017.
     */
    private Set<NodeInfo> replacedValueNodes = new HashSet<NodeInfo>();
    /**
     * Per target node, prefix code to URI code for bindings that pending actions introduce,
     * compared with each later action on the same node.
     */
    private Map<NodeInfo, IntToIntMap> newNamespaceBindings = new HashMap<NodeInfo, IntToIntMap>();
    /**
     * URIs already passed to addPutAction; a repeat raises XUDY0031.
     */
    private Set<String> putURIs = new HashSet<String>();
    /**
     * Per element, its attribute-level actions (insert, replace, rename or delete of attributes),
     * kept apart so they are checked together in finalCheck and applied together after the phase
     * lists.
     */
    private Map<NodeInfo, List<PendingUpdateAction>> attributeActions = new HashMap<NodeInfo, List<PendingUpdateAction>>();

	/**
	 * Construct a pending update list
     * @param config the Saxon configuration
	 */

    public PendingUpdateListImpl(Configuration config) {
        this.config = config;
    }

    /**
     * Add a primitive to the pending update list, checking for errors.
     * @param action the action to add
     * @throws net.sf.saxon.trans.XPathException if the action conflicts with an action already in the list
     */

    public void add(PendingUpdateAction action) throws XPathException {
        NamePool pool = config.getNamePool();
        int phase = action.getApplyPhase();
        // The phase list is created even for actions that end up only in attributeActions, so an
        // empty list may exist; apply copes with that.
        if (lists[phase] == null) {
            lists[phase] = new ArrayList<PendingUpdateAction>(4);
        }
        if (action instanceof RenameAction) {
            // Set.add returns false for a node already present, which is how the duplicate is
            // detected.
            boolean added = renamedNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("rename", "XUDY0015", action.getTargetNode());
            }

            int nameCode = ((RenameAction)action).getNewNameCode();
            int nsCode = pool.getNamespaceCode(nameCode);
            NodeInfo targetNode = action.getTargetNode();
            int nodeKind = targetNode.getNodeKind();
            // An attribute rename becomes an attribute action on its parent element and is
            // namespace-checked against that element; for a processing instruction the target is
            // nulled so the namespace check is skipped.
            if (nodeKind == Type.ATTRIBUTE) {
                NodeInfo parent = targetNode.getParent();
                addAttributeAction(parent, action);
                targetNode = parent;
            } else if (nodeKind == Type.PROCESSING_INSTRUCTION) {
                targetNode = null;
            }

            checkForNamespaceConflict(targetNode, nodeKind, nsCode, action);
            // Attribute renames live only in attributeActions, never in a phase list, so they are
            // applied once.
            if (nodeKind != Type.ATTRIBUTE) {
                lists[phase].add(action);
            }

        } else if (action instanceof ReplaceNodeAction) {
            boolean added = replacedNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("replace", "XUDY0016", action.getTargetNode());
            }
            lists[phase].add(action);

        } else if (action instanceof ReplaceAttributeAction) {
            NodeInfo element = action.getTargetNode();
            NodeInfo oldAtt = ((ReplaceAttributeAction) action).getOldAttribute();
            // The duplicate check is on the old attribute node, not the element, so several
            // attributes of one element can each be replaced once.
            boolean added = replacedNodes.add(oldAtt);
            if (!added) {
                throw conflict("replace", "XUDY0016", oldAtt);
            }
            addAttributeAction(element, action);
            // check consistency of attribute names
            int fp = oldAtt.getNameCode()&0xFFFFF;
            AttributeCollection newAtts = ((ReplaceAttributeAction) action).getNewAttributes();
            for (int i=0; i<newAtts.getLength(); i++) {
                int newNameCode = newAtts.getNameCode(i);
                int newfp = newNameCode & 0xFFFFF;
                if (newfp != fp) {
                    int nsCode = pool.getNamespaceCode(newNameCode);
                    checkForNamespaceConflict(element, Type.ATTRIBUTE, nsCode, action);
                }
            }

        } else if (action instanceof ReplaceValueAction) {
            boolean added = replacedValueNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("replace the value of", "XUDY0017", action.getTargetNode());
            }
            lists[phase].add(action);

        } else if (action instanceof InsertAttributeAction) {
            // Inserted attributes get no duplicate check here; clashing names are caught by
            // checkAttributeActions during finalCheck.
            int nameCode = ((InsertAttributeAction)action).getNewNameCode();
            int nsCode = pool.getNamespaceCode(nameCode);
            NodeInfo targetNode = action.getTargetNode();
            addAttributeAction(targetNode, action);
            checkForNamespaceConflict(targetNode, Type.ATTRIBUTE, nsCode, action);

        } else if (action instanceof InsertAction) {
            lists[phase].add(action);
        } else if (action instanceof DeleteAction) {
            NodeInfo targetNode = action.getTargetNode();
            deletedNodes.add(targetNode);
            // An attribute delete goes to its parent's attribute list; a parentless attribute is
            // only recorded in deletedNodes and is never queued.
            if (targetNode.getNodeKind() == Type.ATTRIBUTE) {
                NodeInfo parent = targetNode.getParent();
                if (parent != null) {
                    addAttributeAction(parent, action);
                }
            } else {
                lists[phase].add(action);
            }

        } else if (action instanceof PutAction) {
            // Puts land in the last phase slot; URI uniqueness is checked in addPutAction, not
            // here.
            lists[phase].add(action);
        }
    }

    /**
     * Groups actions by owning element, creating the per-element list on first use.
     */
    private void addAttributeAction(NodeInfo element, PendingUpdateAction action) {
        List<PendingUpdateAction> actions = (List<PendingUpdateAction>)attributeActions.get(element);
        if (actions == null) {
            actions = new ArrayList<PendingUpdateAction>(2);
            attributeActions.put(element, actions);
        }
        actions.add(action);
    }

	/** Add a primitive representing the "put" operation to the list (used to write a document
     * to storage)
     * @param node the node to be stored
     * @param uri the URI of the document to be written
     * @param originator the expression that was used to write to the document, for diagnostics
     * @throws XPathException if this update fails
     */

    public void addPutAction(NodeInfo node, String uri, Expression originator) throws XPathException {
        // Set.add fails for a URI already used, so a second put to that URI is rejected before any
        // action is built.
        if (!putURIs.add(uri)) {
            XPathException err1 = new XPathException("Cannot put() two documents to the same URI (" + uri + ")");
            err1.setErrorCode("XUDY0031");
            err1.setIsTypeError(false);
            err1.setLocator(originator);
            throw err1;
        }
        PutAction action = new PutAction(node, uri);
        action.setOriginator(originator);
        add(action);
    }

    /**
     * Check namespace constraints
     * @param targetNode the target of the update, if any; null if the nodeKind is PROCESSING_INSTRUCTION
     * @param nsCode the namespace code of the namespace binding to be added
     * @param nodeKind the node kind of the new node or action
     * @param action the action being added to the list
     * @throws XPathException in the case of a namespace constraint violation
     */

    private void checkForNamespaceConflict(NodeInfo targetNode, int nodeKind, int nsCode, PendingUpdateAction action) throws XPathException{
        // Skipped for a null target and for non-element names whose prefix code (the upper 16
        // bits) is zero; element names are always checked.
        if (targetNode != null && (nodeKind == Type.ELEMENT || (nsCode & ~0xFFFF) != 0)) {
            // nsCode packs the prefix code in its upper 16 bits and the URI code in its lower 16,
            // so 0x00030007 gives prefix 3 and URI 7.
            int prefixCode = nsCode >> 16;
            int uriCode = (nsCode&0xFFFF);
            // Check the namespace code against the in-scope namespaces of the target node.
            IntIterator iter = NamespaceCodeIterator.iterateNamespaces(targetNode);
            while (iter.hasNext()) {
                int oldNsCode = iter.next();
                if (oldNsCode >> 16 == prefixCode) {
                    // The same prefix bound to a different non-zero URI code is a conflict; an
                    // existing binding with URI code 0 never counts as one.
                    if ((oldNsCode & 0xFFFF) != 0 && (oldNsCode & 0xFFFF) != uriCode) {
                        XPathException err1 = new XPathException("An update action creates a namespace binding that conflicts with an existing namespace binding on the same target element");
                        err1.setErrorCode("XUDY0023");
                        err1.setIsTypeError(false);
                        err1.setLocator(action.getOriginator());
                        throw err1;
                    }
                }
            }
            // Check the namespace code against the new namespace bindings from other updates.
            IntToIntMap nsmap = newNamespaceBindings.get(targetNode);
            if (nsmap == null) {
                nsmap = new IntToIntHashMap();
                newNamespaceBindings.put(targetNode, nsmap);
                nsmap.put(prefixCode, uriCode);
            } else {
                // A stored value that casts to -1 is treated as unbound and overwritten; a
                // different stored code raises XUDY0024, and an equal one is accepted.
                short existingUriCode = (short)nsmap.get(prefixCode);
                if (existingUriCode == -1) {
                    nsmap.put(prefixCode, uriCode);
                } else if (existingUriCode != uriCode) {
                    XPathException err1 = new XPathException("Two updates create conflicting namespace bindings on the same target node");
                    err1.setErrorCode("XUDY0024");
                    err1.setIsTypeError(false);
                    throw err1;
                }
            }
        }
    }

    /**
     * Builds the XUDY0015/16/17 error; elements and attributes get their wrapped display name
     * before the kind word, and the line and system id are appended when the node has a line
     * number.
     */
    private XPathException conflict(String action, String errorCode, NodeInfo node) {
        int kind = node.getNodeKind();
        String kindStr = NodeKindTest.toString(kind);
        if (kind == Type.ELEMENT) {
            kindStr = Err.wrap(node.getDisplayName(), Err.ELEMENT) + ' ' + kindStr;
        } else if (kind== Type.ATTRIBUTE) {
            kindStr = Err.wrap(node.getDisplayName(), Err.ATTRIBUTE) + ' ' + kindStr;
        }
        String msg = "Update conflict: two attempts to " + action + " the same " + kindStr + " node";
        if (node.getLineNumber()!= -1) {
            msg += (". Node at line " + node.getLineNumber() + " of " + node.getSystemId());
        }
        return new XPathException(msg, errorCode);
    }

    /**
     * Checks attribute name counts per element before anything is changed, so an XUDY0021 leaves
     * every tree as it was; each such element's root is also recorded as affected.
     */
    private void finalCheck() throws XPathException {
        for (NodeInfo element : attributeActions.keySet()) {
            checkAttributeActions((MutableNodeInfo)element, attributeActions.get(element));
            affectedTrees.add((MutableNodeInfo)element.getRoot());
        }
    }

    /**
	 * Execute the updates in the pending update list.
     * @param context the dynamic context for the XPath expression
     * @param validationMode integer code to say whether or not the updates need re-validating
     *
	 * @throws net.sf.saxon.trans.XPathException
	 */

    public synchronized void apply(XPathContext context, int validationMode) throws XPathException {
        // finalCheck must come first so a conflict aborts before any tree is touched.
        finalCheck();
        // apply the updates to the trees, phase by phase
        for (int phase=0; phase<PutAction.PHASE; phase++) {
            Collection<PendingUpdateAction> list = lists[phase];
            if (list != null) {
                Iterator<PendingUpdateAction> iter = list.iterator();
                while (iter.hasNext()) {
                    PendingUpdateAction action = (PendingUpdateAction)iter.next();
                    action.apply(context, affectedTrees);
                }
            }
        }

        // apply the updates to attributes
        for (NodeInfo element : attributeActions.keySet()) {
            // Elements deleted in an earlier phase are skipped, so their attribute actions are
            // dropped and their roots are not added here.
            if (!((MutableNodeInfo)element).isDeleted()) {
                applyAttributeActions((MutableNodeInfo)element, attributeActions.get(element));
                affectedTrees.add((MutableNodeInfo)element.getRoot());
            }
        }

        // Now put any documents that need to be put
        Collection<PendingUpdateAction> list = lists[PutAction.PHASE];
        // Puts run last, so written documents include every node and attribute change.
        if (list != null) {
            Iterator<PendingUpdateAction> iter = list.iterator();
            while (iter.hasNext()) {
                PendingUpdateAction action = (PendingUpdateAction)iter.next();
                action.apply(context, affectedTrees);
            }
        }

        // Clear the indexes of affected documents
        Iterator<MutableNodeInfo> iter = affectedTrees.iterator();
        while (iter.hasNext()) {
            NodeInfo root = iter.next();
            // Only document-rooted trees have their key indexes cleared and reset; a tree rooted
            // at any other node is left alone.
            if (root instanceof MutableDocumentInfo) {
                context.getController().getKeyManager().clearDocumentIndexes((DocumentInfo)root);
                ((MutableDocumentInfo)root).resetIndexes();
            }
        }

        // Revalidate any affected trees as requested
        if (validationMode == Validation.STRICT || validationMode == Validation.LAX) {
            Iterator<MutableNodeInfo> rootIterator = affectedTrees.iterator();
            while (rootIterator.hasNext()) {
                MutableNodeInfo root = rootIterator.next();
                InSituValidator validator = new InSituValidator(root, validationMode);
                validator.validate();
            }
        }

    }

    /**
     * Simulates the changes as counts per fingerprint: 1 for each existing attribute, minus one
     * for deletes, renames away and replaced attributes, plus one for each new name. With existing
     * a and b, renaming a to b gives a 0 and b 2, which raises XUDY0021.
     */
    private void checkAttributeActions(MutableNodeInfo element, List<PendingUpdateAction> actions) throws XPathException {
        IntToIntMap names = new IntToIntHashMap();
        // Default 0 makes a fingerprint seen for the first time start from zero.
        names.setDefaultValue(0);
        AxisIterator attributes = element.iterateAxis(Axis.ATTRIBUTE);
        NodeInfo att;
        while (true) {
            att = (NodeInfo)attributes.next();
            if (att == null) {
                break;
            }
            names.put(att.getFingerprint(), 1);
        }

        for (PendingUpdateAction action : actions) {
            if (action instanceof DeleteAction) {
                int fp = action.getTargetNode().getFingerprint();
                int count = names.get(fp);
                // Counts never go below zero, even when an action names an attribute that is not
                // present.
                if (count > 0) {
                   names.put(fp, count-1);
                }

            } else if (action instanceof RenameAction) {
                int fp = action.getTargetNode().getFingerprint();
                int count = names.get(fp);
                if (count > 0) {
                   names.put(fp, count-1);
                }
                fp = ((RenameAction)action).getNewNameCode() & 0xFFFFF;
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
                    fp = newNodes.getNameCode(i) & 0xFFFFF;
                    count = names.get(fp);
                    names.put(fp, count+1);
                }

            } else if (action instanceof InsertAttributeAction) {
                int fp = ((InsertAttributeAction)action).getNewNameCode() & 0xFFFFF;
                int count = names.get(fp);
                names.put(fp, count+1);

            }
        }
        IntIterator iter = names.keyIterator();
        while (iter.hasNext()) {
            int fp = iter.next();
            int count = names.get(fp);
            if (count > 1) {
                // A count of 2 prints as "two"; higher counts print as digits.
                throw new XPathException("After applying all updates, the element at " + Navigator.getPath(element) +
                    " would have " + (count==2 ? "two" : count) + " attributes named " +
                        element.getNamePool().getClarkName(fp), "XUDY0021");
            }
        }
    }

    /**
     * Order matters: deletions and replaced attributes are removed first to free names, renames
     * follow, then additions from replace and insert actions.
     */
    private void applyAttributeActions(MutableNodeInfo element, List<PendingUpdateAction> actions) {

        // delete anything that needs deleting

        for (Iterator<PendingUpdateAction> iter = actions.iterator(); iter.hasNext();) {
            PendingUpdateAction action = iter.next();
            if (action instanceof DeleteAction) {
                ((MutableNodeInfo)action.getTargetNode()).delete();
            }
        }
        for (Iterator<PendingUpdateAction> iter = actions.iterator(); iter.hasNext();) {
            PendingUpdateAction action = iter.next();
            if (action instanceof ReplaceAttributeAction) {
                NodeInfo target = ((ReplaceAttributeAction)action).getOldAttribute();
                ((MutableNodeInfo)target).delete();
            }
        }

        // To handle swap-name actions, we first look for colliding attribute names

        Map<MutableNodeInfo, Integer> pendingRenames = null;
        for (Iterator<PendingUpdateAction> iter = actions.iterator(); iter.hasNext();) {
            PendingUpdateAction action = iter.next();
            if (action instanceof RenameAction) {
                int nc = ((RenameAction)action).getNewNameCode();
                // A rename onto a name still present on the element could collide, as when
                // swapping a and b.
                if (element.getAttributeValue(nc&0xFFFFF) != null) {
                    // there's a potential name collision, set the attribute name to something else
                    // temporarily
                    int freeCode = -1;
                    // The temporary name is the first code from 1 to 1023 for which the element
                    // has no attribute.
                    for (int n=1; n<1024; n++) {
                        if (element.getAttributeValue(n) == null) {
                            freeCode = n;
                            break;
                        }
                    }
                    if (freeCode == -1) {
                        throw new NamePool.NamePoolLimitException("Element has too many attributes: circular rename limit reached");
                    }
                    if (pendingRenames == null) {
                        pendingRenames = new HashMap<MutableNodeInfo, Integer>();
                    }
                    // Keeps the real new name for a second pass. For a→b and b→a: a is parked
                    // under a free code, b then becomes a, and the parked node becomes b.
                    pendingRenames.put((MutableNodeInfo)action.getTargetNode(), nc);
                    nc = freeCode;
                }
                ((MutableNodeInfo)action.getTargetNode()).rename(nc);
            }
        }
        if (pendingRenames != null) {
            for (MutableNodeInfo att: pendingRenames.keySet()) {
                att.rename((Integer)pendingRenames.get(att));
            }
        }

        // now add any attributes generated by replace actions

        for (Iterator<PendingUpdateAction> iter = actions.iterator(); iter.hasNext();) {
            PendingUpdateAction action = iter.next();
            if (action instanceof ReplaceAttributeAction) {
                AttributeCollection content = ((ReplaceAttributeAction)action).getNewAttributes();
                for (int i=0; i<content.getLength(); i++) {
                    // Replacement attributes keep their own type annotations and are added with
                    // properties 0.
                    element.addAttribute(content.getNameCode(i), content.getTypeAnnotation(i), content.getValue(i), 0);
                }
            }
        }

        // now insert any attributes from insert-into actions

        for (Iterator<PendingUpdateAction> iter = actions.iterator(); iter.hasNext();) {
            PendingUpdateAction action = iter.next();
            if (action instanceof InsertAttributeAction) {
                InsertAttributeAction insertAction = (InsertAttributeAction)action;
                element.addAttribute(
                        insertAction.getNewNameCode(), insertAction.getNewTypeCode(),
                        insertAction.getNewStringValue(), 0);
            }
        }

        // Runs even when the only changes were deletions, so any attribute action leaves the
        // element without a type annotation.
        element.removeTypeAnnotation();

    }

    /**
     * Returns the live set rather than a copy; it holds every affected root only after apply has
     * run.
     */
    public Set getAffectedTrees() {
        return affectedTrees;
    }

}
