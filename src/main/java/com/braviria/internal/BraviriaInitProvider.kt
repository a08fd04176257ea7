/*
 * Uses a content provider, which Android creates at app startup, only to start LifecycleWatcher
 * with the Application context; it serves no data, and every query or change call returns null or
 * 0.
 */
package com.braviria.internal

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log

internal class BraviriaInitProvider: ContentProvider() {

    override fun onCreate(): Boolean {
        // A context that is null or not an Application leaves the watcher unstarted, and onCreate
        // reports failure by returning false.
        val context = context as? Application

        if (context == null) {
            Log.w("Braviria", "Starting lifecycle watcher was failed, cause application is null.")
            return false
        }

        return LifecycleWatcher.start(context)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}
