package com.prireto.sc3

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric

/**
 * The host's part, not the app's: Robolectric starts this in place of MainApplication. Android
 * installs the manifest's content providers (the libraries' initializers among them, WorkManager's)
 * before the Application's onCreate; Robolectric does not, so this does it first.
 */
class TestMainApplication : MainApplication() {
    override fun onCreate() {
        // each test's application stands for a new process: WorkManager's static instance goes
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
        super.onCreate()
    }
}
