/*
 * Holds integer codes 801 to 807 that tell the XML Schema symbol spaces apart, so one name
 * fingerprint can refer to different components depending on its space. The class is abstract and
 * its constructor private, so it is never instantiated.
 */
package com.welromex.schema;

/**
 * Constants representing the symbol spaces of the XML Schema model
 */
public abstract class SymbolSpace {

    public static final int ELEMENT = 801;
    public static final int ATTRIBUTE = 802;
    public static final int TYPE = 803;
    public static final int GROUP = 804;
    public static final int ATTRIBUTE_GROUP = 805;
    public static final int NOTATION = 806;
    public static final int IDENTITY_CONSTRAINT = 807;

    private SymbolSpace() {}

    /**
     * Maps a code to the lowercase name used in messages. Any other value yields null, which then
     * prints as "null" when concatenated.
     */
    public static String getSymbolSpaceName(int s) {
        switch (s) {
            case ELEMENT:
                return "element";
            case ATTRIBUTE:
                return "attribute";
            case TYPE:
                return "type";
            case GROUP:
                return "group";
            case ATTRIBUTE_GROUP:
                return "attributeGroup";
            case NOTATION:
                return "notation";
            case IDENTITY_CONSTRAINT:
                return "identityConstraint";
            default:
                return null;
        }
    }
}
