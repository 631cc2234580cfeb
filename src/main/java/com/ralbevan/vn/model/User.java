/*
 * Holds a user's id, full name, phone, email, password, device name, VIP flag and VIP end date,
 * all set once by the constructor, with no setters.
 */
package com.ralbevan.vn.model;

public class User {
    private int id;
    private String fullName;
    private String phone;
    private String email;
    /**
     * Stored as passed and returned unchanged by getPassword.
     */
    private String password;
    private String deviceName;
    private boolean vip;
    /**
     * Kept as text, not a date type, and not checked against vip, so a non-VIP user may still
     * carry one.
     */
    private String endVipDate;

    public User(int id, String fullName, String phone, String email, String password, String deviceName, boolean vip, String endVipDate) {
        this.id = id;
        this.fullName = fullName;
        this.phone = phone;
        this.email = email;
        this.password = password;
        this.deviceName = deviceName;
        this.vip = vip;
        this.endVipDate = endVipDate;
    }

    public int getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isVip() {
        return vip;
    }

    public String getEndVipDate() {
        return endVipDate;
    }
}
