/*
 * Application subclass that, on creation, publishes itself and its application context through
 * static companion fields, starts Koin with csgDefaultModule, and then forces the AsyncTask class
 * to load.
 */
package com.prireto.sc3

import android.annotation.SuppressLint
import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.multidex.MultiDexApplication
import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.csgDefaultModule

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

open class MainApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        appContext = applicationContext

        startKoin {
            androidContext(appContext)
            modules(csgDefaultModule)
        }
        // Makes sure AsyncTask can be loaded on this device
        try {
            // Loading happens on the main thread during onCreate, and any failure is caught and
            // only logged, so startup continues.
            Class.forName("android.os.AsyncTask")
        } catch (ignore: Throwable) {
            ViewGroupUtilsApi14.logDebug(this, "Android os.AsyncTask issue occurred")
        }
    }

    companion object {
        /**
         * Reading appContext or instance before onCreate has run throws, since both are lateinit.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        lateinit var appContext: Context
        @JvmStatic
        lateinit var instance: MainApplication
        @JvmField
        var currentActivity: AppCompatActivity? = null
    }

}
