// Part of a plain stand-in for Huawei's WearEngine SDK (which no registry here serves),
// where "the watch is a folder of this machine".
package com.huawei.wearengine.auth;

import android.os.Handler;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

/** Grants whatever is asked: onOk is posted on the main looper and the task succeeds. */
public class AuthClient {
    public Task<Void> requestPermission(AuthCallback callback, Permission... permissions) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onOk(permissions));
        return Task.forResult(null);
    }
}
