/*
 * Receives file-transfer notices from a paired watch app over the HiWear P2P channel and passes
 * them on to a ReceiveProgressCallback. The constructor works out the local package name and
 * builds a P2pClient bound to the fixed peer package and fingerprint. registerReceiver must then
 * be called with a device before any message arrives. JSON messages signal start (and, for
 * folders, success at once); a single-file notice keeps its path under its fileIndex in
 * filePathMap until its file completes, and file parcels report percent progress for the oldest
 * path still waiting. unregisterReceiver ends the registration and clears the device, receiver,
 * callback and cache.
 */
package com.syvotor.xdoc_phone.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.WearEngineException;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.P2pClient;
import com.huawei.wearengine.p2p.Receiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WearReceiveManager {
    /**
     * Peer identity handed to the P2pClient in initP2pClient, so the client is set up to talk only
     * to the watch app these values name.
     */
    private static final String PEER_PKG_NAME = "com.syvotor.doc_watch_next";
    private static final String PEER_FINGERPRINT = "6917575768751289726";
    private static final String TAG = "WearReceiveManager";

    // 本地应用标识（P2P 分法）
    private String LOCAL_PKG_NAME;
    /**
     * Passed together with LOCAL_PKG_NAME both at registration and in the reflective
     * three-argument unregister, so both calls use the same local identity.
     */
    private String LOCAL_FINGERPRINT = "你的本地应用指纹";

    // 华为 P2P 客户端（注意：类型是 p2p.P2pClient，非 P2PClient）
    private P2pClient p2pClient;
    private  final Context context;

    // 已绑定的设备
    private Device connectedDevice;
    // 已注册的接收器（注销时使用）
    private Receiver receiver;
    /**
     * Maps the fileIndex of each single-file notice whose file has not yet completed to its
     * filePath, in arrival order; a repeated index overwrites the earlier path in its place.
     */
    private final Map<Integer, String> filePathMap = new LinkedHashMap<>();
    private ReceiveProgressCallback callback;

    // 1. 初始化
    public WearReceiveManager( Context context) {
        this.context = context;
        // If the package lookup fails, the fallback to context.getPackageName() still leaves
        // LOCAL_PKG_NAME non-null before registration uses it.
        try {
            // 获取本地包名
            LOCAL_PKG_NAME = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "获取本地包名失败：" + e.getMessage());
            LOCAL_PKG_NAME = context.getPackageName();
        }

        // Runs after context is assigned; any failure inside it leaves the constructor as a
        // RuntimeException, so no instance without a P2pClient is ever returned.
        initP2pClient();
    }
    /**
     * 初始化 P2P 客户端（手机端专属版，无 ctx 参数）
     */
    private void initP2pClient() {
        // 校验 context 有效性
        if (this.context == null) {
            Log.e(TAG, "初始化失败：Context 为空");
            throw new RuntimeException("Context 不能为空");
        }

        try {
            // 手机端调用 getP2pClient 传入 context
            p2pClient = HiWear.getP2pClient(context);
            // 设置手表端包名和指纹
            p2pClient.setPeerPkgName(PEER_PKG_NAME);
            p2pClient.setPeerFingerPrint(PEER_FINGERPRINT);

            Log.i(TAG, "P2P客户端初始化成功");
        } catch (Exception e) {
            // 通过反射读取异常的 getCode() 错误码
            int errorCode = getHiWearErrorCode(e);
            Log.e(TAG, "P2P客户端初始化失败：错误码=" + errorCode + "，信息=" + e.getMessage());
            throw new RuntimeException("初始化P2P客户端失败", e);
        }
    }
    /**
     * Reads an error code by reflectively calling a public no-argument getCode on the exception's
     * runtime class. It returns -1 when no such method exists, when the call fails, or when the
     * result is not an Integer (the cast then throws and is caught). A plain RuntimeException, for
     * example, yields -1.
     */
    private int getHiWearErrorCode(Exception e) {
        try {
            java.lang.reflect.Method method = e.getClass().getMethod("getCode");
            return (int) method.invoke(e);
        } catch (NoSuchMethodException ex) {
            Log.w(TAG, "异常类无 getCode 方法");
        } catch (Exception ex) {
            Log.e(TAG, "反射获取错误码失败：" + ex.getMessage());
        }
        return -1;
    }

    // 3. 注册接收器（手机→手表：传入手表设备）
    public void registerReceiver(Device device, ReceiveProgressCallback callback) {
        // A null device is reported through the callback and nothing is stored, so any earlier
        // device and callback stay in place.
        if (device == null) {
            callback.onReceiveFailed(new Exception("绑定设备为空"));
            return;
        }
        // Saved before the P2P call so unregisterReceiver can find them later; they stay set even
        // if registration below fails.
        this.connectedDevice = device; // 保存手表设备
        this.callback = callback;

        try {
            // Both methods delegate to the handlers, which report through this.callback, so a
            // later registerReceiver call also redirects messages for this receiver.
            receiver = new Receiver() {
                // The SDK calls onReceiveMessage for every message; one that carries a file
                // instead of bytes arrives whole, so its parcel reports the full size as
                // transferred.
                @Override
                public void onReceiveMessage(Message message) {
                    if (message.getType() == Message.MESSAGE_TYPE_FILE) {
                        File file = message.getFile();
                        MessageParcel parcel = new MessageParcel();
                        parcel.setData(file.getPath(), file.length(), file.length());
                        onReceiveFileMessage(parcel);
                    } else {
                        handleReceivedMessage(message);
                    }
                }

                public void onReceiveFileMessage(MessageParcel messageParcel) {
                    handleReceivedFileMessage(messageParcel);
                }
            };
            p2pClient.registerReceiver(device, LOCAL_PKG_NAME, LOCAL_FINGERPRINT, receiver);
            Log.i(TAG, "接收器注册成功，绑定设备：" + device.getName());
        } catch (WearEngineException e) {
            Log.e(TAG, "注册接收器失败：错误码=" + e.getErrorCode() + "，信息=" + e.getMessage());
            callback.onReceiveFailed(new Exception("注册接收器失败：" + e.getMessage()));
        } catch (Exception e) {
            Log.e(TAG, "注册接收器异常：" + e.getMessage());
            callback.onReceiveFailed(new Exception("注册接收器异常：" + e.getMessage()));
        }
    }

    /**
     * Expects a UTF-8 JSON object whose type, filePath, fileIndex and operationtype are required;
     * if any is missing, getString or getInt throws a JSONException, reported as JSON解析失败. The
     * other fields default to "". For example,
     * {"type":"t","filePath":"/a.txt","fileIndex":0,"operationtype":"o"} caches 0→/a.txt and calls
     * only onReceiveStart("/a.txt").
     */
    private void handleReceivedMessage(Message message) {
        try {
            // 官方标准：Message.getData() 取原始字节（JSON 消息）
            byte[] data = message.getData();
            // An empty payload is reported as a failure before parsing, so nothing is cached.
            if (data == null || data.length == 0) {
                callback.onReceiveFailed(new Exception("消息体为空"));
                return;
            }

            String msgJson = new String(data, StandardCharsets.UTF_8);
            Log.i(TAG, "接收的JSON消息：" + msgJson);
            JSONObject json = new JSONObject(msgJson);
            String type = json.getString("type");
            String filePath = json.getString("filePath");
            int fileIndex = json.getInt("fileIndex");
            String operationtype=json.getString("operationtype");
            String folderPath = json.optString("folderPath", ""); // 文件夹路径（若有）
            String oldpath=json.optString("oldpath","");
            String delete=json.optString("delete","");
            String movepath=json.optString("movepath","");
            String targetpath=json.optString("targetpath","");

            // 缓存文件路径
            filePathMap.put(fileIndex, filePath);
            Log.i(TAG, "路径缓存成功：index=" + fileIndex + ", path=" + filePath);

            // 3. 处理文件夹/单文件逻辑（接收触发）
            if (!folderPath.isEmpty()) {
                // 文件夹：仅记录完整路径，不逐个文件下载
                callback.onReceiveStart(folderPath);
                // A folder gets start and success back to back with folderPath rather than
                // filePath, and is complete at once, so its index leaves the cache.
                filePathMap.remove(fileIndex);
                callback.onReceiveSuccess(folderPath); // 文件夹接收完成
                Log.i(TAG, "文件夹接收完成：" + folderPath);
            } else {
                // 单文件：暂停流程（等待对方发送二进制文件）
                callback.onReceiveStart(filePath);
                Log.i(TAG, "文件路径已接收，等待二进制传输：" + filePath);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON解析失败：" + e.getMessage());
            callback.onReceiveFailed(new Exception("JSON解析失败：" + e.getMessage()));
        } catch (Exception e) {
            Log.e(TAG, "消息处理失败：" + e.getMessage());
            callback.onReceiveFailed(new Exception("消息处理失败：" + e.getMessage()));
        }
    }

    /**
     * Progress multiplies before dividing to keep integer precision: 512 of 2048 bytes gives
     * 512*100/2048 = 25. A totalSize of 0 throws ArithmeticException, which the catch reports as
     * failed. Success fires only when transferred equals total exactly, after that same parcel's
     * 100% progress call, and the completed file's path then leaves the cache.
     */
    private void handleReceivedFileMessage(WearReceiveManager.MessageParcel parcel) {
        try {
            String filePath=parcel.getFilePath();
            long transferredSize=parcel.getTransferredSize();
            long totalSize=parcel.getTotalSize();
            // 计算进度
            int progress = (int) (transferredSize * 100 / totalSize);
            String currentFilePath = getCurrentFilePath(transferredSize, totalSize);

            callback.onReceiveProgress(progress, currentFilePath);
            Log.d(TAG, "文件接收进度：" + progress + "%，路径：" + currentFilePath);

            // 接收完成
            if (transferredSize == totalSize) {
                filePathMap.values().remove(currentFilePath);
                callback.onReceiveSuccess(currentFilePath);
                Log.i(TAG, "文件接收成功：" + currentFilePath);
            }
        } catch (Exception e) {
            Log.e(TAG, "文件接收失败：" + e.getMessage());
            callback.onReceiveFailed(new Exception("文件接收失败：" + e.getMessage()));
        }
    }
    /**
     * Returns the oldest cached path, that of the earliest notice still waiting for its file; with
     * an empty cache it returns 未知文件.
     */
    private String getCurrentFilePath(long transferredSize, long totalSize) {
        if (filePathMap.isEmpty()) {
            return "未知文件";
        }
        return filePathMap.values().iterator().next();
    }

    // 6. 注销接收器（用反射调用 3 参数 unregisterReceiver，兼容非官方文档 API）
    public void unregisterReceiver() {
        if (p2pClient != null && connectedDevice != null) {
            // Looks up a public unregisterReceiver(Device, String, String) by reflection and calls
            // it with the registration identity. If that method is absent, or the call fails, it
            // falls back to the one-argument overload with the saved receiver, so the receiver
            // does not outlive the callback cleared below.
            try {
                // 反射调用隐藏的 3 参数 unregisterReceiver
                java.lang.reflect.Method method = P2pClient.class.getMethod(
                        "unregisterReceiver",
                        Device.class,
                        String.class,
                        String.class
                );
                method.invoke(p2pClient, connectedDevice, LOCAL_PKG_NAME, LOCAL_FINGERPRINT);
                Log.i(TAG, "接收器已注销（反射调用）");
            } catch (NoSuchMethodException e) {
                // 降级：尝试官方文档的 1 参数 API（兜底）
                if (receiver != null) {
                    p2pClient.unregisterReceiver(receiver);
                }
                Log.w(TAG, "未找到3参数的unregisterReceiver，降级为标准API");
            } catch (Exception e) {
                Log.e(TAG, "注销接收器失败：" + e.getMessage());
                if (receiver != null) {
                    p2pClient.unregisterReceiver(receiver);
                }
            }
        }
        // 重置变量
        filePathMap.clear();
        // The reset runs whether or not unregistration succeeded, so registerReceiver must be
        // called again before any further receiving.
        connectedDevice = null;
        receiver = null;
        callback = null;
    }
    /**
     * Clears only the path cache and the device; receiver and callback remain, so a registered
     * receiver keeps reporting. A later unregisterReceiver then skips the P2P call because
     * connectedDevice is null.
     */
    public void resetAllVariables() {
        // 清空所有变量
        filePathMap.clear();
        connectedDevice = null;

        Log.i(TAG, "接收端变量已重置");
    }

    // 接收进度回调接口
    public interface ReceiveProgressCallback {
        /**
         * onReceiveStart fires once per JSON message, onReceiveProgress once per file parcel, and
         * onReceiveSuccess for folders or completed files.
         */
        void onReceiveStart(String path);
        void onReceiveProgress(int progress, String filePath);
        void onReceiveSuccess(String path);
        void onReceiveFailed(Exception e);
    }
    /**
     * Holder for one file-transfer update; setData fills all three fields at once, and until then
     * the getters return null and 0.
     */
    public static class MessageParcel {
        private String filePath;
        private long transferredSize;
        private long totalSize;

        // 模拟文件消息的方法
        public String getFilePath() { return filePath; }
        public long getTransferredSize() { return transferredSize; }
        public long getTotalSize() { return totalSize; }
        public void setData(String path, long transferred, long total) {
            this.filePath = path;
            this.transferredSize = transferred;
            this.totalSize = total;
        }
    }

}
