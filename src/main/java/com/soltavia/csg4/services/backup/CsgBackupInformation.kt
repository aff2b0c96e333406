/*
 * Holds a backup's running counts next to LiveData for its status, progress and message resource
 * id. Each add method adds to its count and posts the new total.
 */
package com.soltavia.csg4.services.backup

import androidx.lifecycle.MutableLiveData

internal class CsgBackupInformation {
    var dataCount: Int = 0
    var settingsCount: Int = 0
    var mediaCount: Int = 0
    var totalCount: Int = 0

    val status = MutableLiveData<CsgBackupStatus>()
    val dataProgress = MutableLiveData<Int>()
    val settingsProgress = MutableLiveData<Int>()
    val mediaProgress = MutableLiveData<Int>()
    val totalProgress = MutableLiveData<Int>()
    val message = MutableLiveData<Int>()

    var ready: Boolean = true

    /**
     * The Long step is narrowed with toInt before adding; for example, adding 3L to a count of 5
     * posts 8.
     */
    fun addTotalProgress(i: Long) {
        totalCount += i.toInt()
        totalProgress.postValue(totalCount)
    }

    fun addDataProgress(i: Long) {
        dataCount += i.toInt()
        dataProgress.postValue(dataCount)
    }

    fun addSettingsProgress(i: Long) {
        settingsCount += i.toInt()
        settingsProgress.postValue(settingsCount)
    }

    fun addMediaProgress(i: Long) {
        mediaCount += i.toInt()
        mediaProgress.postValue(mediaCount)
    }
}
