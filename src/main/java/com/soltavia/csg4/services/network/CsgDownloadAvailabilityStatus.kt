/*
 * Reasons a download is or is not available, with AVAILABLE as the single positive outcome.
 */
package com.soltavia.csg4.services.network

/**
 * Enumeration of possible download availability statuses.
 */
enum class CsgDownloadAvailabilityStatus {
    NOT_AVAILABLE_CONNECTION,
    NOT_AVAILABLE_MANAGER_DISABLED,
    NOT_AVAILABLE_NO_FILE_SIZE,
    NOT_AVAILABLE_NO_MEMORY,
    NOT_AVAILABLE_EMPTY_URI,
    NOT_AVAILABLE_INVALID_SCHEME,
    AVAILABLE
}
