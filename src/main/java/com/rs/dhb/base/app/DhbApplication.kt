/*
 * Keeps the Application in a static so helpers without a Context can reach it; getInstance throws
 * if called before onCreate.
 */
package com.rs.dhb.base.app

import android.app.Application

class DhbApplication : Application() {
    companion object {
        private lateinit var instance: DhbApplication

        fun getInstance(): DhbApplication = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}

object AppSession {
    var mSKey = ""
}
