package games.my.mrgs.internal;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

/**
 * Declared in the manifest, so Android creates it when the app starts, before any activity: it
 * gives the SDK the application context and starts watching the activities. Its data methods do
 * nothing.
 */
public final class MRGSInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        SelfDiagnostics.core.onInitProviderCalled();
        Context context = getContext();
        Context application = context != null ? context.getApplicationContext() : null;
        if (!(application instanceof Application)) {
            MRGSLog.error("MRGSInitProvider: no application to watch");
            return false;
        }
        SelfDiagnostics.core.onInitProviderCalledWithApp();
        MRGServiceImpl.setAppContext(application);
        // The activity watcher first, so the current activity is known when the lifecycle watcher
        // reports to the core.
        ActivityLifecycleWatcher.getInstance().register((Application) application);
        LifecycleWatcher.getInstance().register((Application) application);
        SelfDiagnostics.core.initProviderInitializedWatcher();
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
