/*
 * Checked exception that wraps a BillingResult. The int-and-message constructors build the result,
 * and all four funnel into the last, which uses the result's message as the exception message and
 * keeps the result for getResult; the cause may be null.
 */
package com.zensalin.screenrecorder.vending;

public class IabException extends Exception {
    private static final long serialVersionUID = 7357855356208009145L;
    BillingResult mResult;

    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public IabException(BillingResult r) {
        this(r, null);
    }

    public IabException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public BillingResult getResult() {
        return mResult;
    }
}
