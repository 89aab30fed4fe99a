/*
 * Feedback payload built on LogHeader: the constructor sets log source and program, then setters
 * fill name, email and message, each marked @Expose for Gson serialization.
 */
package app.core;

import com.google.gson.annotations.Expose;

public final class FeedbackMessage extends LogHeader {
    
    @Expose
    private String name;
    
    @Expose
    private String email;
    
    @Expose
    private String message;
    
    public FeedbackMessage(String logsource, String program) {
        super(logsource, program);
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
}
