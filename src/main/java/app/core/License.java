package app.core;

/**
 * Represents the software license with acceptance tracking.
 */
public final class License {

    public static final String LICENSE_KEY = "license";

    /**
     * The full license text.
     */
    private final String text;
    /**
     * Whether the user has accepted the license.
     */
    private boolean accepted = false;

    /**
     * Creates a license with the given text.
     *
     * @param text the license text
     */
    public License(String text) {
        // Acceptance starts false for every new instance.
        this.text = text;
    }

    /**
     * Marks the license as accepted by the user.
     */
    public void accept() {
        // Acceptance is one-way; nothing in this class resets it.
        accepted = true;
    }

    /**
     * Returns whether the license has been accepted.
     *
     * @return true if accepted
     */
    public boolean isAccepted() {
        return accepted;
    }

    /**
     * Returns the license text.
     *
     * @return the license text
     */
    public String getText() {
        return text;
    }
}
