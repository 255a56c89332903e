package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityConstraintReference;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Unique;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.MultiIterator;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * ConstraintChecker - a job of this class is to route pipelined events to listeners. The listeners
 * can be for an IdentityConstraint, or for a Keyref/Key relationship.
 */


public class ConstraintChecker extends WatchManager {

    /**
     * Null means no identity constraint has failed; isInvalid depends on this.
     */
    private StructuredQName errorCode = null;

    // A keyref is prearranged when we encounter the defining element and process
    // the constraints.

    private List<Watch> prearrangedWatches = new ArrayList<Watch>(4);

    /**
     * Constraint selectors are evaluated by XPath, which needs a controller; if the pipeline has
     * none, one is created and stored in the pipeline so later users share it.
     */
    public ConstraintChecker(StartTagBuffer pipe, Configuration config) {
        super(pipe, config);
        Controller controller = pipe.getPipelineConfiguration().getController();
        if (controller == null) {
            controller = new Controller(config, new Executable(config));
            pipe.getPipelineConfiguration().setController(controller);
        }
        XPathContextMajor context = controller.newXPathContext();
        setXPathContext(context);
    }

    /**
     * Set the element declaration and create the watches for the identity constraints
     * defined on this element declaration.
     *
     * @param decl the ElementDecl associated with the current element being processed.
     */

    public void setElementDeclaration(ElementDecl decl) throws XPathException {
        // First, collect watches for all the key references
        Iterator<IdentityConstraintReference> iter = decl.getIdentityConstraints();
        while (iter.hasNext()) {
            IdentityConstraint constraint = iter.next().getTarget();
            if (constraint instanceof KeyRef) {
                RefSelectorWatch watch = new RefSelectorWatch(this, (KeyRef) constraint);
                prearrangedWatches.add(watch);
            }
        }

        iter = decl.getIdentityConstraints();

        while (iter.hasNext()) {
            IdentityConstraint constraint = iter.next().getTarget();
            if (constraint instanceof Unique || constraint instanceof Key) {
                KeySelectorWatch watch = new KeySelectorWatch(this, constraint);
                prearrangedWatches.add(watch);
                // Keyrefs may be active watches from ancestors or prearranged ones on this
                // element; both lists are searched.
                Iterator watches = new MultiIterator(new Iterator[]{watchList.iterator(), prearrangedWatches.iterator()});
                while (watches.hasNext()) {
                    Watch ref = (Watch) watches.next();
                    if (ref instanceof RefSelectorWatch) {
                        int reffp = ((KeyRef) ((RefSelectorWatch) ref).getIdentityConstraint()).getReferFingerprint();
                        // A keyref is linked to a key when its refer fingerprint equals the key's
                        // name fingerprint.
                        if (reffp == constraint.getFingerprint()) {
                            watch.addKeyRef((RefSelectorWatch) ref);
                        }
                    }
                }
            }
        }

    }


    /**
     * Add the prearranged watches to the active watches, then clear the list of
     * prearranged watches.
     */

    protected void addPrearrangedWatches() throws XPathException {
        // Prearranged watches become active together, then the list is emptied so the next element
        // starts with none.
        for (Watch watch : prearrangedWatches) {
            addWatch(watch);
        }
        prearrangedWatches.clear();
    }

    public void setErrorCode(StructuredQName errorCode) {
        this.errorCode = errorCode;
    }

    public StructuredQName getErrorCode() {
        return errorCode;
    }

    public boolean isInvalid() {
        return errorCode != null;
    }

}
