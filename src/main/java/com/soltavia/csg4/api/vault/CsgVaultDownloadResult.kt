/*
 * Possible outcomes of a vault download: success, failure, cancellation or expiry.
 */
package com.soltavia.csg4.api.vault

enum class CsgVaultDownloadResult {
    OK, FAILED, CANCELLED, EXPIRED
}
