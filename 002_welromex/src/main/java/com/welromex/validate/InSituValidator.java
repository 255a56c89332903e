package com.welromex.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * This class provides in-situ validation, that is, validation of a subtree that is part of a
 * mutable tree, applying the resulting type annotations to the existing nodes.
 */
public class InSituValidator {

    /**
     * Ring of 16 slots indexed by copy order; NodeUpdater finds nodes by locationId modulo 16.
     */
    private MutableNodeInfo[] nodeBuffer = new MutableNodeInfo[16];
    private MutableNodeInfo root;
    private int validationMode;


    public InSituValidator(MutableNodeInfo root, int validationMode) {
        this.root = root;
        this.validationMode = validationMode;
    }

    /**
     * Validate the subtree rooted at the root node
     */

    public void validate() throws XPathException {
        Configuration config = root.getConfiguration();
        SequenceReceiver endPoint = new NodeUpdater();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        endPoint.setPipelineConfiguration(pipe);
        Receiver validator;

        if (root instanceof DocumentInfo) {
            // Documents and elements need different validator entry points.
            validator = config.getDocumentValidator(
                    endPoint, root.getSystemId(), validationMode, 3, null, -1);
        } else {
            validator = config.getElementValidator(
                    endPoint, root.getNameCode(), 0, null, validationMode);
        }

        // The informee numbers each copied element, and that number comes back as the locationId
        // in NodeUpdater.
        pipe.setCopyInformee(new NodeCounter(validator));
        validator.open();
        root.copy(validator, 2, false, 0);
        validator.close();
    }

    /**
     * A CopyInformee used to register each copied element node with an integer ID
     */

    private class NodeCounter implements CopyInformee {

        int counter = 0;

        public NodeCounter(Receiver next) {

        }
        public int notifyElementNode(NodeInfo element) {
            // Slot counter%16 is overwritten by the 17th element after it, so a node must be
            // annotated before that many later elements are copied.
            nodeBuffer[counter % 16] = (MutableNodeInfo)element;
            return counter++;
        }
    }


    /**
     * A Receiver downstream of the validator, which takes the annotation events and applies
     * them to the original nodes
     */

    private class NodeUpdater extends Sink {

        private MutableNodeInfo currentElement;

        public NodeUpdater() {
        }

        @Override
        public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
            // The locationId is the counter value returned by notifyElementNode, which maps back
            // to the original node.
            MutableNodeInfo node = nodeBuffer[locationId % 16];
            node.setTypeAnnotation(typeCode);
            currentElement = node;
        }

        @Override
        public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
            // Property bit 8 marks an attribute the validator added, such as a default value;
            // otherwise the attribute already exists on the node.
            if ((properties & 8) == 0) {
                // preexisting attribute node
                AxisIterator axis = currentElement.iterateAxis((byte) 2);   // attribute axis
                while(true) {
                    NodeInfo att = (NodeInfo)axis.next();
                    if (att != null) {
                        // Matches on the low 20 bits of the name code; if no attribute matches,
                        // nothing is annotated.
                        if (att.getFingerprint() == (nameCode & 0xfffff)) {
                            ((MutableNodeInfo)att).setTypeAnnotation(typeCode);
                            return;
                        }
                    } else {
                        return;
                    }
                }
            } else {
                // attribute not present in the original tree: add it
                currentElement.addAttribute(nameCode, typeCode, value, 0);
            }
        }

        @Override
        public boolean usesTypeAnnotations() {
            return true;
        }

    }


}
