/*
 * Registration payload built on LogHeader: the constructor sets log source and program, and
 * setters fill company, address, country, email and count, each marked @Expose for Gson
 * serialization.
 */
package app.core;

import com.google.gson.annotations.Expose;

public final class Registration extends LogHeader {
    
    @Expose
    private String company;
    
    @Expose
    private String address;
    
    @Expose
    private String country;
    
    @Expose
    private String email;
    
    /**
     * Stays 0 until setCount is called.
     */
    @Expose
    private int count;
    
    public Registration(String logsource, String program) {
        super(logsource, program);
    }
    
    public void setCompany(String company) {
        this.company = company;
    }
    
    public void setAddress(String address) {
        this.address = address;
    }
    
    public void setCountry(String country) {
        this.country = country;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public void setCount(int count) {
        this.count = count;
    }
}
