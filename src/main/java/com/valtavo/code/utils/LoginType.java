package com.valtavo.code.utils;

/**
 * Backend connection states, pro states and login types as the backend reports them.
 */
public class LoginType {
    public static final long DISCONNECTED = 0;
    public static final long CONNECTING = 1;
    public static final long CONNECTED = 2;
    public static final long STOPPING = 3;
    public static final long ERROR = 4;

    public static final long PRO_STATE_NONE = 0;
    public static final long PRO_STATE_ACTIVE = 1;
    public static final long PRO_STATE_TRIAL = 2;

    /** Login types: UNCHANGED keeps the stored flag, ENABLED sets it. */
    public static final long UNCHANGED = 0;
    public static final long ENABLED = 1;
    public static final long DISABLED = 2;
}
