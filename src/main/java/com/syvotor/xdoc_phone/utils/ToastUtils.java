/*
 * Shows a short Toast with the given text; called from the main thread.
 */
package com.syvotor.xdoc_phone.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
