package com.priralin.dailyconfesson.permision;

/**
 * Told once whether the permissions asked for by a PermissionFragment were granted.
 */
public interface PermissionListener {

    /**
     * Called when every requested permission was granted.
     */
    void onPermissionGrant();

    /**
     * Called when any was refused or no result came back.
     */
    void onPermissionDeny();
}
