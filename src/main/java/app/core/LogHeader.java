package app.core;

import com.google.gson.annotations.Expose;

/**
 * Abstract base for log messages. Contains the log source and program identifier.
 */
public abstract class LogHeader {

    /**
     * Exposed, so Gson writes them together with each subclass's own fields.
     */
    @Expose
    private final String logsource;
    @Expose
    private final String program;

    /**
     * Creates a log header.
     *
     * @param logsource the log source
     * @param program   the program identifier
     */
    LogHeader(String logsource, String program) {
        // Package-private, so only classes in app.core can extend it. Both values stay fixed for
        // the message's lifetime.
        this.logsource = logsource;
        this.program = program;
    }

    /**
     * Returns the log source.
     *
     * @return the logsource
     */
    public String getLogSource() {
        return logsource;
    }

    /**
     * Returns the program identifier.
     *
     * @return the program identifier
     */
    public String getProgram() {
        return program;
    }
}
