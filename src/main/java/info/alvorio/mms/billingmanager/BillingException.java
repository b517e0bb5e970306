/*
 * Checked billing failure that keeps its message in its own field; the two-argument form also
 * records the cause.
 */
package info.alvorio.mms.billingmanager;

class BillingException extends Exception {

    String message;

    public BillingException(String message) {
        this.message = message;
    }

    public BillingException(String message, Throwable cause) {
        super(cause);
        this.message = message;
    }
}
