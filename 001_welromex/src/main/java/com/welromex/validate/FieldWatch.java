package com.welromex.validate;

import com.welromex.stream.om.FleetingNode;
import com.welromex.stream.watch.Watch;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * This class represents a field in a constraint, for example xsd:key.
 */

public class FieldWatch extends AbstractWatch implements Watch {

    private SelectorWatch parentWatch;
    private Value[] currentRow;
    private int column;

    /**
     * Construct a field watch
     * @param parentWatch the SelectorWatch from which this FieldWatch gets its data
     * @param selection pattern to define the nodes selected by the field
     * @param currentRow the current row in the table
     * @param column the column in the current row to contain the value
     */

    public FieldWatch(SelectorWatch parentWatch, Pattern selection, Value[] currentRow, int column) {
        // Passed on to every FieldChecker created, together with currentRow and column.
        this.parentWatch = parentWatch;
        setSelection(selection);
        this.currentRow = currentRow;
        this.column = column;
    }

    /**
     * Receive notification that a Collector should start to collect the nodes of this
     * document fragment, which is selected by this watch
     * @param startNode the start node itself
     * @param locationId event location ID
     * @return an event receiver to collect the events
     */

    public Receiver startSelectedParentNode(FleetingNode startNode, int locationId) throws XPathException {
        // A new checker is made for each selected element, so depth and buffer state never carry
        // over from one element to the next.
        FieldChecker fc = new FieldChecker(parentWatch, getSelection(), currentRow, column);
        fc.setPipelineConfiguration(getPipelineConfiguration());
        fc.setNamespaceResolver(getNamespaceResolver());
        return fc;
    }

    /**
     * Nothing to do here: the FieldChecker adds its value itself when the selected element ends.
     */
    public void endSelectedParentNode(int locationId) throws ValidationException {
    }

    public void notifySelectedLeafNode(FleetingNode startNode, int locationId) throws XPathException {
        // Leaf nodes such as attributes are handled right away, and the checker is then discarded.
        FieldChecker fc = new FieldChecker(parentWatch, getSelection(), currentRow, column);
        fc.setPipelineConfiguration(getPipelineConfiguration());
        fc.setNamespaceResolver(getNamespaceResolver());
        fc.notifySelectedAttribute(startNode, locationId);
    }
}
