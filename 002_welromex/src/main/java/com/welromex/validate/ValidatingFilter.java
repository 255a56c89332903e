package com.welromex.validate;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.SaxonLocator;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * ValidatingFilter is the base class used for components in a TypedReceiver
 * pipeline that perform some validation or type annotation operation but that do not
 * validate the tree structure. It is able to recover from validation errors. 
 *
 */

public class ValidatingFilter extends ProxyReceiver {

    private boolean invalid;
    private String errorCode;

    /**
     * Set the error code to be used for reporting errors
     * @param errorCode the error code
     */

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Get the error code to be used for reporting errors
     * @return the error code (or null if not defined)
     */

    protected String getErrorCode() {
        return errorCode;
    }

    /**
     * Set whether the validation of the document was unsuccessful
     */

    protected void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * Determine whether the invalid flag is set
     * @return true if the validation was unsuccessful
     */

    protected boolean isInvalid() {
        return invalid;
    }

    public boolean usesTypeAnnotations() {
        return false;
    }

    /**
    * Report a validation error
    * @param err The validation exception containing details of the error
    * @param issueComment In the case of a validating filter, the validation process can recover.
    * If issueComment is set to true, we indicate this by outputting a comment into the result tree
    * @param locationId identifies the location of the validator instruction (not necessarily the
    * location in the data) - but this is rarely used
    */

    protected void reportValidationError(ValidationException err, boolean issueComment, int locationId)
            throws XPathException {

        PipelineConfiguration pipe = getPipelineConfiguration();
        SaxonLocator locator =
                    ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider());
        err.setSourceLocator(locator);        
        err.setErrorCode(errorCode);
        ErrorListener listener = pipe.getErrorListener();
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            // In recovery mode the error is only passed to error() and processing continues. The
            // filter is then marked invalid, so that reportIfInvalid can fail at the end.
            if (pipe.isRecoverFromValidationErrors() || pipe.getParseOptions().isContinueAfterValidationErrors()) {
                listener.error(err);
                // return normally
            } else {
                listener.fatalError(err);
                err.setHasBeenReported(true);
                // fatalError returning normally still ends processing, because the exception is
                // thrown here.
                throw err;
            }
        } catch (TransformerException e) {
            err.setHasBeenReported(true);
            if (e instanceof ValidationException) {
                throw (ValidationException) e;
            } else if (e.getException() instanceof ValidationException) {
                throw (ValidationException)e.getException();
            } else {
                throw new ValidationException(e);
            }
        }
        setInvalid(true);
        if (issueComment) {
            // The comment makes the recovered error visible in the result tree.
            comment("\nVALIDATION ERROR: " + err.getMessage() + '\n', locationId, 0);
        }
    }

    /**
     * This is the summary failure after recoverable errors. It uses the error code set on the
     * filter if there is one, otherwise XTTE1510 under XSLT and XQDY0027 for every other host
     * language.
     */
    protected void reportIfInvalid() throws ValidationException {
        if (isInvalid()) {
            ValidationException err = new ValidationException("One or more validation errors were reported");
            
            if (getErrorCode() != null) {
                err.setErrorCode(getErrorCode());
            } else {
                err.setErrorCode(getPipelineConfiguration().getHostLanguage() == Configuration.XSLT ? "XTTE1510" : "XQDY0027");
            }

            throw err;
        }
    }

}
