/*
 * States posted during an export: RUNNING, then COMPLETED or STOPPED.
 */
package com.soltavia.csg4.services.backup

enum class CsgBackupStatus {
    COMPLETED, STOPPED, RUNNING
}
