/*
 * Backs a list of files and folders with rows that show a type icon, a modification time and a
 * sync badge, and tapping a row opens the entry. Each row's menu can send the path to a connected
 * watch through the HiWear P2P client, or rename, move or delete it, with a spinner and percentage
 * shown until the send reports back. sendFileWithRealProgress first sends a JSON message that
 * describes the operation, then sends the file bytes for plain-file transfers, and reports
 * progress and outcome through SendProgressCallback. Rename, delete and move details travel in
 * static fields that every send copies into the JSON and that are cleared after each JSON result,
 * so they must be set just before the send they belong to.
 */
package com.syvotor.xdoc_phone.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.P2pClient;
import com.huawei.wearengine.p2p.SendCallback;
import com.syvotor.xdoc_phone.DocumentFragment;
import com.syvotor.xdoc_phone.EditFileActivity;
import com.syvotor.xdoc_phone.MoveFileSpaceActivity;
import com.syvotor.xdoc_phone.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one FileItem per row. getView builds every row from scratch and wires its listeners to
 * that row's item, so callbacks that finish later still update the row and path they were created
 * for.
 */
public class ListItemSpaceAdapter extends ArrayAdapter<FileItem> {
    /**
     * Used to inflate rows and start activities, and cast to Activity to post UI updates from send
     * callbacks, so it must be an Activity.
     */
    private Context context;
    /**
     * Layout inflated for every row. It must contain itemImage, itemText, itemTime,
     * itemProgressText, stackedSmallImage and itemSettings, because getView looks all of them up
     * and uses them without null checks except in the menu actions.
     */
    private int resource;
    /**
     * Receives directory navigation, the opening of non-text files, and the list refresh after a
     * successful rename.
     */
    private DocumentFragment documentFragment;
    private Animation rotateAnim;
    /**
     * Log tag shared by the static send helpers and the empty-file fix.
     */
    private static final String TAG = "SendFileManager";
    /**
     * Package of the watch-side app that the P2P client is told to address; it is applied to the
     * client on every send.
     */
    private static final String PEER_PKG_NAME = "com.syvotor.doc_watch_next";
    /**
     * Fingerprint passed to setPeerFingerPrint together with the peer package name before every
     * send.
     */
    private static final String PEER_FINGERPRINT = "YOUR_PEER_FINGERPRINT";
    /**
     * This field and the ones below are static, so every adapter instance and the static send
     * method share them. sendFileWithRealProgress copies some of them into the JSON, and
     * resetAllVariablesAfterSend clears them all after each JSON result. jilutext is sent as
     * oldpath, and showRenameDialog fills it with the path from before the rename.
     */
    private static String jilutext = "";
    private static String folderPaths = "";
    private static String syndeletepsath = "";
    /**
     * Sent as movepath. Only setsynmovepath writes it, so it is empty unless set since the last
     * reset.
     */
    private static String synmovepath = "";
    /**
     * Sent as targetpath, under the same set-then-reset rule as synmovepath.
     */
    private static String syntargetpath = "";
    /**
     * Sent under the delete key. The delete menu action stores the item's path here just before
     * its send, and the reset empties it afterwards.
     */
    private static String syndelete = "";
    /**
     * Passes the list and layout to the ArrayAdapter base, so getItem, remove and
     * notifyDataSetChanged work on that list, and keeps its own references for inflation and
     * callbacks.
     */
    public ListItemSpaceAdapter(Context context, int resource, List<FileItem> items, DocumentFragment documentFragment) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;
        this.documentFragment = documentFragment;
        this.rotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
    }
    /**
     * Sets the value sent as oldpath in the next JSON message. It lasts only until a JSON send
     * result clears it.
     */
    public static void setJilutext(String jilutextvalue) {
        jilutext = jilutextvalue;
    }
    /**
     * Stores the path of an item being deleted. The delete menu action calls this before it looks
     * for a device.
     */
    public static void setsyndeletepsath(String synpath) {
        syndeletepsath = synpath;
    }
    /**
     * Must be called before the send it belongs to: the value is read when the JSON is built and
     * cleared once that send reports a result.
     */
    public static void setsynmovepath(String synmovepaths) {
        synmovepath = synmovepaths;
    }
    /**
     * Pairs with setsynmovepath. The value goes out as targetpath and lasts only until the next
     * JSON result.
     */
    public static void setsyntargetpath(String targetPath) {
        syntargetpath = targetPath;
    }
    /**
     * Writes jilutext, the value sent as oldpath, exactly as setJilutext does.
     */
    public static void setfolderPaths(String jilutextvalue) {
        jilutext = jilutextvalue;
    }
    /**
     * Sets the value sent under the delete key in the next JSON message. It is cleared after that
     * message's result.
     */
    public static void setsyndelete(String syndeletes) {
        syndelete = syndeletes;
    }

    /**
     * Makes sure a file has at least one byte before it is sent. A zero-length file gets a single
     * space written at offset 0, taking its length from 0 to 1, and a file with content is left
     * untouched. sendFileWithRealProgress calls this before building the JSON, and any exception
     * thrown here aborts the send through onSendFailed.
     */
    private static void fixEmptyFile(File targetFile) throws Exception {
        if (targetFile.length() > 0) {
            Log.d(TAG, "文件非空，无需修复：" + targetFile.getAbsolutePath());
            return;
        }
        Log.d(TAG, "检测到空文档，自动补空格：" + targetFile.getAbsolutePath());
        // Mode rw opens the file for writing at position 0 without truncating it, and
        // try-with-resources closes it even if the write or sync throws.
        try (RandomAccessFile raf = new RandomAccessFile(targetFile, "rw")) {
            byte[] placeholder = " ".getBytes(StandardCharsets.UTF_8);
            raf.write(placeholder);
            // Forces the byte to storage before the length is logged and the file is handed to the
            // sender.
            raf.getFD().sync();
        }
        Log.d(TAG, "空文档补空格完成，文件大小：" + targetFile.length());
    }


    /**
     * Inflates a new row on every call instead of reusing convertView, so each row's listeners
     * capture their own item, views and sync flag.
     */
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        FileItem item = getItem(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(resource, null);
        // On tap, a directory becomes the fragment's current directory. A name ending in .txt in
        // any case (NOTES.TXT is lowercased to notes.txt) opens EditFileActivity with the absolute
        // path in file_path, and anything else goes to documentFragment.openFile.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The File is rebuilt when the row is tapped, so the directory test reflects the
                // disk at that moment, not when the row was drawn.
                File file = new File(item.getFilePath());
                if (file.isDirectory()) {
                    documentFragment.setCurrentDirFile(file);
                } else {
                    String fileName = file.getName().toLowerCase();
                    if (fileName.endsWith(".txt")) {
                        Intent intent = new Intent(context, EditFileActivity.class);
                        intent.putExtra("file_path", file.getAbsolutePath());
                        context.startActivity(intent);
                    } else {
                        documentFragment.openFile(file);
                    }
                }
            }
        });
        ImageView itemImage = view.findViewById(R.id.itemImage);
        TextView itemText = view.findViewById(R.id.itemText);
        TextView itemTimeText = view.findViewById(R.id.itemTime);
        // This icon from the item is always replaced below, either by the folder icon or by the
        // icon chosen from the suffix.
        itemImage.setImageResource(item.getType());
        itemText.setText(item.getName());
        long lastModifiedTimestamp = item.getLastModified();
        String formattedTime = Utils.getTimeFormatText(lastModifiedTimestamp);
        itemTimeText.setText(formattedTime);
        File file = new File(item.getFilePath());
        String fileName = item.getName();
        // Folders are recognised from the disk and files by the suffix of the display name; both
        // the icon and its tint follow that split.
        if (file.isDirectory()) {
            itemImage.setImageResource(R.drawable.folder);
            itemImage.setColorFilter(Color.parseColor("#FFBB00"));
        } else {
            // The suffix comes back lowercased, or as unknown, so Photo.JPG matches jpg and a name
            // without a dot falls to the default icon.
            String fileType = getFileTypeBySuffix(fileName);
            switch (fileType) {
                case "doc":
                case "docx":
                    itemImage.setImageResource(R.drawable.file_word_icon);
                    break;
                case "pdf":
                    itemImage.setImageResource(R.drawable.file_powerpoint_icon);
                    break;
                case "epub":
                case "mobi":
                    itemImage.setImageResource(R.drawable.document);
                    break;
                case "txt":
                case "xml":
                case "json":
                    itemImage.setImageResource(R.drawable.document);
                    break;
                case "zip":
                case "rar":
                case "7z":
                    itemImage.setImageResource(R.drawable.zip);
                    break;
                case "jpg":
                case "jpeg":
                case "png":
                case "gif":
                case "bmp":
                    itemImage.setImageResource(R.drawable.photos);
                    break;
                default:
                    itemImage.setImageResource(R.drawable.unknown);
                    break;
            }
            // The tint is chosen from the same suffix string, so icon and colour always come from
            // the same group; unmatched suffixes get the default colour.
            itemImage.setColorFilter(getFileIconFillColor(fileType));
        }
        // Progress text starts hidden at 0%. The menu actions show it while a send runs and hide
        // it again on every outcome.
        TextView itemProgressText = view.findViewById(R.id.itemProgressText);
        itemProgressText.setText("0%");
        itemProgressText.setVisibility(View.GONE);
        ImageView stackedSmallImage = view.findViewById(R.id.stackedSmallImage);
        FileItem currentFileItem = item;
        // 数组包装，便于在回调中更新同步状态
        boolean[] isSynced = {SyncStatusManager.getInstance(context).getSyncStatus(currentFileItem.getFilePath())};
        // The badge shows the stored sync state for this path: synresourcecicon when synced,
        // synresourcecicon2 otherwise. The send outcomes below switch between the same two images.
        if (isSynced[0]) {
            stackedSmallImage.setImageResource(R.drawable.synresourcecicon);
        } else {
            stackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
        }
        // Every menu action that talks to the watch follows the same sequence: show progress and
        // start a spinner, fetch bonded devices, pick the first connected one, then send, and
        // restore the badge on every outcome.
        ImageButton itemSettings = view.findViewById(R.id.itemSettings);
        itemSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is anchored to the settings button and built anew on each tap.
                PopupMenu popupMenu = new PopupMenu(getContext(), view);
                popupMenu.getMenuInflater().inflate(R.menu.transfer_popup_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Transfer is skipped with a toast when this row's flag says the path is
                        // synced, so re-sending needs the stored status to be false.
                        if (menuItem.getItemId() == R.id.doc_popup_item_transfer) {
                            if (isSynced[0]) {
                                ToastUtils.showToast(getContext(), "此文件已同步" +currentFileItem.getName());
                                return true;
                            }
                            Log.e("检查文件是否同步","此文件未同步" +currentFileItem.getName());
                            final ImageView finalStackedSmallImage = stackedSmallImage;
                            final TextView finalProgressText = itemProgressText;
                            // Both views come from the row layout. If either is missing, the
                            // action stops before any device request.
                            if (finalStackedSmallImage == null || finalProgressText == null) {
                                ToastUtils.showToast(getContext(), "UI组件初始化失败，无法显示进度");
                                return true;
                            }
                            finalProgressText.setText("0%");
                            finalProgressText.setVisibility(View.VISIBLE);
                            // A fresh animation per action, set to repeat forever at constant
                            // speed, keeps spinning until a callback clears it.
                            Animation rotateAnimCopy = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
                            rotateAnimCopy.setRepeatCount(Animation.INFINITE);
                            rotateAnimCopy.setInterpolator(new LinearInterpolator());
                            finalStackedSmallImage.startAnimation(rotateAnimCopy);
                            Log.d("SendProgress", "文件发送开始，启动动画和进度显示：" + currentFileItem.getName());
                            // The path captured here is the one that is sent and the key under
                            // which the sync result is stored.
                            String filefolderPath= currentFileItem.getFilePath();
                            // The device lookup is asynchronous: the branches below run later in
                            // its success or failure listener, not during this click.
                            HiWear.getDeviceClient(context).getBondedDevices().addOnSuccessListener(new OnSuccessListener<List<Device>>() {
                                @Override
                                public void onSuccess(List<Device> devices) {
                                    // With no bonded devices, the idle badge is restored, progress
                                    // is hidden and a toast is shown; nothing is sent.
                                    if (devices == null || devices.isEmpty()) {
                                        // 停止动画 + 恢复初始图标
                                        ((Activity) context).runOnUiThread(() -> {
                                            finalProgressText.setVisibility(View.GONE);
                                            finalStackedSmallImage.clearAnimation();
                                            finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                                        });
                                        ToastUtils.showToast(context, "没有已配对的设备");
                                        Log.d("SendProgress", "无已配对设备，发送失败：" + currentFileItem.getName());
                                        return;
                                    }
                                    // Picks the first connected device in list order and skips
                                    // bonded but disconnected ones.
                                    Device targetDevice = null;
                                    for (Device device : devices) {
                                        if (device.isConnected()) {
                                            targetDevice = device;
                                            break;
                                        }
                                    }
                                    // Bonded devices exist but none is connected: besides
                                    // resetting the row, a hint popup is shown above the settings
                                    // tab.
                                    if (targetDevice == null) {
                                        // 停止动画 + 恢复初始图标
                                        ((Activity) context).runOnUiThread(() -> {
                                            finalProgressText.setVisibility(View.GONE);
                                            finalStackedSmallImage.clearAnimation();
                                            finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                                        });
                                        showConnectWatchPopup(context);
                                        ToastUtils.showToast(context, "所有设备均未连接，请先连接设备");
                                        Log.d("SendProgress", "设备未连接，发送失败：" + currentFileItem.getName());
                                        return;
                                    }
                                    final Device finalTargetDevice = targetDevice;
                                    Log.e("设备名字是","888999名称是"+ finalTargetDevice.getName());
                                    Log.e("文件或者文件夹路径是啥","888999名称是"+ filefolderPath);
                                    String operationType;
                                    boolean isFilePathDirectory;

                                    // 判断路径是文件还是文件夹
                                    File pathFile = new File(filefolderPath);
                                    isFilePathDirectory = pathFile.isDirectory();

                                    // 打印判断结果
                                    Log.d("PathType", "路径 \"" + filefolderPath + "\" 是" + (isFilePathDirectory ? "文件夹" : "文件"));

                                    // 根据类型生成 operationType 字符串
                                    operationType = isFilePathDirectory ? "folderPath" : "";
                                    // 根据类型判断 检查参数 的值
                                    String sendType = isFilePathDirectory ? "message" : "messagefile";

                                    // Sent with fileIndex 0. A folder goes with operation
                                    // folderPath and kind message, so only the JSON is sent. A
                                    // file goes with an empty operation and kind messagefile, so
                                    // the file bytes follow the JSON and success waits for both.
                                    ListItemSpaceAdapter.sendFileWithRealProgress(context, filefolderPath, 0,operationType,sendType,finalTargetDevice, new SendProgressCallback() {
                                        @Override
                                        public void onProgressUpdate(long progress) {
                                            ((Activity) context).runOnUiThread(() -> {
                                                // Progress arrives as a long and is shown cast to an
                                                // int with a percent sign. For a file, the JSON
                                                // stage and the binary stage both report into this
                                                // same text.
                                                int progressValue = (int) progress;
                                                finalProgressText.setText(progressValue + "%");
                                                Log.d("SendProgress", "进度更新：" + progressValue + "%，路径：" + filefolderPath);
                                            });
                                        }

                                        @Override
                                        public void onSendSuccess() {
                                            ((Activity) context).runOnUiThread(() -> {
                                                // 停止动画 + 恢复图标
                                                finalProgressText.setVisibility(View.GONE);
                                                finalStackedSmallImage.clearAnimation();
                                                finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon);

                                                // 更新同步状态
                                                isSynced[0] = true;
                                                // Sync status is stored per path, so any row showing
                                                // this path reads it the next time it is drawn.
                                                // Setting isSynced also makes a second transfer tap
                                                // on this row return early.
                                                SyncStatusManager.getInstance(context).saveSyncStatus(filefolderPath, true);
                                                ToastUtils.showToast(context, (isFilePathDirectory ? "文件夹" : "文件") + " " + filefolderPath + " 发送成功");
                                                Log.d("SendSuccess", "传出去的路径是-->" + filefolderPath);
                                            });
                                        }
                                        @Override
                                        public void onSendFailed(Exception e) {
                                            ((Activity) context).runOnUiThread(() -> {
                                                // 停止动画 + 恢复图标
                                                finalProgressText.setVisibility(View.GONE);
                                                finalStackedSmallImage.clearAnimation();
                                                finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);

                                                // 更新同步状态
                                                isSynced[0] = false;
                                                // A failure stores false, so the transfer action can
                                                // be tried again from this row.
                                                SyncStatusManager.getInstance(context).saveSyncStatus(filefolderPath, false);
                                                ToastUtils.showToast(context, (isFilePathDirectory ? "文件夹" : "文件") + " " + filefolderPath + " 发送失败：" + (e != null ? e.getMessage() : "未知错误"));
                                                Log.e("SendFailed", "发送失败：" + filefolderPath, e);
                                            });
                                        }
                                    });
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                // If the device list request fails, the row returns to idle and no
                                // send is attempted.
                                @Override
                                public void onFailure(Exception e) {
                                    ((Activity) context).runOnUiThread(() -> {
                                        // 停止动画 + 恢复初始图标
                                        finalProgressText.setVisibility(View.GONE);
                                        finalStackedSmallImage.clearAnimation();
                                        finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                                    });
                                    ToastUtils.showToast(context, "获取设备列表失败：" + e.getMessage());
                                    Log.e("SendProgress", "获取设备列表失败", e);
                                }
                            });
                        } else if (menuItem.getItemId() == R.id.doc_popup_item_rename) {
                            // 重命名
                            final ImageView finalStackedSmallImage = stackedSmallImage;
                            // Rename first requires a connected watch: the spinner starts and the
                            // device lookup runs before the dialog opens, and the dialog is shown
                            // only when a connected device was found.
                            final TextView finalProgressText = itemProgressText;
                            if (finalStackedSmallImage == null || finalProgressText == null) {
                                ToastUtils.showToast(getContext(), "UI组件初始化失败，无法显示进度");
                                return true;
                            }
                            finalProgressText.setText("0%");
                            finalProgressText.setVisibility(View.VISIBLE);
                            Animation rotateAnimCopy = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
                            rotateAnimCopy.setRepeatCount(Animation.INFINITE);
                            rotateAnimCopy.setInterpolator(new LinearInterpolator());
                            finalStackedSmallImage.startAnimation(rotateAnimCopy);
                            String filefolderPath= currentFileItem.getFilePath();
                            HiWear.getDeviceClient(context).getBondedDevices().addOnSuccessListener(new OnSuccessListener<List<Device>>() {
                                @Override
                                public void onSuccess(List<Device> devices) {
                                    if (devices == null || devices.isEmpty()) {
                                        // 停止动画 + 恢复初始图标
                                        ((Activity) context).runOnUiThread(() -> {
                                            finalProgressText.setVisibility(View.GONE);
                                            finalStackedSmallImage.clearAnimation();
                                            finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                                        });
                                        ToastUtils.showToast(context, "没有已配对的设备");
                                        Log.d("SendProgress", "无已配对设备，发送失败：" + currentFileItem.getName());
                                        return;
                                    }
                                    Device targetDevice = null;
                                    for (Device device : devices) {
                                        if (device.isConnected()) {
                                            targetDevice = device;
                                            break;
                                        }
                                    }
                                    if (targetDevice == null) {
                                        // 停止动画 + 恢复初始图标
                                        ((Activity) context).runOnUiThread(() -> {
                                            finalProgressText.setVisibility(View.GONE);
                                            finalStackedSmallImage.clearAnimation();
                                            finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                                        });
                                        showConnectWatchPopup(context);
                                        ToastUtils.showToast(context, "所有设备均未连接，请先连接设备");
                                        Log.d("SendProgress", "设备未连接，发送失败：" + currentFileItem.getName());
                                        return;
                                    }
                                    final Device finalTargetDevice = targetDevice;
                                    Log.e("设备名字是","888999名称是"+ finalTargetDevice.getName());
                                    Log.e("文件或者文件夹路径是啥","888999名称是"+ filefolderPath);
                                    String operationType;
                                    boolean isFilePathDirectory;

                                    // 判断路径是文件还是文件夹
                                    File pathFile = new File(filefolderPath);
                                    // The directory test uses the path from before the rename, so
                                    // the operation and message kind follow what the item was.
                                    isFilePathDirectory = pathFile.isDirectory();

                                    // 打印判断结果
                                    Log.d("PathType", "路径 \"" + filefolderPath + "\" 是" + (isFilePathDirectory ? "文件夹" : "文件"));

                                    // 根据类型生成 operationType 字符串
                                    operationType = isFilePathDirectory ? "folderPath" : "";
                                    // 根据类型判断 检查参数 的值
                                    String sendType = isFilePathDirectory ? "message" : "messagefile";
                                    // When renaming succeeds, showRenameDialog has already stored
                                    // the old path in jilutext, so the JSON built in the send
                                    // below carries the new path as filePath and the old one as
                                    // oldpath.
                                    showRenameDialog(currentFileItem,new OnRenameSuccessListener() {
                                        @Override
                                        public void onRenameSuccess(String newFilePath) {
                                            Log.d("新路径分别是", "新路径是:" + newFilePath);
                                            Log.d("旧路径分别是", "新路径是:" + jilutext);

                                            // Sent with the new absolute path, and the sync status
                                            // is stored under that new path, not the old one.
                                            ListItemSpaceAdapter.sendFileWithRealProgress(context, newFilePath, 0, operationType,sendType,finalTargetDevice, new SendProgressCallback() {
                                                @Override
                                                public void onProgressUpdate(long progress) {
                                                    ((Activity) context).runOnUiThread(() -> {
                                                        int progressValue = (int) progress;
                                                        finalProgressText.setText(progressValue + "%");
                                                        Log.d("SendProgress", "进度更新：" + progressValue + "%，路径：" + newFilePath);
                                                    });
                                                }

                                                @Override
                                                public void onSendSuccess() {
                                                    ((Activity) context).runOnUiThread(() -> {
                                                        // 停止动画 + 恢复图标
                                                        finalProgressText.setVisibility(View.GONE);
                                                        finalStackedSmallImage.clearAnimation();
                                                        finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon);

                                                        // 更新同步状态
                                                        isSynced[0] = true;
                                                        SyncStatusManager.getInstance(context).saveSyncStatus(newFilePath, true);
                                                        ToastUtils.showToast(context, (isFilePathDirectory ? "文件夹" : "文件") + " " + newFilePath + " 发送成功");
                                                        Log.d("SendSuccess", "传出去的路径是-->" + newFilePath);
                                                    });
                                                }
                                                @Override
                                                public void onSendFailed(Exception e) {
                                                    ((Activity) context).runOnUiThread(() -> {
                                                        // 停止动画 + 恢复图标
                                                        finalProgressText.setVisibility(View.GONE);
                                                        finalStackedSmallImage.clearAnimation();
                                                        finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);

                                                        // 更新同步状态
                                                        isSynced[0] = false;
                                                        SyncStatusManager.getInstance(context).saveSyncStatus(newFilePath, false);
                                                        ToastUtils.showToast(context, (isFilePathDirectory ? "文件夹" : "文件") + " " + newFilePath + " 发送失败：" + (e != null ? e.getMessage() : "未知错误"));
                                                        Log.e("SendFailed", "发送失败：" + newFilePath, e);
                                                    });
                                                }
                                            });
                                        }

                                        @Override
                                        public void onRenameCancelled() {
                                            // 停止动画 + 恢复初始图标
                                            finalProgressText.setVisibility(View.GONE);
                                            finalStackedSmallImage.clearAnimation();
                                            finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                                        }
                                    });
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    ((Activity) context).runOnUiThread(() -> {
                                        // 停止动画 + 恢复初始图标
                                        finalProgressText.setVisibility(View.GONE);
                                        finalStackedSmallImage.clearAnimation();
                                        finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                                    });
                                    ToastUtils.showToast(context, "获取设备列表失败：" + e.getMessage());
                                    Log.e("SendProgress", "获取设备列表失败", e);
                                }
                            });
                        } else if (menuItem.getItemId() == R.id.doc_popup_item_move) {
                            // Move only opens MoveFileSpaceActivity with the item's path in
                            // filePath; no device request or progress display starts here.
                            Log.e("点击了移动","点击了手表空间的移动888");
                            Intent intent = new Intent(getContext(), MoveFileSpaceActivity.class);
                            intent.putExtra("filePath", currentFileItem.getFilePath());
                            context.startActivity(intent);
                        } else if (menuItem.getItemId() == R.id.doc_popup_item_delete) {
                            // Delete records the path in syndeletepsath right away and, once a
                            // connected device is found, in syndelete, which is the field the JSON
                            // carries under delete.
                            setsyndeletepsath(currentFileItem.getFilePath());
                            Log.e("删除操作类型是--->","打印出类型"+syndeletepsath);
                            Log.e("判断文件的类型是啥-->","类型是");
                            final ImageView finalStackedSmallImage = stackedSmallImage;
                            final TextView finalProgressText = itemProgressText;
                            if (finalStackedSmallImage == null || finalProgressText == null) {
                                ToastUtils.showToast(getContext(), "UI组件初始化失败，无法显示进度");
                                return true;
                            }
                            finalProgressText.setText("0%");
                            finalProgressText.setVisibility(View.VISIBLE);
                            Animation rotateAnimCopy = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
                            rotateAnimCopy.setRepeatCount(Animation.INFINITE);
                            rotateAnimCopy.setInterpolator(new LinearInterpolator());
                            finalStackedSmallImage.startAnimation(rotateAnimCopy);
                            Log.d("SendProgress", "文件发送开始，启动动画和进度显示：" + currentFileItem.getName());
                            String filefolderPath= currentFileItem.getFilePath();
                            HiWear.getDeviceClient(context).getBondedDevices().addOnSuccessListener(new OnSuccessListener<List<Device>>() {
                                @Override
                                public void onSuccess(List<Device> devices) {
                                    if (devices == null || devices.isEmpty()) {
                                        // 停止动画 + 恢复初始图标
                                        ((Activity) context).runOnUiThread(() -> {
                                            finalProgressText.setVisibility(View.GONE);
                                            finalStackedSmallImage.clearAnimation();
                                            finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                                        });
                                        ToastUtils.showToast(context, "没有已配对的设备");
                                        Log.d("SendProgress", "无已配对设备，发送失败：" + currentFileItem.getName());
                                        return;
                                    }
                                    Device targetDevice = null;
                                    for (Device device : devices) {
                                        if (device.isConnected()) {
                                            targetDevice = device;
                                            break;
                                        }
                                    }
                                    if (targetDevice == null) {
                                        // 停止动画 + 恢复初始图标
                                        ((Activity) context).runOnUiThread(() -> {
                                            finalProgressText.setVisibility(View.GONE);
                                            finalStackedSmallImage.clearAnimation();
                                            finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                                        });
                                        showConnectWatchPopup(context);
                                        ToastUtils.showToast(context, "所有设备均未连接，请先连接设备");
                                        Log.d("SendProgress", "设备未连接，发送失败：" + currentFileItem.getName());
                                        return;
                                    }
                                    final Device finalTargetDevice = targetDevice;
                                    Log.e("设备名字是","888999名称是"+ finalTargetDevice.getName());
                                    Log.e("文件或者文件夹路径是啥","888999名称是"+ filefolderPath);
                                    String operationType;
                                    boolean isFilePathDirectory;
                                    // 判断路径是文件还是文件夹
                                    File pathFile = new File(filefolderPath);
                                    isFilePathDirectory = pathFile.isDirectory();
                                    // 打印判断结果
                                    Log.d("PathType", "路径 \"" + filefolderPath + "\" 是" + (isFilePathDirectory ? "文件夹" : "文件"));
                                    // 根据类型生成 operationType 字符串
                                    // 根据类型判断 检查参数 的值
                                    operationType = isFilePathDirectory ? "deletefolder" : "deletefile";
                                    String sendType = isFilePathDirectory ? "message" : "messagefile";
                                    // syndelete is set after the device check and right before the
                                    // send, so the JSON built next carries it, and that message's
                                    // result callback clears it.
                                    setsyndelete(currentFileItem.getFilePath());
                                    Log.e("删除的是文件还是文件类型--","删除的文件类型"+sendType);
                                    // The operation is deletefolder or deletefile, depending on
                                    // the local type. The kind passed is message in both cases, so
                                    // only the JSON goes out, even for a plain file.
                                    ListItemSpaceAdapter.sendFileWithRealProgress(context, filefolderPath, 0, operationType,"message",finalTargetDevice, new SendProgressCallback() {
                                        @Override
                                        public void onProgressUpdate(long progress) {
                                            ((Activity) context).runOnUiThread(() -> {
                                                int progressValue = (int) progress;
                                                finalProgressText.setText(progressValue + "%");
                                                Log.d("SendProgress", "进度更新：" + progressValue + "%，路径：" + filefolderPath);
                                            });
                                        }

                                        @Override
                                        public void onSendSuccess() {
                                            ((Activity) context).runOnUiThread(() -> {
                                                // 停止动画 + 恢复图标
                                                finalProgressText.setVisibility(View.GONE);
                                                finalStackedSmallImage.clearAnimation();
                                                finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon);

                                                // 更新同步状态
                                                isSynced[0] = true;
                                                SyncStatusManager.getInstance(context).saveSyncStatus(filefolderPath, true);
                                                ToastUtils.showToast(context, (isFilePathDirectory ? "文件夹" : "文件") + " " + filefolderPath + " 发送成功");
                                                Log.d("SendSuccess", "传出去的路径是-->" + filefolderPath);
                                                // The local file or folder is deleted and the row
                                                // removed only after the watch reports success. On
                                                // failure, or when no device is found, nothing local
                                                // changes.
                                                FileManager.deleteFile(currentFileItem.getFilePath());
                                                // remove works on the ArrayAdapter's own list, and
                                                // notifyDataSetChanged redraws the list without this
                                                // row.
                                                remove(currentFileItem);
                                                notifyDataSetChanged();
                                                ToastUtils.showToast(getContext(), "删除成功！");
                                            });
                                        }
                                        @Override
                                        public void onSendFailed(Exception e) {
                                            ((Activity) context).runOnUiThread(() -> {
                                                // 停止动画 + 恢复图标
                                                finalProgressText.setVisibility(View.GONE);
                                                finalStackedSmallImage.clearAnimation();
                                                finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);

                                                // 更新同步状态
                                                isSynced[0] = false;
                                                SyncStatusManager.getInstance(context).saveSyncStatus(filefolderPath, false);
                                                ToastUtils.showToast(context, (isFilePathDirectory ? "文件夹" : "文件") + " " + filefolderPath + " 发送失败：" + (e != null ? e.getMessage() : "未知错误"));
                                                Log.e("SendFailed", "发送失败：" + filefolderPath, e);
                                            });
                                        }
                                    });
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    ((Activity) context).runOnUiThread(() -> {
                                        // 停止动画 + 恢复初始图标
                                        finalProgressText.setVisibility(View.GONE);
                                        finalStackedSmallImage.clearAnimation();
                                        finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                                    });
                                    ToastUtils.showToast(context, "获取设备列表失败：" + e.getMessage());
                                    Log.e("SendProgress", "获取设备列表失败", e);
                                }
                            });
                        }
                        // Returning true marks every menu click as handled, including ids not
                        // matched above.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        return view;
    }

    /**
     * 判断路径类型：文件 或 文件夹/目录
     * @param path 待判断的路径（可以是文件夹路径或文件路径）
     * @return 0=文件 / 1=文件夹/目录 / -1=路径不存在/无效
     */
    private int judgePathType(String path) {
        // 校验路径有效性：空路径直接返回无效
        if (TextUtils.isEmpty(path)) {
            Log.e("PathType", "路径为空，无法判断类型");
            return -1;
        }

        // Existence is checked first so a missing path returns -1 here. isDirectory and isFile are
        // both false for such a path.
        File file = new File(path);
        // 校验路径是否存在
        if (!file.exists()) {
            Log.e("PathType", "路径不存在：" + path);
            return -1;
        }

        // 核心判断逻辑：isDirectory() 为true是文件夹/目录，isFile() 为true是文件
        if (file.isDirectory()) {
            Log.d("PathType", "路径 \"" + path + "\" 是【文件夹/目录】");
            return 1;
        } else if (file.isFile()) {
            Log.d("PathType", "路径 \"" + path + "\" 是【文件】");
            return 0;
        } else {
            // 边缘场景：路径存在但既不是文件也不是文件夹（极少见）
            Log.w("PathType", "路径存在但非文件/目录：" + path);
            return -1;
        }
    }

    /**
     * Returns the text after the last dot, lowercased. Report.Final.DOCX gives docx, .bashrc gives
     * bashrc, and file. gives an empty string that falls to the default branches; README, null or
     * an empty name gives unknown.
     */
    private String getFileTypeBySuffix(String fileName) {
        if (fileName == null || fileName.isEmpty() || !fileName.contains(".")) {
            return "unknown";
        }
        int lastDotIndex = fileName.lastIndexOf(".");
        return fileName.substring(lastDotIndex + 1).toLowerCase();
    }

    /**
     * Returns one tint per suffix group, using the same groups as the icon switch in getView. Any
     * other suffix, including unknown and the empty string, gets the default colour.
     */
    private int getFileIconFillColor(String fileType) {
        switch (fileType) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
                return Color.parseColor("#10b981");
            case "pdf":
                return Color.parseColor("#f97316");
            case "doc":
            case "docx":
                return Color.parseColor("#2563eb");
            case "zip":
            case "rar":
            case "7z":
                return Color.parseColor("#f59e0b");
            case "txt":
            case "xml":
            case "json":
                return Color.parseColor("#3b82f6");
            case "epub":
            case "mobi":
                return Color.parseColor("#8b5cf6");
            default:
                return Color.parseColor("#94a3b8");
        }
    }

    /**
     * 在底部导航“设置”项上方短暂显示手表连接提示
     */
    public static void showConnectWatchPopup(Context context) {
        // The popup content is a TextView built in code, so no layout resource is needed.
        TextView view = new TextView(context);
        view.setText("请检查手表连接");
        view.setTextSize(14);
        view.setTextColor(Color.RED);
        view.setBackgroundColor(Color.parseColor("#CC000000"));
        view.setPadding(20, 10, 20, 10);
        view.setGravity(Gravity.CENTER);

        // The last argument, false, makes the popup not focusable, so the screen underneath stays
        // usable while the hint is up.
        PopupWindow popupWindow = new PopupWindow(
                view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false
        );
        // The popup window itself gets a transparent drawable; the TextView supplies the visible
        // background.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(false);

        // The context is an Activity. Where its layout has nav_view the hint points at the
        // settings tab; a screen without it, such as the move screen, gets the hint over its own
        // content. A missing settings item only skips the popup.
        BottomNavigationView navView = ((Activity) context).findViewById(R.id.nav_view);
        View targetView = navView != null ? navView.findViewById(R.id.settings)
                : ((Activity) context).findViewById(android.R.id.content);

        if (targetView == null) return;

        int[] location = new int[2];
        targetView.getLocationOnScreen(location);
        // Centres the popup horizontally on the settings tab by subtracting half the popup's
        // reported width from the tab's centre x. It is lifted above the tab by the popup's
        // reported height plus 20dp converted with dp2px.
        int xOff = location[0] + targetView.getWidth() / 2 - popupWindow.getWidth() / 2;
        int yOff = location[1] - popupWindow.getHeight() - dp2px(context, 20);

        // NO_GRAVITY makes the offsets absolute screen coordinates, matching what
        // getLocationOnScreen returned.
        popupWindow.showAtLocation(targetView, Gravity.NO_GRAVITY, xOff, yOff);

        // Dismissed after 3000 ms if still showing; the isShowing check skips a popup that has
        // already closed.
        view.postDelayed(() -> {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }, 3000);
    }

    /**
     * Converts dp to pixels, rounding halves up before the int cast. At density 2.75, 20dp gives
     * 55.0 + 0.5 = 55.5, truncated to 55; at density 1.5, 15dp gives 22.5 + 0.5 = 23.
     */
    private static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Receives the renamed entry's absolute path and is called only after renameTo succeeded;
     * onRenameCancelled is called instead when the dialog closes without a rename.
     */
    private interface OnRenameSuccessListener {
        void onRenameSuccess(String newFilePath);
        void onRenameCancelled();
    }

    /**
     * Shows a rename dialog that reuses the new-file layout with a new title. On confirm it trims
     * the name, rejects an empty one, keeps a file's extension when the new name has none, and
     * renames within the same parent directory. On success it refreshes the fragment, stores the
     * old path in jilutext and then calls the listener, in that order, because the listener's send
     * reads jilutext. On failure the dialog stays open.
     */
    private void showRenameDialog(FileItem item, OnRenameSuccessListener listener) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_new_file, null);
        TextInputEditText etFileName = dialogView.findViewById(R.id.et_filename);
        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        tvTitle.setText("重命名");

        String currentName = item.getName();
        etFileName.setText(currentName);
        // Places the cursor at the end of the current name.
        etFileName.setSelection(currentName.length());

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .create();

        View btnCancel = dialogView.findViewById(R.id.btn_cancel);
        // Cancel only dismisses the dialog; onRenameSuccess is never called, so no send follows.
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        // However the dialog closes (cancel, back, outside tap) without a rename, the listener
        // hears of it once.
        final boolean[] renamed = {false};
        dialog.setOnDismissListener(d -> {
            if (!renamed[0]) listener.onRenameCancelled();
        });

        View btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(v -> {
            String newName = etFileName.getText().toString().trim();
            if (newName.isEmpty()) {
                ToastUtils.showToast(getContext(), "名称不能为空！");
                return;
            }

            File oldFileOrFolder = new File(item.getFilePath());
            // The extension carry-over applies only to files: renaming notes.txt to draft gives
            // draft.txt, draft.md stays draft.md, and a folder keeps the name as typed.
            if (oldFileOrFolder.isFile() && !newName.contains(".")) {
                String oldExtension = getFileExtension(oldFileOrFolder.getName());
                // getFileExtension returns null when the old name has no dot, so nothing is
                // appended; archive.tar.gz contributes gz.
                if (oldExtension != null) {
                    newName += "." + oldExtension;
                }
            }

            // The target is in the same parent directory as the original, so this is a rename,
            // never a move.
            File newFileOrFolder = new File(oldFileOrFolder.getParent(), newName);

            try {
                // renameTo reports failure by returning false, which keeps the dialog open with a
                // toast, as does another entry that already has the new name; a SecurityException
                // is caught separately.
                if ((newFileOrFolder.equals(oldFileOrFolder) || !newFileOrFolder.exists())
                        && oldFileOrFolder.renameTo(newFileOrFolder)) {
                    renamed[0] = true;
                    ToastUtils.showToast(getContext(), "重命名成功！");
                    documentFragment.updateListViewAndTitle();
                    // Read from the item that was renamed, this is the path the dialog started
                    // from. It is stored before the listener runs so the send that follows puts it
                    // in oldpath.
                    jilutext=item.getFilePath();
                    listener.onRenameSuccess(newFileOrFolder.getAbsolutePath());
                    dialog.dismiss();
                } else {
                    ToastUtils.showToast(getContext(), "重命名失败！请检查名称是否合法！");
                }
            } catch (SecurityException e) {
                ToastUtils.showToast(getContext(), "无写入权限！");
            }
        });

        dialog.show();
    }

    /**
     * The implementations in getView post every call to the UI thread, because these methods are
     * invoked from the P2P client's send callbacks.
     */
    public interface SendProgressCallback {
        void onProgressUpdate(long progress);
        void onSendSuccess();
        void onSendFailed(Exception e);
    }

    /**
     * Sends one JSON message describing filePath and the pending static operation fields to
     * targetDevice. When sendType equals messagefile and the path is a plain file, it then
     * sends the file bytes after the JSON succeeds. The
     * checks run in order (device, existence, empty-file fix), and each failure reports
     * onSendFailed and returns before anything is sent.
     */
    public static void sendFileWithRealProgress(Context context,
                                                String filePath,
                                                int fileIndex,
                                                String operationType,
                                                String sendType,
                                                Device targetDevice,
                                                SendProgressCallback callback) {

        // ========== 1. 前置校验 ==========
        if (targetDevice == null) {
            callback.onSendFailed(new Exception("目标设备 为空"));
            return;
        }
        File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            callback.onSendFailed(new Exception("路径不存在：" + filePath));
            return;
        }
        try {
            // Runs before sending so a zero-length file goes out with one byte.
            fixEmptyFile(targetFile);
        } catch (Exception e) {
            callback.onSendFailed(new Exception("修复空文档失败：" + e.getMessage()));
            return;
        }

        // ========== 2. 构造JSON ==========
        String jsonContent;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "file_path");
            jsonObject.put("filePath", filePath);
            jsonObject.put("fileIndex", fileIndex);
            // oldpath, delete, movepath and targetpath come from the static fields, not from the
            // arguments. They carry whatever was set since the last reset, or empty strings when
            // nothing was.
            jsonObject.put("oldpath", jilutext);
            jsonObject.put("delete", syndelete);
            jsonObject.put("movepath", synmovepath);
            jsonObject.put("targetpath", syntargetpath);
            // operationtype is the caller's string: folderPath or empty for transfer and rename,
            // deletefolder or deletefile for delete.
            jsonObject.put("operationtype", operationType);
            // folderPath repeats filePath for directories and is empty for files.
            jsonObject.put("folderPath", targetFile.isDirectory() ? filePath : "");
            jsonContent = jsonObject.toString();
            Log.i(TAG, "构造的JSON（对齐鸿蒙）：" + jsonContent);
        } catch (JSONException e) {
            callback.onSendFailed(new Exception("JSON构造失败：" + e.getMessage()));
            return;
        }

        // ========== 3. 初始化P2pClient ==========
        byte[] payload = jsonContent.getBytes(StandardCharsets.UTF_8);
        // The payload above is the UTF-8 encoding of the JSON. The peer package and fingerprint
        // are applied to the client on every send, just before use.
        P2pClient p2pClient = HiWear.getP2pClient(context);
        p2pClient.setPeerPkgName(PEER_PKG_NAME);
        p2pClient.setPeerFingerPrint(PEER_FINGERPRINT);

        // ========== 4. 发送消息 ==========
        Message jsonMessage = new Message.Builder()
                .setPayload(payload)
                .build();

        Log.i(TAG, "开始发送JSON消息（" + (targetFile.isDirectory() ? "文件夹" : "文件") + "）：" + filePath);
        p2pClient.send(
                targetDevice,
                jsonMessage,
                new SendCallback() {
                    @Override
                    public void onSendResult(int resultCode) {
                        // Whatever the result code, this callback ends by clearing the shared
                        // static fields, so their values apply to this one message only; the
                        // binary stage does not read them.
                        Log.d(TAG, "JSON消息发送结果码：" + resultCode);

                        // Result codes 200 and 207 are both treated as success, here and in
                        // sendFileBinary; any other code fails the send.
                        if (resultCode == 200 || resultCode == 207) {
                            Log.i(TAG, "JSON消息发送成功");

                            // 普通文件需继续发送二进制内容
                            if (targetFile.isFile() && "messagefile".equals(sendType)) {
                                // The binary stage needs both a plain file on disk and the
                                // messagefile flag. A folder, or a call passing message, is
                                // finished once the JSON succeeds.
                                sendFileBinary(context, p2pClient, targetDevice, targetFile, callback);
                            } else {
                                callback.onSendSuccess();
                            }
                        } else {
                            callback.onSendFailed(new Exception("JSON消息发送失败，结果码：" + resultCode));
                        }

                        // 重置变量
                        resetAllVariablesAfterSend();
                    }

                    @Override
                    public void onSendProgress(long progress) {
                        // JSON progress goes straight to the caller's callback.
                        callback.onProgressUpdate(progress);
                    }
                })
                .addOnSuccessListener(result -> {
                    Log.d(TAG, "JSON消息请求提交成功");
                })
                .addOnFailureListener(e -> {
                    // If the request cannot be submitted at all, the caller gets onSendFailed, and
                    // the shared fields are cleared as after a result.
                    callback.onSendFailed(new Exception("JSON请求提交失败：" + e.getMessage()));
                    resetAllVariablesAfterSend();
                });
    }

    /**
     * Second stage for plain files. It sends the File itself as the payload through the same
     * client and device, and reports progress and the final success or failure through the
     * caller's callback. It is called only from the JSON result callback after that message
     * succeeded.
     */
    private static void sendFileBinary(Context context,
                                       P2pClient p2pClient,
                                       Device targetDevice,
                                       File file,
                                       SendProgressCallback callback) {
        try {
            Message fileMessage = new Message.Builder()
                    // 直接传入File对象
                    .setPayload(file)
                    .build();

            Log.i(TAG, "开始发送文件二进制：" + file.getAbsolutePath());
            p2pClient.send(
                    targetDevice,
                    fileMessage,
                    new SendCallback() {
                        @Override
                        public void onSendResult(int result) {
                            // Uses the same success codes as the JSON stage. For a file send, only
                            // this result, not the JSON one, decides the outcome the caller sees.
                            if (result == 200 || result == 207) {
                                callback.onSendSuccess();
                            } else {
                                callback.onSendFailed(new Exception("文件传输失败，结果码：" + result));
                            }
                        }

                        @Override
                        public void onSendProgress(long progress) {
                            // File progress goes to the same callback that received the JSON
                            // progress, so the row's percentage text is reused for both stages.
                            callback.onProgressUpdate(progress);
                            Log.d(TAG, "文件传输进度：" + progress + "%");
                        }
                    }
            ).addOnSuccessListener(result -> {
                Log.d(TAG, "文件请求提交成功");
            }).addOnFailureListener(e -> {
                callback.onSendFailed(new Exception("文件请求提交失败：" + e.getMessage()));
            });
        } catch (Exception e) {
            // 捕获可能的空指针/IO异常，避免崩溃
            callback.onSendFailed(new Exception("文件传输初始化失败：" + e.getMessage()));
        }
    }

    /**
     * Returns every shared static string to empty, including folderPaths and syndeletepsath, which
     * the JSON does not carry.
     */
    private static void resetAllVariablesAfterSend() {
        jilutext = "";
        syndeletepsath = "";
        synmovepath = "";
        syntargetpath = "";
        folderPaths = "";
        syndelete= "";
        Log.d("VariableReset", "所有变量已初始化完成");
    }


    /**
     * Returns the text after the last dot with its case kept, or null when there is no dot:
     * photo.JPG gives JPG and .hidden gives hidden.
     */
    private String getFileExtension(String fileName) {
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex != -1) {
            return fileName.substring(lastDotIndex + 1);
        }
        return null;
    }

}
