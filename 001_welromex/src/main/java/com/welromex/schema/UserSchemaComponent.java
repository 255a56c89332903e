package com.welromex.schema;

import java.util.Stack;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
* UserSchemaComponent identifies SchemaComponent objects that can be both used and created by the user.<br>
* (Note that "user" generally means someone who is using the Java API: the applications programmer)
*/

public interface UserSchemaComponent extends SchemaComponent {

    /**
    * Fixup the object's internal references
     * @return true if a fixup is still required, that is, if some references could not yet be resolved
    */

    boolean fixup(SchemaCompiler compiler) throws SchemaException;

    /**
     * Examine the type to see if it contains a circular definition. At present only named particles
     * (model group and attribute group definitions) can be part of a cycle, so only these are
     * checked. As the definitions are not actually traversed in order to do the top-level check,
     * we can be sure that the depth of recursion reflects reference structure and not content structure.
     * @param referees the stack of referees that currently, link this type to itself
     * @param compiler used to throw an exception describing the circularity if found
     */

    void lookForCycles(Stack referees, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException;

    /**
     * Validate the schema component
     * @return true if the validation succeeded.
     */

    boolean validate(SchemaCompiler compiler) throws SchemaException;

    /**
    * Elaborate the object
     * @param compiler the schema compiler
    */

    void elaborate(SchemaCompiler compiler) throws SchemaException;


}
