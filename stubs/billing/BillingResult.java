// Stand-in for the billing service's result (see BillingHelper and README).
package billing;

public class BillingResult {

    private final boolean success;
    private final String message;

    BillingResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    public String getMessage() {
        return message;
    }
}
