/*
 * Names the stages a playlist manager passes through while loading, expanding and saving a
 * playlist, with their failures and cancellations.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

/**
 * Where a playlist manager is in its work. The managers keep the name of the constant in their
 * preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
