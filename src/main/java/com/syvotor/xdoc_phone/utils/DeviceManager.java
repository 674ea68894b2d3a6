/*
 * Shared WearEngine device state: the watch picked in Settings and the list of bonded devices.
 * authorization, called at launch, asks the user for WearEngine's device-manager permission and,
 * once it is granted, refills deviceList with the bonded devices. Failures and a cancel are only
 * logged.
 */
package com.syvotor.xdoc_phone.utils;

import android.app.Activity;
import android.util.Log;

import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.auth.AuthCallback;
import com.huawei.wearengine.auth.Permission;
import com.huawei.wearengine.device.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {
    private static final String TAG = "DeviceManager";

    public static Device selectedDevice;    // 当前选中的手表
    public static List<Device> deviceList = new ArrayList<>();  // 已配对设备列表，不为 null

    /**
     * 申请 WearEngine 设备管理权限，授权后获取已配对设备
     */
    public static void authorization(Activity activity) {
        AuthCallback callback = new AuthCallback() {
            @Override
            public void onOk(Permission[] permissions) {
                Log.d(TAG, "授权成功");
                // 授权后获取已配对设备，回调在主线程执行
                HiWear.getDeviceClient(activity).getBondedDevices()
                        .addOnSuccessListener(devices -> {
                            deviceList.clear();
                            deviceList.addAll(devices);
                            Log.d(TAG, "已配对设备数：" + deviceList.size());
                        })
                        .addOnFailureListener(e -> Log.e(TAG, "获取已配对设备失败：" + e.getMessage()));
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "用户取消授权");
            }
        };
        HiWear.getAuthClient(activity).requestPermission(callback, Permission.DEVICE_MANAGER)
                .addOnFailureListener(e -> Log.e(TAG, "申请授权失败：" + e.getMessage()));
    }
}
