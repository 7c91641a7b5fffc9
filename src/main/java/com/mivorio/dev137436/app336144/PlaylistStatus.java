package com.mivorio.dev137436.app336144;

/**
 * The states of Radio56029_PlaylistManager, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Renaming a constant loses saved states, since they are stored by name.
     */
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
