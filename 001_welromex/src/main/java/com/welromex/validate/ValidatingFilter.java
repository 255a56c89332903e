package com.welromex.validate;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.SaxonLocator;
import net.sf.saxon.event.SourceLocationProvider;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * This class is a superclass for modules that perform validation. It deals with the common
 * handling of errors flagged: handling the ErrorListener, adding comments
 * to the result tree, and knowing whether any validation errors were found.
 */

public class ValidatingFilter extends ProxyReceiver {

    /**
     * Holds the severity of the most recent error, not the highest; a later call overwrites an
     * earlier one.
     */
    private int invalidity;   // 0 for valid, otherwise a validation failure severity
    private String errorCode = null;

    /**
     * Set error code to be returned in the event of a validation error
     * @param errorCode the error code to be used
    */

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Get error code to be returned in the event of a validation error
     * @return the error code to be used
     */

    protected String getErrorCode() {
        return this.errorCode;
    }

    /**
     * Record that an error has been detected
     */
    protected void setInvalidity(int v) {
        invalidity = v;
    }

    /**
     * Get the invalidity code if validation failed
     */

    protected int getInvalidity() {
        return invalidity;
    }

    /**
     * Ask if the document is invalid
     * @return true if any validation error was reported
     */

    protected boolean isInvalid() {
        return invalidity != 0;
    }

    /**
     * Ask whether this Receiver (or any subsidiary Receiver) makes any use of the type annotations
     * supplied on element and attribute events.
     * @return false: the caller may supply untyped nodes instead of supplying the type annotation
     */

    @Override
    public boolean usesTypeAnnotations() {
        return false;
    }

    /**
     * Report a validation error.
     * @param err The actual validation failure
     * @param issueComment If true, then a comment is added to the result tree if the configuration so
     * requires.
     * @param locationId The locationId of the source node where the error occurred
     * @param severity the severity code recorded as the invalidity
     * @throws XPathException if the error is fatal, or if the ErrorListener decides
     * to escalate the error.
     */

    protected void reportValidationError(ValidationException err, boolean issueComment, int locationId, int severity)
    throws XPathException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        SaxonLocator locator = getSourceLocator(locationId, pipe.getLocationProvider());
        err.setSourceLocator(locator);
        err.setErrorCode(errorCode);
        ErrorListener listener = pipe.getErrorListener();
        if (listener==null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            // Without the continue option, the first validation error is fatal: it is thrown after
            // the listener sees it, so nothing below runs.
            if (!pipe.getParseOptions().isContinueAfterValidationErrors()) {
                listener.fatalError(err);
                // Marking the error as reported before throwing keeps outer callers from passing
                // it to the listener a second time.
                err.setHasBeenReported(true);
                // prevent the error being re-reported by the outermost call to transform()
                throw err;     // this is a ValidationException already
            } else {
                listener.error(err);
            }
        } catch (TransformerException e) {
            err.setHasBeenReported(true);
            // the listener threw an exception; mark the error as reported so that
            // a second copy is not sent to the listener
            if (e instanceof ValidationException) {
                // Errors thrown by the listener are always rethrown as ValidationException,
                // unwrapping one level where the listener wrapped one.
                throw (ValidationException)e;
            } else if (e.getException() instanceof ValidationException) {
                throw (ValidationException)e.getException();
            } else {
                throw new ValidationException(e);
            }
        }
        // Only reached in continue mode when the listener returned normally; the error is then
        // recorded so reportIfInvalid can fail at the end.
        setInvalidity(severity);
        if (issueComment && pipe.getParseOptions().isAddCommentsAfterValidationErrors()) {
            // The comment is inserted into the output stream at the point of the error, bracketed
            // by newlines so it stands on its own lines.
            comment("\nVALIDATION ERROR: " + err.getMessage() + '\n', locationId, 0);
        }
    }

    /**
     * Issue an error if validation failed
     * @throws net.sf.saxon.type.ValidationException
     */

    protected void reportIfInvalid() throws ValidationException {
        if (isInvalid()) {
            ValidationException err = new ValidationException(
                    "One or more validation errors were reported");
            if (getErrorCode() != null) {
                err.setErrorCode(getErrorCode());
            } else {
                // Without an explicit code, XSLT and XQuery each get their own standard type-error
                // code for a failed validation.
                err.setErrorCode(
                        getPipelineConfiguration().getHostLanguage() == Configuration.XSLT ?
                        "XTTE1510" : "XQDY0027");
            }
            throw err;
        }

    }


    /**
     * Get the location of an event for a validation error. The library's getSourceLocator gives an
     * empty locator for a SourceLocationProvider (such as its LocationCopier), so that kind of
     * provider is read directly.
     * @param locationId the location identifier of the event
     * @param provider the pipeline's location provider
     * @return the locator
     */

    public static SaxonLocator getSourceLocator(long locationId, LocationProvider provider) {
        return provider instanceof SourceLocationProvider ?
                new ExpressionLocation(provider, locationId) :
                ExpressionLocation.getSourceLocator(locationId, provider);
    }
}
