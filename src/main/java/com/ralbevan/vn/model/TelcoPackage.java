/*
 * Holds a telco package with its name, an SMS content and an SMS number, all set once by the
 * constructor. telcoId is kept as a plain string, not a Telco reference.
 */
package com.ralbevan.vn.model;

public class TelcoPackage {
    private String telcoId;
    private String name;
    private String smsContent;
    private String smsNumber;

    public TelcoPackage(String telcoId, String name, String smsContent, String smsNumber) {
        this.telcoId = telcoId;
        this.name = name;
        this.smsContent = smsContent;
        this.smsNumber = smsNumber;
    }

    public String getTelcoId() {
        return telcoId;
    }

    public String getName() {
        return name;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public String getSmsNumber() {
        return smsNumber;
    }
}
