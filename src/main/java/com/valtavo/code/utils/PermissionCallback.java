package com.valtavo.code.utils;

/**
 * Answers of PermissionHelper, by request code.
 */
public interface PermissionCallback {

    /**
     * The permission is granted, or the user has refused it for good: go on without asking.
     */
    void onPermissionSkipped(int requestCode);

    /**
     * The user refused but may be asked again.
     */
    void onPermissionRetry(int requestCode);
}
