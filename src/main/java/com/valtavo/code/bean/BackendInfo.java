/*
 * Read-only holder for the backend's account reply; fields missing from the reply stay 0 or null,
 * so replyType and status read 0 when absent.
 */
package com.valtavo.code.bean;

/**
 * The backend's account reply: replyType 1 anti-lost link, 2 free account created, 3 free account
 * updated; status 1 means a route is in use at location, with the flag icon code.
 */
public class BackendInfo {
    private int replyType;
    private int status;
    private String location;
    private String icon;

    public int getReplyType() {
        return replyType;
    }

    public int getStatus() {
        return status;
    }

    public String getLocation() {
        return location;
    }

    public String getIcon() {
        return icon;
    }
}
