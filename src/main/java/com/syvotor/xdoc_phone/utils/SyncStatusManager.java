/*
 * Remembers, per file path, whether the file has been synced to the watch. The flags live in a
 * private SharedPreferences file, so they last across starts; an unknown path counts as not
 * synced. One instance on the application context is shared by the main thread and the send
 * thread (SharedPreferences is thread-safe).
 */
package com.syvotor.xdoc_phone.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SyncStatusManager {
    private static final String PREFS_NAME = "sync_status";
    private static SyncStatusManager instance;

    private final SharedPreferences prefs;

    private SyncStatusManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SyncStatusManager getInstance(Context context) {
        if (instance == null) {
            instance = new SyncStatusManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 获取文件同步状态，未记录的路径返回 false
     */
    public boolean getSyncStatus(String path) {
        return prefs.getBoolean(path, false);
    }

    /**
     * 保存文件同步状态
     */
    public void saveSyncStatus(String path, boolean synced) {
        prefs.edit().putBoolean(path, synced).apply();
    }
}
