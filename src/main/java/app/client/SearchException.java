/*
 * Checked exception used to report failed operations, optionally carrying a details text such as a
 * raw server reply.
 */
package app.client;

public final class SearchException extends Exception {
    private String details;

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, String details) {
        super(message);
        this.details = details;
    }

    /**
     * Null when the one-argument constructor was used.
     */
    public String getDetails() {
        return this.details;
    }
}
