package com.mivorio.dev842139.app1020228;

/**
 * Progress of a playlist manager's work. The managers store it by name(), so the names must stay.
 */
public enum PlaylistStatus
{
    /**
     * Each phase (loading, expanding, saving) has its own running, done, error and cancelled
     * states.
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
