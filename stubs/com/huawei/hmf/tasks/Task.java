// Part of a plain stand-in for Huawei's WearEngine SDK (which no registry here serves),
// where "the watch is a folder of this machine".
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A task that is already finished when it is made (all work of the stand-in is done before the
 * task is returned), so its state is immutable and safe to share between threads. Listeners are
 * always posted to the main looper, whenever they are added.
 */
public class Task<TResult> {
    private final TResult result;
    private final Exception error;

    private Task(TResult result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> forResult(T value) {
        return new Task<>(value, null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Task<>(null, e);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> l) {
        if (error == null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onSuccess(result));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener l) {
        if (error != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onFailure(error));
        }
        return this;
    }
}
