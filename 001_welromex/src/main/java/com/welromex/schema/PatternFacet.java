package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.regex.JRegularExpression;
import net.sf.saxon.functions.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * PatternFacet is a {@link com.welromex.schema.Facet} which corresponds to a
* single xs:pattern in a regular expression facet.
 */

public class PatternFacet extends Facet {

    Configuration config;
	StringValue requiredValue;
    RegularExpression regex;
	boolean noMerge;

	/**
	 * @param config the Configuration
	 */
	public PatternFacet(Configuration config) {
		this.config = config;
	}


    public String getName() {
    	return "pattern";
    }
    
    public String getValue() {
        return requiredValue.getStringValue();
    }
    
    public void setValue(String value)
    throws SchemaException {

        // The text is stored before compiling, so a failed compile still changes getValue while
        // leaving the previous regex in place.
        requiredValue = StringValue.makeStringValue(value);

        try {
            // The flags are empty, so the pattern is compiled with no flags set.
            int flagBits = JRegularExpression.setFlags(new String(""));
            // XML 1.1 character rules unless the configuration uses XML 1.0
            int options = (config.getXMLVersion() == Configuration.XML10) ? 0 : 1;
            regex = new JRegularExpression(value, options, flagBits);
        } catch (XPathException e) {
            throw new SchemaException(e.getMessage());
        }
    }
	
	/**
	 * Set the noMerge indicator. * */
    public void setDoNotMerge(boolean dont) {
        noMerge = dont;
    }
	/**
	 * Get the noMerge indicator setting.
	 */
    public boolean isDoNotMerge() {
        return noMerge;
    }

    public void addBranch(String pat) {
        try {
            // Each side is wrapped in parentheses so that alternation in either pattern cannot
            // bind across the join; for example, "a" followed by "b" becomes "(a)|(b)".
            setValue('(' + getValue() + ")|(" + pat + ')');
        } catch (SchemaException e) {
            // shouldn't happen
            throw new AssertionError(e);
        }

    }

    /**
     * check the restriction of this Facet. Nothing is checked for the pattern facet.
     */
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
    throws SchemaException {
        // the base is assumed to be valid, thus, we don't have to check it
    }

    public boolean testAtomicValue(AtomicValue value) {
        // The match is made against the canonical lexical form, not the text as originally
        // written.
        return regex.matches(value.getCanonicalLexicalRepresentation());
    }

}
