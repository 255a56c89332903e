package com.welromex.stream.om;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * The document node of a streamed document. IDs cannot be looked up, because the elements
 * carrying them are not retained.
 */
public class FleetingDocumentNode extends FleetingNode implements DocumentInfo {

    /**
     * Keyed by entity name; declaring a name again replaces the earlier pair. Each array is
     * {systemId, publicId}.
     */
    private Map<String, String[]> unparsedEntities = new HashMap<String, String[]>();
    /**
     * Created on the first setUserData.
     */
    private Map<String, Object> userData;

    public FleetingDocumentNode(Configuration config) {
        // Unnamed, unannotated, with no value and no parent, so the node draws a fresh document
        // number from the configuration.
        super(config, Type.DOCUMENT, -1, -1, null, null);
    }

    /**
     * Record an unparsed entity declared in the document
     * @param name the entity name
     * @param systemId the system identifier of the entity
     * @param publicId the public identifier of the entity, may be null
     */
    public void setUnparsedEntity(String name, String systemId, String publicId) {
        unparsedEntities.put(name, new String[]{systemId, publicId});
    }

    public NodeInfo selectID(String id, boolean getParent) {
        // Always null, for any id.
        return null;
    }

    public Iterator<String> getUnparsedEntityNames() {
        return unparsedEntities.keySet().iterator();
    }

    public String[] getUnparsedEntity(String name) {
        return unparsedEntities.get(name);
    }

    public void setUserData(String key, Object value) {
        if (userData == null) {
            userData = new HashMap<String, Object>();
        }
        // A null value removes the key, so getUserData then returns null.
        if (value == null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }
    }

    public Object getUserData(String key) {
        return userData == null ? null : userData.get(key);
    }
}
