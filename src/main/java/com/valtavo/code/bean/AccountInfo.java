/*
 * Has only getters, so the values come from the parsed reply. freeBalance is a boxed Long that
 * starts at 0L, so a reply without it reads 0; the other fields take Java defaults.
 */
package com.valtavo.code.bean;

/**
 * The parsed Andbackend.expiration() reply. remainingTime is in seconds and freeBalance in MB.
 */
public class AccountInfo {
    private boolean success;
    private boolean pro;
    private long remainingTime;
    private Long freeBalance = 0L;
    private boolean expired;

    public boolean isSuccess() {
        return success;
    }

    public boolean isPro() {
        return pro;
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    public Long getFreeBalance() {
        return freeBalance;
    }

    public boolean isExpired() {
        return expired;
    }
}
