/*
 * Checks and requests READ_EXTERNAL_STORAGE. Requests always go through the hosting activity with
 * request code 1, also when started from a fragment, so the answer reaches
 * DocPhoneMainActivity.onRequestPermissionsResult, which hands it to handlePermissionResult.
 */
package com.syvotor.xdoc_phone.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class StoragePermissionHelper {
    private static final int REQUEST_CODE = 1;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 未授权时向 Activity 申请存储权限
     */
    public static void checkAndRequestPermission(Activity activity) {
        if (!hasStoragePermission(activity)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
        }
    }

    /**
     * 从 Fragment 发起时同样交给宿主 Activity 申请，结果回到 Activity 的 onRequestPermissionsResult
     */
    public static void checkAndRequestPermission(Fragment fragment) {
        checkAndRequestPermission(fragment.requireActivity());
    }

    /**
     * 请求码为 1 且第一个结果为已授予时返回 true
     */
    public static boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        return requestCode == REQUEST_CODE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
}
