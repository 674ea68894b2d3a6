/*
 * Keeps a private watchspace folder under the app's files directory, shows it as a browsable list,
 * and pushes its files to a paired, connected watch. The list is rebuilt from the static
 * currentDirFile into mFileItemList, which the adapter shares, and each item is tagged with its
 * stored sync flag from SyncStatusManager. Sending runs on a single-thread executor:
 * findUnsyncedFiles walks the tree, and sendSingleFileToWatch blocks on a latch while
 * sendFileWithRealProgress sends a JSON description and then, for regular files, the file body. A
 * path is marked synced only after its send succeeds. Widget updates are posted to the main
 * looper, and a background thread asks for a list redraw once a minute.
 */
package com.syvotor.xdoc_phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.p2p.P2pClient;
import com.huawei.wearengine.p2p.SendCallback;
import com.syvotor.xdoc_phone.utils.FileItem;
import com.syvotor.xdoc_phone.utils.FileManager;
import com.syvotor.xdoc_phone.utils.ListItemSpaceAdapter;
import com.syvotor.xdoc_phone.utils.StoragePermissionHelper;
import com.syvotor.xdoc_phone.utils.SyncStatusManager;
import com.syvotor.xdoc_phone.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手表空间文件管理界面，核心能力：
 * 1. 本地 watchspace 目录的文件浏览、新建、导入
 * 2. 手表文件同步（基于华为WearEngine SDK）
 * 3. 文件同步状态记录（区分已同步/未同步）
 * 4. 传输进度反馈（UI动画+进度百分比）
 */
public class TransferFragment extends DocumentFragment {
    // ---------------------- 1. 常量定义 ----------------------
    /** 日志标签：统一日志过滤，便于排查问题 */
    private static final String TAG = "WatchFileSyncManager";

    /** 最大文件扫描递归深度：避免过深递归 */
    private static final int MAX_RECURSION_DEPTH = 10;

    /** 手表端应用的签名指纹：用于匹配手表端接收应用 */
    private static final String PEER_FINGERPRINT = "YOUR_PEER_FINGERPRINT";

    /** 华为手表目标APP包名：指定手表端接收消息的应用标识 */
    private static final String PEER_PKG_NAME = "com.syvotor.doc_watch_next";

    /** 导入文件请求码：用于startActivityForResult，识别文件导入回调 */
    private static final int TRANSFER_IMPORT_FILE_CODE = 1002;

    /** Handler消息：定时刷新UI */
    public static final int MSG_ONE = 1;

    // ---------------------- 2. 成员变量 ----------------------
    // 文件展示相关
    private Button mTitleBtn; // UI：顶部标题按钮/文件夹路径显示
    /**
     * The adapter holds this same list object, so it is always changed in place (clear, addAll,
     * add) and never reassigned; replacing it would leave the adapter drawing a stale list.
     */
    private List<FileItem> mFileItemList = new ArrayList<>(); // 数据：当前目录文件列表
    private ListItemSpaceAdapter mDocViewAdapter = null; // 适配器：文件列表绑定（空间同步模式）
    private ListView mDocumentListView = null; // UI：文件列表控件
    /**
     * Created in onCreate and started from onCreateView; onDestroy sets its stop flag, and the
     * thread exits at its next wake-up.
     */
    private TimeThread mTimeThread = null; // 线程：定时刷新列表
    /**
     * Only assigned when onCreate has a context; traverseFiles calls it without a null check, so
     * scanning depends on onCreate having run with a context.
     */
    private SyncStatusManager mSyncStatusManager; // 工具：文件同步状态管理

    // 路径相关
    /** 当前展示的目录文件 */
    protected static File currentDirFile;
    private String mWatchspaceDirPath;
    private String rootDirPath;

    // 手表通讯相关
    /** 上下文：用于Toast、SDK调用、动画等 */
    private static Context mContext;
    /** 上下文：sendWatch 使用，需为 Activity */
    private static Context context;
    /** 文件复制缓冲区大小 */
    private static final int COPY_BUFFER_SIZE = 4096;
    /** 单线程池：确保发送顺序（避免多线程发送混乱） */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /** 发送时没有已连接的手表：批量发送据此停止，不再逐个文件提示 */
    private volatile boolean mNoWatch = false;
    /** 主线程Handler：用于UI更新 */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    // 文件操作相关（写入JSON消息，发送后重置）
    private static String sOldPath = ""; // JSON字段 oldpath
    /**
     * These are private, start empty and are set back to empty by resetAllVariablesAfterSend after
     * each JSON send result. Every JSON message copies their current values into the oldpath,
     * delete, movepath and targetpath fields.
     */
    private static String sDeletePath = ""; // JSON字段 delete
    private static String sMovePath = ""; // JSON字段 movepath
    private static String sTargetPath = ""; // JSON字段 targetpath

    // ---------------------- 3. 生命周期方法 ----------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything reads currentDirFile. Because that field is static and initData
        // only fills it when it is null, a recreated fragment keeps showing the last directory
        // instead of going back to the root.
        initData(); // 初始化根目录
        mTimeThread = new TimeThread();
        // 初始化同步状态管理器并扫描未同步文件
        if (getContext() != null) {
            // Both static context fields point to the same object. sendWatch casts context to
            // Activity for runOnUiThread, so it relies on getContext() returning the host
            // activity.
            mContext = getContext();
            context = getContext();
            mSyncStatusManager = SyncStatusManager.getInstance(getContext());
            // The returned list is not kept here. At creation this scan only writes the unsynced
            // count and paths to the log.
            findUnsyncedFiles(getContext().getFilesDir().getPath() + File.separator + "watchspace");
        } else {
            Log.e(TAG, "上下文为空，无法初始化SyncStatusManager");
        }
    }
    /**
     * 扫描指定目录下所有未同步文件（递归到子目录文件，返回绝对路径列表）
     * <p>核心逻辑：
     * 1. 校验目录有效性（非空、存在、是目录、可读权限）
     * 2. 递归遍历所有子目录和文件，过滤已同步文件
     * 3. 返回未同步文件的绝对路径列表</p>
     *
     * @param dirPath 待扫描的目录路径
     * @return List<String> 未同步文件的绝对路径列表（无则返回空列表）
     */
    public List<String> findUnsyncedFiles(String dirPath) {
        // A list is always returned, never null, so callers can test isEmpty() directly. Every
        // rejection below returns this empty list.
        List<String> unsyncedList = new ArrayList<>();

        // ---------------------- 第一步：基础校验（兼容"null"字符串+无效路径） ----------------------
        if (dirPath == null || dirPath.trim().isEmpty() || dirPath.equals("null")) {
            // The literal text "null" is rejected as well, which catches a path built by string
            // concatenation of a null value.
            Log.e(TAG, "目录路径为空或无效：" + dirPath);
            return unsyncedList;
        }

        File rootDir = new File(dirPath);
        if (!rootDir.exists()) {
            Log.e(TAG, "目录不存在：" + dirPath);
            return unsyncedList;
        }

        // A path to a plain file goes to checkSingleFile, which adds nothing, so such a path
        // always gives an empty list.
        if (!rootDir.isDirectory()) {
            Log.e(TAG, "路径不是目录（是文件）：" + dirPath);
            checkSingleFile(rootDir, unsyncedList);
            return unsyncedList;
        }

        // The root must be readable. Unreadable subdirectories are handled differently later:
        // listFiles returns null for them and they are skipped.
        if (!rootDir.canRead()) {
            Log.e(TAG, "无目录读取权限：" + dirPath);
            return unsyncedList;
        }

        // ---------------------- 第二步：递归遍历所有文件 ----------------------
        traverseFiles(rootDir, unsyncedList, 0);
        // The count covers files at every depth that traverseFiles reached.
        Log.d(TAG, "找到未同步文件数量：" + unsyncedList.size());
        return unsyncedList;
    }

    /**
     * 递归遍历目录下所有文件（含子目录中的文件）
     *
     * @param currentDir 当前遍历的目录
     * @param unsyncedList 未同步文件列表（用于存储结果）
     * @param recursionDepth 当前递归深度（防止过深递归）
     */
    private void traverseFiles(File currentDir, List<String> unsyncedList, int recursionDepth) {
        // 递归深度限制（防栈溢出）
        if (recursionDepth > MAX_RECURSION_DEPTH) {
            // The root is depth 0, so directories at depths 0 through 10 are listed. For example,
            // a folder nested ten levels below watchspace is scanned, but its own subfolders
            // (depth 11) are not, and files there are never reported as unsynced.
            Log.w(TAG, "递归深度超限（" + recursionDepth + "），停止遍历：" + currentDir.getAbsolutePath());
            return;
        }

        // listFiles returns null on an I/O error or for a non-directory. Both cases are treated
        // like an empty folder, so the scan continues with the caller's next entry.
        File[] fileArray = currentDir.listFiles();
        if (fileArray == null || fileArray.length == 0) {
            Log.d(TAG, "目录为空或无法读取文件列表：" + currentDir.getAbsolutePath());
            return;
        }

        // 遍历当前目录下所有文件（过滤已同步文件）
        for (File currentFile : fileArray) {
            if (currentFile == null) {
                continue;
            }

            // Directories themselves are never added, only regular files. An empty folder
            // therefore never shows up in the unsynced list.
            if (currentFile.isDirectory()) {
                // 是子目录：递归遍历（深度+1）
                traverseFiles(currentFile, unsyncedList, recursionDepth + 1);
            } else {
                // 是文件：检查同步状态
                if (!currentFile.canRead()) {
                    // Unreadable files are left out because sending them would need read access.
                    Log.w(TAG, "无文件读取权限，跳过：" + currentFile.getAbsolutePath());
                    continue;
                }

                String currentFilePath = currentFile.getAbsolutePath();
                // The status is looked up by absolute path. sendUnsyncedFilesToWatch later saves
                // the status under the same string from this list, so the keys match.
                boolean isAlreadySynced = mSyncStatusManager.getSyncStatus(currentFilePath);
                if (!isAlreadySynced) {
                    unsyncedList.add(currentFilePath);
                    Log.d(TAG, "未同步文件：" + currentFilePath);
                }
            }
        }
    }

    /** 单个路径不是目录时的处理（当前不做任何处理） */
    private void checkSingleFile(File file, List<String> list) {}

    /**
     * 发送指定目录下的未同步文件列表（子线程扫描并依次发送，主线程更新UI）
     */
    public void sendUnsyncedFilesToWatch(String folderPath, View folderView) {
        // Both views come from the row that started the send. They are captured by every later
        // callback, and all changes to them go through mMainHandler.
        ImageView smallImage = folderView.findViewById(R.id.stackedSmallImage);
        TextView progressText = folderView.findViewById(R.id.itemProgressText);

        // 主线程初始化UI（开始发送前）
        initSendUI(smallImage, progressText);

        // 子线程执行：扫描文件+依次发送
        mExecutor.execute(() -> {
            // 1. 子线程扫描文件
            List<String> unsyncedList = findUnsyncedFiles(folderPath);
            // Nothing to send: the row's spinner is reset and a notice is shown, all on the main
            // thread, because this code runs on the executor thread.
            if (unsyncedList.isEmpty()) {
                mMainHandler.post(() -> {
                    resetSendUI(smallImage, progressText);
                    ToastUtils.showToast(mContext, "暂无未同步文件");
                });
                return;
            }

            // 2. 依次发送每个文件（严格按顺序，添加间隔避免SDK拥堵）
            mNoWatch = false;
            int total = unsyncedList.size();
            // Counts only files for which sendSingleFileToWatch returned true; timeouts count as
            // failures.
            int successCount = 0;
            // Files are handled one at a time on the single executor thread. Each call blocks
            // until its send finishes or times out, so two transfers never overlap.
            for (int i = 0; i < total; i++) {
                // The absolute path produced by traverseFiles. It is also the key passed to
                // saveSyncStatus.
                String filePath = unsyncedList.get(i);
                File sendFile = new File(filePath);
                Log.d(TAG, "开始发送第" + (i+1) + "/" + total + "个文件：" + filePath);

                // 发送单个文件（阻塞等待结果）
                boolean sendResult = sendSingleFileToWatch(sendFile, smallImage, progressText);

                // Only a confirmed success changes stored state. A failed file keeps its unsynced
                // status and is picked up again by the next scan.
                if (sendResult) {
                    // 发送成功后更新同步状态
                    mSyncStatusManager.saveSyncStatus(filePath, true);
                    successCount++;
                    Log.d(TAG, "第" + (i+1) + "个文件发送成功，标记为已同步：" + filePath);
                } else {
                    Log.e(TAG, "第" + (i+1) + "个文件发送失败，保留未同步状态：" + filePath);
                    // No paired or connected watch: the rest would fail the same way, so the batch
                    // stops and they count as failures below.
                    if (mNoWatch) {
                        break;
                    }
                }

                // 3. 避免发送过快，添加短暂间隔
                try {
                    // A fixed 300 ms pause between files. For example, ten files add about 3 s on
                    // top of their transfer time.
                    Thread.sleep(300); // 单个文件间隔300ms
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before leaving the loop. Files not yet tried
                    // count as failures below: with 5 files and an interrupt after 2 successes,
                    // the summary is 2 succeeded, 3 failed.
                    Thread.currentThread().interrupt();
                    Log.e(TAG, "发送流程被中断，停止后续发送", e);
                    break;
                }
            }

            // 4. 回到主线程更新UI（未成功发送的都计为失败）
            int finalSuccessCount = successCount;
            // The failure count is derived as total minus successes, not counted directly, so
            // skipped files are included.
            int finalFailCount = total - successCount;
            // The summary is shown once after the whole batch, not after each file.
            mMainHandler.post(() -> {
                resetSendUI(smallImage, progressText);
                String resultMsg = String.format("发送完成：成功%d个，失败%d个", finalSuccessCount, finalFailCount);
                ToastUtils.showToast(mContext, resultMsg);
            });
        });
    }

    /**
     * 发送单个文件到已连接的手表（阻塞等待发送结果，30秒内无结果且无进度则超时）
     * 核心逻辑：
     * 1. CountDownLatch等待SDK回调完成
     * 2. 获取已配对设备并选取第一个已连接设备
     * 3. 主线程更新UI（进度、动画）
     *
     * @param sourceFile 待发送的本地文件（绝对路径）
     * @param stackedSmallImage 进度动画图（主线程更新）
     * @param itemProgressText 进度文本框（显示0%-100%，主线程更新）
     * @return 发送成功返回true，失败或超时返回false
     */
    private boolean sendSingleFileToWatch(File sourceFile, ImageView stackedSmallImage, TextView itemProgressText) {
        // 1. 定义结果变量（数组便于回调中赋值）
        final boolean[] sendSuccess = new boolean[1];
        // Set by each progress report; the wait below goes on while the transfer still moves.
        final AtomicBoolean progressed = new AtomicBoolean(false);
        // Every way this send can end calls countDown: no devices, no connected device,
        // onSendSuccess, onSendFailed, or a failure to get the device list. Extra countDown calls
        // on a latch already at zero have no effect.
        final CountDownLatch latch = new CountDownLatch(1); // 等待发送完成信号量

        // 2. 主线程初始化UI（显示进度、启动动画）
        mMainHandler.post(() -> {
            startSendAnimation(stackedSmallImage, itemProgressText);
        });

        // 3. 获取已配对设备并发送
        HiWear.getDeviceClient(mContext).getBondedDevices()
                .addOnSuccessListener(new OnSuccessListener<List<Device>>() {
                    // The device lookup is asynchronous, so this method returns only after await
                    // below. The blocking is why it must run on mExecutor and not on the main
                    // thread.
                    @Override
                    public void onSuccess(List<Device> devices) {
                        // An empty or null bonded list ends the attempt as a failure; sendSuccess
                        // stays false.
                        if (devices == null || devices.isEmpty()) {
                            // 主线程更新UI+Toast
                            mMainHandler.post(() -> {
                                resetSendUI(stackedSmallImage, itemProgressText);
                                ToastUtils.showToast(mContext, "没有已配对的设备");
                            });
                            Log.e(TAG, "无已配对设备，发送失败：" + sourceFile.getPath());
                            mNoWatch = true;
                            latch.countDown(); // 解除阻塞
                            return;
                        }

                        // 筛选已连接设备
                        Device targetDevice = null;
                        // Takes the first connected device in the order the SDK returns them; any
                        // other connected devices are ignored.
                        for (Device device : devices) {
                            if (device.isConnected()) {
                                targetDevice = device;
                                break;
                            }
                        }

                        // Bonded devices exist but none is connected: the connect-watch popup is
                        // shown on the main thread and the attempt ends as a failure.
                        if (targetDevice == null) {
                            // 所有设备均未连接，提示并停止
                            mMainHandler.post(() -> {
                                resetSendUI(stackedSmallImage, itemProgressText);
                                ListItemSpaceAdapter.showConnectWatchPopup(mContext);
                                ToastUtils.showToast(mContext, "所有设备均未连接，请先连接");
                            });
                            Log.e(TAG, "设备未连接，发送失败：" + sourceFile.getPath());
                            mNoWatch = true;
                            latch.countDown();
                            return;
                        }

                        // The target device's name and the file path are written to the log before
                        // sending.
                        Log.e(TAG, "目标设备：" + targetDevice.getName());
                        Log.e(TAG, "发送文件路径：" + sourceFile.getPath());

                        // 识别文件类型（文件夹/文件）
                        String sendType = sourceFile.isDirectory() ? "message" : "messagefile";
                        Log.d(TAG, "发送类型：" + sendType);

                        // Files from findUnsyncedFiles are regular files, so sendType is
                        // messagefile here, and the JSON message is followed by the file body. The
                        // index is 0 and the operationtype field is empty.
                        sendFileWithRealProgress(
                                mContext,
                                sourceFile.getPath(),
                                0, "", sendType,
                                targetDevice,
                                new ListItemSpaceAdapter.SendProgressCallback() {
                                    @Override
                                    public void onProgressUpdate(long progress) {
                                        progressed.set(true);
                                        // 主线程更新进度
                                        mMainHandler.post(() -> {
                                            if (itemProgressText != null) {
                                                // Progress arrives as a long; it is cast to int so
                                                // the label shows, for example, 42% and not 42.0.
                                                itemProgressText.setText((int) progress + "%");
                                                Log.d(TAG, "进度更新：" + progress + "%，文件：" + sourceFile.getPath());
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSendSuccess() {
                                        mMainHandler.post(() -> {
                                        });
                                        Log.e(TAG, "文件发送成功路径是：" + sourceFile.getPath());
                                        // The write happens on the callback thread and is read
                                        // after await. countDown and await order the two, so the
                                        // waiting thread sees true.
                                        sendSuccess[0] = true;
                                        latch.countDown(); // 解除阻塞，返回成功
                                    }

                                    @Override
                                    public void onSendFailed(Exception e) {
                                        // 主线程显示错误
                                        mMainHandler.post(() -> {
                                            // The failure message is shown here, but resetting the
                                            // spinner is left to the batch summary in
                                            // sendUnsyncedFilesToWatch.
                                            ToastUtils.showToast(mContext, "文件发送失败：" + e.getMessage());
                                        });
                                        // Release the waiting thread with a failed result.
                                        sendSuccess[0] = false;
                                        latch.countDown(); // 解除阻塞，返回失败
                                    }
                                }
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // 获取设备列表失败
                        mMainHandler.post(() -> {
                            // Same cleanup as the no-device case: stop the spinner, then report
                            // the SDK error text.
                            resetSendUI(stackedSmallImage, itemProgressText);

                            ToastUtils.showToast(mContext, "获取设备列表失败：" + e.getMessage());
                        });
                        Log.e(TAG, "获取设备列表失败", e);
                        // Release the waiting thread; sendSuccess is still false.
                        latch.countDown();
                    }
                });

        // 4. 阻塞等待发送结果（30秒内既无结果也无进度则超时，避免无限阻塞）
        try {
            // Waits in 30 s rounds while progress keeps arriving, so a long transfer is waited
            // for. If a round passes with neither a result nor progress, sendSuccess[0] is still
            // false, so the timeout counts as a failure.
            while (!latch.await(30, TimeUnit.SECONDS) && progressed.getAndSet(false)) {
                Log.d(TAG, "文件仍在传输，继续等待：" + sourceFile.getPath());
            }
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the caller's loop sees it when it sleeps next, and
            // report failure.
            Thread.currentThread().interrupt();
            Log.e(TAG, "文件发送被中断：" + sourceFile.getPath(), e);
            sendSuccess[0] = false;
        }

        // 5. 返回发送结果
        return sendSuccess[0];
    }

    // ---------------------- 辅助方法：主线程UI更新 ----------------------
    /** 初始化发送UI：主线程设置进度文本0%+动画初始状态 */
    private void initSendUI(ImageView stackedSmallImage, TextView itemProgressText) {
        // Posted rather than run directly, because this is called before the executor task starts.
        // It leaves the label hidden at 0% until startSendAnimation shows it.
        mMainHandler.post(() -> {
            if (itemProgressText != null) {
                itemProgressText.setText("0%");
                itemProgressText.setVisibility(View.GONE);
            }
            if (stackedSmallImage != null) {
                stackedSmallImage.clearAnimation();
                stackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
            }
        });
    }

    /** 开始发送动画：显示进度文本+启动旋转动画 */
    private void startSendAnimation(ImageView stackedSmallImage, TextView itemProgressText) {
        // Nothing is shown or animated unless both views exist; the views are changed only inside
        // mMainHandler posts.
        if (stackedSmallImage != null && itemProgressText != null) {
            itemProgressText.setVisibility(View.VISIBLE);
            itemProgressText.setText("0%");
            // The repeat count and interpolator set here override the resource, giving a steady
            // rotation that never ends until clearAnimation is called.
            Animation rotateAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_anim);
            rotateAnim.setRepeatCount(Animation.INFINITE);
            rotateAnim.setInterpolator(new LinearInterpolator());
            stackedSmallImage.startAnimation(rotateAnim);
        }
    }

    /** 重置发送UI：停止动画+重置图标/进度文本 */
    private void resetSendUI(ImageView stackedSmallImage, TextView itemProgressText) {
        // Puts the row back in its idle state: label hidden, rotation stopped, sync icon restored.
        // Callers post it to the main thread.
        if (itemProgressText != null) itemProgressText.setVisibility(View.GONE);
        if (stackedSmallImage != null) {
            stackedSmallImage.clearAnimation();
            stackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
        }
    }

    /**
     * 向已连接的华为手表发送 "message" 类型的消息，并在列表项上显示动画和进度
     * 核心逻辑：获取已配对设备 → 校验连接状态 → 发送+进度回调
     * @param view 当前操作的列表项视图（用于联动进度显示）
     */
    public static void sendWatch(View view) {
        // 提升为final变量（用于Lambda捕获）
        final ImageView finalStackedSmallImage = view.findViewById(R.id.stackedSmallImage);
        // A static entry point: it uses the static context saved in onCreate and does not touch
        // mExecutor or the latch-based flow.
        final TextView finalProgressText = view.findViewById(R.id.itemProgressText);


        // 初始化进度显示（避免控件为null导致的异常）
        if (finalProgressText != null) {
            // The label is first reset to 0% hidden and then shown at once below, so the row
            // always starts from 0%.
            finalProgressText.setText("0%"); // 确保初始值正确
            finalProgressText.setVisibility(View.GONE); // 先隐藏
        }

        // 启动旋转动画和进度显示（控件非空检查，避免空指针）
        try {
            if (finalProgressText != null) {
                finalProgressText.setText("0%");
                finalProgressText.setVisibility(View.VISIBLE);
            } else {
                Log.e("控件异常", "finalProgressText是null，跳过进度显示");
            }

            // Starting the animation needs both the image and the saved context; if either is
            // missing, only an error line is logged.
            if (finalStackedSmallImage != null && context != null) {
                Animation rotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
                rotateAnim.setRepeatCount(Animation.INFINITE);
                rotateAnim.setInterpolator(new LinearInterpolator());
                finalStackedSmallImage.startAnimation(rotateAnim);
            } else {
                Log.e("控件异常", "finalStackedSmallImage或context为空：image=" + finalStackedSmallImage + ", context=" + context);
            }

            Log.d("SendProgress", "文件发送开始，启动动画和进度显示：");
        } catch (Exception e) {
            Log.e("动画初始化失败", "异常原因：", e);
        }

        // 获取已配对设备列表
        HiWear.getDeviceClient(context).getBondedDevices().addOnSuccessListener(new OnSuccessListener<List<Device>>() {
            @Override
            public void onSuccess(List<Device> devices) {
                // Listener code touches views only through runOnUiThread on the context cast to
                // Activity.
                if (devices == null || devices.isEmpty()) {
                    ((Activity) context).runOnUiThread(() -> {
                        if (finalProgressText != null) finalProgressText.setVisibility(View.GONE);
                        if (finalStackedSmallImage != null) {
                            finalStackedSmallImage.clearAnimation();
                            finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                        }
                    });
                    ToastUtils.showToast(context, "没有已配对的设备");
                    return;
                }

                // 筛选已连接的设备
                Device targetDevice = null;
                // The same first-connected-device rule as in sendSingleFileToWatch.
                for (Device device : devices) {
                    if (device.isConnected()) {
                        targetDevice = device;
                        break;
                    }
                }

                // With no connected device, the connect-watch popup and a notice are shown, and no
                // message is sent.
                if (targetDevice == null) {
                    ((Activity) context).runOnUiThread(() -> {
                        if (finalProgressText != null) finalProgressText.setVisibility(View.GONE);
                        if (finalStackedSmallImage != null) {
                            finalStackedSmallImage.clearAnimation();
                            finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                        }
                    });
                    ListItemSpaceAdapter.showConnectWatchPopup(context);
                    ToastUtils.showToast(context, "所有设备均未连接，请先连接设备");
                    return;
                }

                Log.e("设备名字是", "888995454dsada9名称是" + targetDevice.getName());
                // The row shows an entry of the current folder under its name, so that entry's
                // path is the one sent.
                TextView itemText = view.findViewById(R.id.itemText);
                String rowPath = new File(currentDirFile, itemText.getText().toString()).getPath();
                Log.e("删除的是文件还是文件类型--", "删除的文件类型5151dsd" + (new File(rowPath).isDirectory() ? "message" : "messagefile"));

                sendFileWithRealProgress(
                        context,
                        rowPath, // 文件路径
                        0,  // fileIndex
                        "", // operationtype 字段
                        "message", // 发送类型:"message"-文件夹 "messagefile"-文件
                        targetDevice, // 目标设备
                        new ListItemSpaceAdapter.SendProgressCallback() {
                            @Override
                            public void onProgressUpdate(long progress) {
                                ((Activity) context).runOnUiThread(() -> {
                                    // The long progress value is cast to int so the label reads
                                    // like 37%.
                                    int displayProgress = (int) progress; // 强制转换，确保无.0

                                    if (finalProgressText != null) {
                                        finalProgressText.setText(displayProgress + "%");

                                    } else {
                                        Log.e("进度更新异常", "finalProgressText是null，跳过进度显示");
                                    }
                                });
                            }

                            @Override
                            public void onSendSuccess() {
                                ((Activity) context).runOnUiThread(() -> {
                                    if (finalProgressText != null) finalProgressText.setVisibility(View.GONE);
                                    if (finalStackedSmallImage != null) finalStackedSmallImage.clearAnimation();
                                });
                            }

                            @Override
                            public void onSendFailed(Exception e) {
                                ((Activity) context).runOnUiThread(() -> {
                                    if (finalProgressText != null) finalProgressText.setVisibility(View.GONE);
                                    if (finalStackedSmallImage != null) {
                                        finalStackedSmallImage.clearAnimation();
                                        finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                                    }
                                    ToastUtils.showToast(context, "文件发送失败：" + e.getMessage());
                                });
                            }
                        }
                );
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ((Activity) context).runOnUiThread(() -> {
                    if (finalProgressText != null) finalProgressText.setVisibility(View.GONE);
                    if (finalStackedSmallImage != null) {
                        finalStackedSmallImage.clearAnimation();
                        finalStackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                    }
                });
                // Reports the SDK's error text when the bonded-device query fails.
                ToastUtils.showToast(context, "获取设备列表失败：" + e.getMessage());
                Log.e("SendProgress", "获取设备列表失败", e);
            }
        });
    }

    /**
     * 真实进度文件发送（WearEngine SDK封装）
     * 核心流程：
     * 1. 构造JSON消息（包含文件路径、类型、文件夹标记等信息）→ 发送文本消息
     * 2. 若发送的是有效文件且类型为"messagefile"，调用sendFileBinary发送二进制文件内容
     * 3. 发送结果返回后重置同步相关变量
     *
     * @param context 上下文
     * @param filePath 发送文件的路径
     * @param fileIndex 文件索引
     * @param operationType 写入JSON operationtype字段的操作标识
     * @param sendType 发送类型（message/messagefile）
     * @param selectedDevice 目标设备
     * @param callback 发送进度回调
     */
    public static void sendFileWithRealProgress(Context context, String filePath, int fileIndex, String operationType,String sendType,Device selectedDevice, ListItemSpaceAdapter.SendProgressCallback callback) {

        // Every early exit reports through callback.onSendFailed and returns. Callers that wait on
        // a latch are released through that callback.
        if (selectedDevice == null) {
            callback.onSendFailed(new Exception("目标设备 为空"));
            return;
        }
        File file = new File(filePath);
        // The path must exist. Both a regular file and a directory pass this check.
        if (!file.exists()) {
            callback.onSendFailed(new Exception("路径不存在：" + filePath));
            return;
        }
        try {
            // Called before the JSON is built, so a zero-length file gets one byte before any
            // send. For example, an empty notes.txt becomes 1 byte on disk, and that change stays
            // after the send.
            fixEmptyFile(file);
        } catch (Exception e) {
            callback.onSendFailed(new Exception("修复空文档失败：" + e.getMessage()));
            return;
        }

        // --- 构造 JSON 消息 ---
        JSONObject jsonMessage;
        String jsonStr;
        try {
            // An example payload for a file:
            // {"type":"file_path","filePath":"<path>","fileIndex":0,"oldpath":"","delete":"","movepath":"","targetpath":"","operationtype":"","folderPath":""}.
            // For a directory, folderPath repeats filePath.
            jsonMessage = new JSONObject();
            jsonMessage.put("type", "file_path");
            jsonMessage.put("filePath", filePath);
            jsonMessage.put("fileIndex", fileIndex);
            jsonMessage.put("oldpath", sOldPath); // 无则空字符串
            jsonMessage.put("delete", sDeletePath); // 无则空字符串
            jsonMessage.put("movepath", sMovePath); // 无则空字符串
            jsonMessage.put("targetpath", sTargetPath); // 无则空字符串
            jsonMessage.put("operationtype", operationType);
            jsonMessage.put("folderPath", file.isDirectory() ? filePath : ""); // 文件夹时填写路径

            // JSON is encoded as UTF-8 bytes below, so non-ASCII folder names travel unchanged.
            jsonStr = jsonMessage.toString();
            Log.i(TAG, "构造的JSON（对齐鸿蒙）：" + jsonStr);
        } catch (JSONException e) {
            callback.onSendFailed(new Exception("JSON构造失败：" + e.getMessage()));
            return;
        }

        // --- 发送 JSON 消息 ---
        byte[] payload = jsonStr.getBytes(StandardCharsets.UTF_8);


        // A P2P client is fetched for each call, and the peer package name and fingerprint are set
        // on it before sending. These two values select the receiving app on the watch.
        P2pClient p2pClient = HiWear.getP2pClient(context);
        p2pClient.setPeerPkgName(PEER_PKG_NAME);
        p2pClient.setPeerFingerPrint(PEER_FINGERPRINT);

        // The first message carries only the JSON bytes. The file content, if any, follows in a
        // second message.
        com.huawei.wearengine.p2p.Message msg = new com.huawei.wearengine.p2p.Message.Builder()
                .setPayload(payload)
                .build();

        Log.i(TAG, "开始发送JSON消息（" + (file.isDirectory() ? "文件夹" : "文件") + "）：" + filePath);
        // The two stages are chained: the binary send starts only from this onSendResult, after
        // the JSON message has succeeded.
        p2pClient.send(selectedDevice, msg, new SendCallback() {
            @Override
            public void onSendResult(int resultCode) {
                Log.d(TAG, "JSON消息发送结果码：" + resultCode);
                // Only result codes 200 and 207 count as success; any other code fails the whole
                // transfer. After every result, success or failure, the shared operation fields
                // are reset, even before the binary stage has finished.
                if (resultCode == 200 || resultCode == 207) {
                    Log.i(TAG, "JSON消息发送成功");
                    // 发送成功后，若为有效文件，开始发送二进制文件内容（文件夹不发送二进制）
                    if (file.isFile() && "messagefile".equals(sendType)) {
                        sendFileBinary(context, p2pClient, selectedDevice, file, callback);
                    } else {
                        callback.onSendSuccess();
                    }
                } else {
                    callback.onSendFailed(new Exception("JSON消息发送失败，结果码：" + resultCode));
                }

                // 重置所有变量
                resetAllVariablesAfterSend();
            }

            @Override
            public void onSendProgress(long progress) {
                // Both stages report progress through the same onProgressUpdate, so the label
                // shows whichever stage is running.
                callback.onProgressUpdate(progress);
            }
        }).addOnSuccessListener(v -> Log.d(TAG, "JSON消息请求提交成功"))
                .addOnFailureListener(e -> {
                    // Reports a failure when the request could not be submitted. This is separate
                    // from a result code returned through onSendResult.
                    callback.onSendFailed(new Exception("JSON请求提交失败：" + e.getMessage()));
                });
    }

    /**
     * 发送文件二进制内容到目标设备（仅发送有效文件，文件夹跳过）
     *
     * @param context 上下文
     * @param p2pClient P2P客户端实例
     * @param selectedDevice 目标设备
     * @param file 待发送的文件（非文件夹）
     * @param callback 发送进度回调（与JSON发送共用）
     */
    private static void sendFileBinary(Context context, P2pClient p2pClient,
                                       Device selectedDevice, File file,
                                       ListItemSpaceAdapter.SendProgressCallback callback) {
        // Exceptions while building or submitting the file message are turned into onSendFailed,
        // so a waiting latch is still released.
        try {
            // 构建文件消息（设置payload为File对象，SDK自动处理二进制传输）
            com.huawei.wearengine.p2p.Message fileMessage = new com.huawei.wearengine.p2p.Message.Builder()
                    .setPayload(file)
                    .build();

            Log.i(TAG, "开始发送文件二进制：" + file.getAbsolutePath());
            // The same client and device as the JSON stage, so the watch receives the description
            // first and then the body.
            p2pClient.send(selectedDevice, fileMessage, new SendCallback() {
                @Override
                public void onSendResult(int resultCode) {
                    // The same success codes as the JSON stage. The outcome of this stage is the
                    // final result seen by the caller.
                    if (resultCode == 200 || resultCode == 207) {
                        callback.onSendSuccess();
                    } else {
                        callback.onSendFailed(new Exception("文件传输失败，结果码：" + resultCode));
                    }
                }


                @Override
                public void onSendProgress(long progress) {
                    // File transfer progress goes to the same callback that showed the JSON
                    // progress, and is also logged.
                    callback.onProgressUpdate(progress);
                    Log.d(TAG, "文件传输进度：" + progress + "%");
                }
            }).addOnSuccessListener(v -> Log.d(TAG, "文件请求提交成功"))
                    .addOnFailureListener(e -> {
                        // Submit failures are reported with the SDK message text.
                        callback.onSendFailed(new Exception("文件请求提交失败：" + e.getMessage()));
                    });
        } catch (Exception e) {
            // Catches failures that happen before the SDK accepts the request.
            callback.onSendFailed(new Exception("文件传输初始化失败：" + e.getMessage()));
        }
    }

    /**
     * 发送完成后重置所有相关变量
     */
    private static void resetAllVariablesAfterSend() {
        // Run after every JSON result, so values meant for one message never carry over into the
        // next one.
        sOldPath = "";
        sMovePath = "";
        sTargetPath = "";
        sDeletePath = "";

        Log.d("VariableReset", "所有变量已初始化完成");
    }

    /**
     * 修复空文档（为空文件写入一个空格）
     */
    private static void fixEmptyFile(File targetFile) throws Exception {
        // 1. 检查文件是否为空
        if (targetFile.length() > 0) {
            // Files with any content are left untouched, so in practice only zero-byte files are
            // rewritten.
            Log.d(TAG, "文件非空，无需修复：" + targetFile.getAbsolutePath());
            return;
        }
        Log.d(TAG, "检测到空文档，自动补空格：" + targetFile.getAbsolutePath());

        // 2. 写入一个空格
        // Opened in rw mode and written at offset 0, so the file becomes exactly one space (length
        // 1). The sync call pushes the byte to storage before the send reads the file.
        try (RandomAccessFile raf = new RandomAccessFile(targetFile, "rw")) {
            raf.write(" ".getBytes(StandardCharsets.UTF_8));
            raf.getFD().sync(); // 强制刷盘，确保持久化
        }

        Log.d(TAG, "空文档补空格完成，文件大小：" + targetFile.length());
    }

    // ---------------------- 通用方法 ----------------------
    /** 定时刷新：刷新文件列表显示 */
    private void updateTimeView() {
        // Redraws rows from the current list contents; it does not read the directory again.
        if (mDocViewAdapter != null) {
            mDocViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // 加载布局
        View view = inflater.inflate(R.layout.fragment_transfer, container, false);

        // 初始化标题栏（点击返回上一级）
        mTitleBtn = view.findViewById(R.id.title);
        // Tapping the title moves up one directory level.
        mTitleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // backForward refuses to leave the watchspace root.
                backForward(v);
            }
        });

        Log.d("ImportFile", "进入了页面");

        // 初始化文件列表（UI+适配器）
        mDocumentListView = view.findViewById(R.id.list_view_ducument); // UI组件
        mDocViewAdapter = new ListItemSpaceAdapter(container.getContext(), R.layout.list_item_view, mFileItemList, this);
        mDocumentListView.setAdapter(mDocViewAdapter);
        View emptyView = view.findViewById(R.id.empty_view); // 空文件夹占位布局（UI组件）
        // When mFileItemList is empty, the ListView shows this layout instead of rows.
        mDocumentListView.setEmptyView(emptyView);
        mDocumentListView.setFocusable(true);
        mDocumentListView.setFocusableInTouchMode(true);
        // This adapter, with the list_item_viewspace row layout, is the one in effect. It shares
        // mFileItemList and is given this fragment so rows can call back into it.
        mDocViewAdapter = new ListItemSpaceAdapter(getActivity(), R.layout.list_item_viewspace, mFileItemList, this);
        mDocumentListView.setAdapter(mDocViewAdapter); // 重新设置适配器，更新列表
        // Needs mTitleBtn and mDocViewAdapter set, which is why it runs only after both are
        // assigned.
        updateListViewAndTitle(); // 更新文件列表和标题

        // 初始化导入按钮
        Button importFileBtn = view.findViewById(R.id.importFile); // UI组件
        Log.d("ClickTest", "importFileBtn 是否为空：" + (importFileBtn == null ? "是" : "否"));
        // Buttons missing from the layout are skipped instead of crashing; the log line above
        // records whether each was found.
        if (importFileBtn != null) {
            importFileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ImportFile", "766点击");
                    importFile(v); // 调用导入逻辑
                }
            });
        }

        // 初始化新建文件夹按钮
        Button newFolderBtn = view.findViewById(R.id.newFolder); // UI组件
        Log.d("ClickTest", "newFolderBtn 是否为空：" + (newFolderBtn == null ? "是" : "否"));
        if (newFolderBtn != null) {
            newFolderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    newFolder(view); // 调用新建文件夹逻辑
                }
            });
        }

        // 启动定时刷新线程
        if (mTimeThread != null && !mTimeThread.isAlive()) {
            // onCreateView can run again when the view is recreated. Because the thread lives for
            // the whole fragment, the isAlive check keeps a running thread from being started
            // twice.
            mTimeThread.start();
        }

        // 列表点击：文件夹进入，文件打开
        mDocumentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 边界校验：防止空列表/越界
                if (mFileItemList.isEmpty() || position >= mFileItemList.size()) {
                    // Guards against a click arriving after the list was cleared or shortened by a
                    // refresh.
                    return;
                }

                // 获取当前点击的文件信息
                FileItem fileItem = mFileItemList.get(position);
                // The stored path decides the action: directories are entered, everything else is
                // opened.
                File file = new File(fileItem.getFilePath());

                // Entering a directory goes through setCurrentDirFile, which also refreshes the
                // title and list.
                if (file.isDirectory()) {
                    // 是文件夹：进入下一级目录
                    setCurrentDirFile(file);
                } else {
                    // 是文件：打开文件
                    openFile(file);
                }
            }
        });

        return view; // 返回加载好的视图
    }

    // ---------------------- 文件打开逻辑 ----------------------
    /**
     * 打开指定文件：将本地路径转为FileProvider Uri，通过Intent唤起系统应用
     *
     * @param file 待打开的文件（本地绝对路径）
     */
    @Override
    public void openFile(File file) {
        // 边界校验：Context为空（Fragment未绑定时的安全处理）
        if (getContext() == null) {
            // The FileProvider and the Intent both need a context, so without one the file is not
            // opened.
            Log.e("TransferFragment", "打开文件失败：上下文为空");
            return;
        }

        // The Uri gets the MIME type from getMimeType and a one-off read grant, so the viewer app
        // can read a file in private storage.
        try {
            // ------------------- 本地路径 → FileProvider Uri -------------------
            // authority需与AndroidManifest.xml中provider的authority一致！
            Uri fileUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".provider",
                    file
            );

            // ------------------- 构建Intent并配置参数 -------------------
            Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
            openFileIntent.setDataAndType(fileUri, getMimeType(file)); // 设置Uri+文件MIME类型
            // The read grant covers this Uri only, and only for the app that handles this Intent.
            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 授权目标应用临时读取该Uri

            // ------------------- 唤起系统应用打开文件 -------------------
            startActivity(openFileIntent);
        } catch (ActivityNotFoundException e) {
            // 无可用应用打开该文件
            Toast.makeText(getContext(), "未找到合适的应用打开该文件", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 辅助方法：根据文件后缀匹配MIME类型，无匹配时返回"*&#47;*"
     */
    public static String getMimeType(File file) {
        String fileExtension = getFileExtension(file.getName()); // 提取文件后缀（如pdf/txt）
        String mimeType = null;

        // MimeTypeMap expects lowercase extensions without the dot, which is what this lookup
        // passes.
        if (fileExtension != null) {
            // 从系统MimeTypeMap匹配MIME类型
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        // 无匹配MIME类型时用通用类型
        return mimeType != null ? mimeType : "*/*";
    }

    /**
     * 辅助方法：提取文件后缀（如"test.txt"→"txt"），无后缀返回null
     */
    private static String getFileExtension(String fileName) {
        // Uses the last dot only, so archive.tar.gz gives gz, and .bashrc gives bashrc. A name
        // ending in a dot gives an empty string, not null.
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex != -1) {
            return fileName.substring(lastDotIndex + 1);
        }
        return null;
    }

    @Override
    public void onResume() {
        // Reloads from disk on every return to the screen, so files created in the editor or
        // elsewhere appear.
        super.onResume();
        // 返回页面时刷新列表和标题
        updateListViewAndTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread checks this flag only after its one-minute sleep. It therefore exits at its
        // next wake-up without posting another refresh.
        mTimeThread.stop = true; // 停止定时刷新线程
        // Lets a running send finish, then ends the executor's worker thread.
        mExecutor.shutdown();
    }

    // ---------------------- 文件管理方法 ----------------------
    /** 初始化数据：创建或获取应用私有目录下的 watchspace 目录作为根目录 */
    private void initData() {
        // Only runs while the static currentDirFile is unset; later instances keep the directory
        // that was already chosen.
        if (currentDirFile == null && getContext() != null) {
            File filesDir = getContext().getFilesDir();
            File watchspaceDir = new File(filesDir, "watchspace");
            if (!watchspaceDir.exists()) {
                watchspaceDir.mkdirs();
                Log.d("TransferFragment", "根目录创建成功：" + watchspaceDir.getAbsolutePath());
            }
            // The root becomes the starting directory; backForward and the title logic compare
            // against this same watchspace path.
            currentDirFile = watchspaceDir;
        }
    }

    /**
     * 设置当前展示的目录文件：切换到子文件夹后更新列表和标题（文件则忽略）
     *
     * @param file 新的当前目录文件
     */
    @Override
    public void setCurrentDirFile(File file) {
        // Regular files are ignored, so a file path never becomes the current directory.
        if (!file.isFile()) { // 当前路径不能是文件，必须是目录
            currentDirFile = file;
            updateListViewAndTitle();
        }
    }

    /**
     * 更新文件列表和标题：根据当前路径刷新列表和标题显示
     * 核心逻辑：解析相对路径（去除根路径前缀），更新标题和列表数据，同步SyncStatus状态
     */
    @Override
    public void updateListViewAndTitle() {
        // 边界校验：适配器或Context为空时跳过
        if (mDocViewAdapter == null || getContext() == null) {
            // Called from onCreateView and onResume; before the adapter exists it only logs and
            // returns.
            Log.w("TransferFragment", "adapter 或上下文为空，跳过列表更新");
            return;
        }


        // 计算相对路径（去除watchspace根路径前缀，便于标题显示）
        String watchspacePath = getContext().getFilesDir().getPath() + File.separator + "watchspace";
        // Removes the root prefix from the path. Example: root …/files/watchspace and current
        // …/files/watchspace/docs/a give /docs/a, so the title is the root title followed by
        // /docs/a.
        String relativePath = currentDirFile.getPath().replace(watchspacePath, "");
        String title;
        // At the root, the remainder is empty (or just a separator), so the plain root title is
        // shown.
        if (relativePath.isEmpty() || relativePath.equals(File.separator)) {
            title = "手表空间管理"; // 根目录标题
        } else {
            title = "手表空间管理" + relativePath; // 子目录标题：手表空间管理/xxx
        }
        // The title button also acts as the up button.
        mTitleBtn.setText(title);

        // 更新文件列表（先清空，再添加）
        mFileItemList.clear();
        List<FileItem> currentFileList = FileManager.addAllFileFromDir(currentDirFile);
        // Filled in place so the adapter's reference to the same list stays valid.
        mFileItemList.addAll(currentFileList);

        // 同步文件同步状态
        SyncStatusManager statusManager = SyncStatusManager.getInstance(getContext());
        // Each item is tagged from the stored per-path sync flags, so the rows show which files
        // still need sending.
        for (FileItem item : mFileItemList) {
            boolean isSynced = statusManager.getSyncStatus(item.getFilePath());
            item.setSynced(isSynced); // 标记同步状态
        }

        // 刷新适配器
        mDocViewAdapter.notifyDataSetChanged();

    }

    /** 返回上一级目录：已在根目录时提示，否则更新当前路径并刷新列表 */
    @Override
    public void backForward(View view) {
        // 边界校验：上下文为空，直接返回
        if (getContext() == null) {
            // Without a context the root path cannot be built, so nothing happens.
            return;
        }

        String watchspacePath = getContext().getFilesDir().getPath() + File.separator + "watchspace";
        // Without this check, getParentFile would walk out of watchspace into the app's files
        // directory. The comparison ignores case.
        if (currentDirFile.getPath().equalsIgnoreCase(watchspacePath)) {
            Toast.makeText(getContext(), "已到手表空间管理根目录", Toast.LENGTH_SHORT).show();
            return;
        }

        // 切换到父目录
        currentDirFile = currentDirFile.getParentFile();
        // The title and list are rebuilt for the parent folder.
        updateListViewAndTitle();
    }

    /** 导入文件：打开系统文件选择器，结果在onActivityResult中处理 */
    private void importFile(View view) {
        // 步骤1：权限检查
        if (getContext() != null && !StoragePermissionHelper.hasStoragePermission(getContext())) {
            // 无权限，请求存储权限
            StoragePermissionHelper.checkAndRequestPermission(this);
            // 提示用户
            ToastUtils.showToast(getContext(),"需要存储权限才能导入文件");
            // Only the permission request is started here, so the user has to tap import again
            // once permission is granted.
            return;
        }

        Log.d("ImportFile", "777开始执行文件导入逻辑");

        // 步骤2：导入文件逻辑
        if (getActivity() == null) {
            // startActivityForResult needs an attached activity.
            Log.e("TransferFragment", "导入文件失败：上下文为空");
            return;
        }

        // 构建文件导入的Intent
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        String[] mimeTypes = {
                "text/plain",
                "application/pdf",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "image/*"
        };
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // CATEGORY_OPENABLE limits the picker to documents that openInputStream can read in
        // onActivityResult.
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // 打开文件管理器
        try {
            // The result comes back to onActivityResult, which filters by this request code.
            startActivityForResult(intent, TRANSFER_IMPORT_FILE_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "未找到文件管理器应用", Toast.LENGTH_SHORT).show();
        }
    }

    /** 新建文件：弹出对话框输入文件名，创建本地文件后跳转到编辑页 */
    @Override
    public void newFile(View view) {
        // 先判断 getContext() 是否为空，避免空指针
        if ((getContext() != null) && !StoragePermissionHelper.hasStoragePermission(getContext())) {
            // Missing permission only starts the request and shows a notice; the dialog is not
            // opened.
            StoragePermissionHelper.checkAndRequestPermission(this);
            ToastUtils.showToast(getContext(), "需要存储权限才能创建文件");
            return;
        }

        // The dialog layout supplies et_filename, tv_title and the two buttons; the same layout is
        // reused by newFolder.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_new_file, null);
        TextInputEditText etFilename = dialogView.findViewById(R.id.et_filename);
        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        tvTitle.setText("新建文档");

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .create();

        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            String inputFilename = etFilename.getText().toString().trim();
            if (inputFilename.isEmpty()) {
                ToastUtils.showToast(getContext(), "文件名不能为空！");
                return;
            }

            // 无后缀时默认 .txt
            String finalFilename = inputFilename.contains(".") ? inputFilename : inputFilename + ".txt";
            // If the name has no dot, .txt is added: notes becomes notes.txt, while a.md or v1.2
            // draft is kept as typed. The file is created in the folder currently shown.
            File newFile = new File(currentDirFile, finalFilename);

            try {
                // A false result is reported below as already existing or invalid name; a
                // SecurityException is caught separately.
                boolean isCreateSuccess = FileManager.createFile(newFile);

                // A successful create opens EditFileActivity with the absolute path; the new file
                // appears in the list on onResume.
                if (isCreateSuccess) {
                    Intent intent = new Intent(getContext(), EditFileActivity.class);
                    intent.putExtra("file_path", newFile.getAbsolutePath());
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(getContext(), "文件已存在或名称非法！");
                }

            } catch (SecurityException e) {
                ToastUtils.showToast(getContext(), "无写入权限！");
            }

            // The dialog closes after either outcome. Only the empty-name check above keeps it
            // open.
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * 新建文件夹：弹出对话框输入文件夹名，创建后更新列表
     */
    @Override
    public void newFolder(View view) {
        // 边界校验：上下文为空，直接返回
        if (getContext() == null) {
            // Without a context neither the permission check nor the dialog can work, so it stops
            // here.
            Log.e("TransferFragment", "新建文件夹失败：上下文为空");
            return;
        }

        // 权限检查
        if (!StoragePermissionHelper.hasStoragePermission(getContext())) {
            // As in newFile, only the permission request is started; the user must try again
            // afterwards.
            StoragePermissionHelper.checkAndRequestPermission(this);
            ToastUtils.showToast(getContext(), "需要存储权限才能创建文件夹");
            return;
        }

        // 加载对话框布局（复用新建文件布局）
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_new_file, null);
        TextInputEditText etFolderName = dialogView.findViewById(R.id.et_filename);
        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        tvTitle.setText("新建文件夹");

        // 创建对话框
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .create();

        // 取消按钮
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());

        // 确认按钮
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            String folderName = etFolderName.getText().toString().trim();
            if (folderName.isEmpty()) {
                ToastUtils.showToast(getContext(), "文件夹名称不能为空！");
                return;
            }

            // 拼接文件夹完整路径
            String folderPath = currentDirFile + "/" + folderName;
            // The path is built by appending /name to the current directory's path, so the folder
            // is created in the folder being viewed.
            File newFolder = new File(folderPath);
            // On success the list is rebuilt from disk so the new folder shows at once.
            if (FileManager.mkDir(newFolder)) {
                ToastUtils.showToast(getContext(), "创建文件夹成功！");
                // 更新列表和标题
                updateListViewAndTitle();
            } else {
                ToastUtils.showToast(getContext(), "创建文件夹失败！请检查文件夹名称！");
            }
            // Closes after success or failure; an empty name returns earlier and keeps the dialog
            // open.
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * 处理文件导入回调：将用户选择的文件（URI）复制到应用私有目录，添加到文件列表
     *
     * @param requestCode 请求码（需与importFile中的TRANSFER_IMPORT_FILE_CODE一致）
     * @param resultCode  操作结果码（需为RESULT_OK才处理）
     * @param data        返回的Intent，包含文件URI
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calls the superclass first. Results for other request codes, or cancelled picks, are
        // then ignored.
        super.onActivityResult(requestCode, resultCode, data);

        // 仅处理成功结果+自身请求码
        if (resultCode != Activity.RESULT_OK || requestCode != TRANSFER_IMPORT_FILE_CODE) {
            // Cancelled picks and other request codes are dropped without a message.
            return;
        }

        // 1. 前置校验：URI有效+上下文非空
        if (data == null || data.getData() == null || getContext() == null) {
            // A null Intent or Uri means nothing usable was picked.
            Log.e(TAG, "Invalid file data or context is null");
            Toast.makeText(getContext(), "未选择文件或上下文异常", Toast.LENGTH_SHORT).show();
            return;
        }

        // A document Uri from ACTION_OPEN_DOCUMENT, read through the ContentResolver.
        Uri fileUri = data.getData();
        ContentResolver contentResolver = getContext().getContentResolver();

        try {
            // 2. 持久化URI读权限（失败时仅记录日志，不中断）
            try {
                // Keeps read access to the Uri beyond this callback. The copy below does not
                // depend on it, so a refusal is only logged.
                contentResolver.takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Log.d(TAG, "已获取 URI 持久化读权限");
            } catch (SecurityException e) {
                Log.w(TAG, "无需重复获取权限或权限获取失败，继续执行", e);
            }

            // ---------------------- 第一步：提取并校验文件名 ----------------------
            String fileName = getFileNameFromUri(fileUri);
            // If the display name is missing, the Uri's last path segment is used instead.
            if (fileName == null || fileName.isEmpty()) {
                // 兜底：用URI最后一段作为文件名
                fileName = fileUri.getLastPathSegment();
                Log.w(TAG, "获取文件名失败，使用 URI 兜底：" + fileName);
            }
            // 过滤文件名特殊字符（避免创建文件失败）
            fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
            // Each of \ / : * ? " < > | is replaced one for one by _, for example a:b?.txt becomes
            // a_b_.txt. The name is empty here only if it was already empty.
            if (fileName.isEmpty()) {
                Toast.makeText(getContext(), "文件名非法，无法导入", Toast.LENGTH_SHORT).show();
                return;
            }

            // ---------------------- 第二步：创建目标文件（重名时自动重命名） ----------------------
            File watchspaceDir = new File(getContext().getFilesDir(), "watchspace");
            // 自动创建根目录
            if (!watchspaceDir.exists()) {
                // The root folder is created here too, in case it was removed since initData ran.
                watchspaceDir.mkdirs();
                Log.d(TAG, "根目录 watchspace 不存在，已创建：" + watchspaceDir.getAbsolutePath());
            }

            // Imports always go into the watchspace root, whatever folder is being viewed.
            File destFile = new File(watchspaceDir, fileName);
            // 避免文件重名：自动重命名（如test.txt→test_1.txt）
            if (destFile.exists()) {
                // Counts up until a free name is found. Example: if test.txt and test_1.txt exist,
                // the import becomes test_2.txt. The suffix goes before the last dot, so
                // archive.tar.gz becomes archive.tar_1.gz, and .bashrc becomes _1.bashrc.
                int count = 1;
                String baseName = fileName;
                String extension = "";
                int dotIndex = fileName.lastIndexOf('.');
                if (dotIndex != -1) {
                    baseName = fileName.substring(0, dotIndex);
                    extension = fileName.substring(dotIndex);
                }
                while (destFile.exists()) {
                    fileName = baseName + "_" + count + extension;
                    destFile = new File(watchspaceDir, fileName);
                    count++;
                }
                Log.d(TAG, "文件已存在，使用新文件名：" + fileName);
            }

            // ---------------------- 第三步：复制文件内容（流自动关闭） ----------------------
            try (InputStream inputStream = contentResolver.openInputStream(fileUri);
                 FileOutputStream outputStream = new FileOutputStream(destFile)) {

                // The provider returned no stream, so there is nothing to copy; the user is told
                // the file cannot be read.
                if (inputStream == null) {
                    Log.e(TAG, "获取文件输入流失败，无法读取文件");
                    Toast.makeText(getContext(), "无法读取选中文件", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 使用缓冲区复制文件
                byte[] buffer = new byte[COPY_BUFFER_SIZE];
                int readLength;
                // Copies in 4096-byte blocks until read returns -1, so files of any size are
                // copied without loading them whole.
                while ((readLength = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, readLength);
                }
                // Flushes before try-with-resources closes both streams.
                outputStream.flush(); // 确保数据完全写入磁盘
                Log.d(TAG, "文件导入成功，路径：" + destFile.getAbsolutePath());
            }

            // ---------------------- 第四步：添加到文件列表并刷新UI ----------------------
            FileItem fileItem = FileManager.addFile(destFile);
            // A null item means the file was copied but is missing from the visible list until the
            // next refresh.
            if (fileItem != null) {
                // Put at the head of the shared list so the latest import shows first, until
                // updateListViewAndTitle rebuilds the list from disk.
                mFileItemList.add(0, fileItem); // 插入到列表首位（最新导入文件在前）
                if (mDocViewAdapter != null) {
                    mDocViewAdapter.notifyDataSetChanged();
                }
                Toast.makeText(getContext(), "文件导入成功", Toast.LENGTH_SHORT).show();
            } else {
                Log.w(TAG, "FileManager.addFile 返回 null，无法更新列表");
                Toast.makeText(getContext(), "文件导入成功，但无法刷新列表", Toast.LENGTH_SHORT).show();
            }

        } catch (IOException e) {
            // IO异常处理（磁盘满、文件损坏等）
            Log.e(TAG, "文件复制失败: " + e.getMessage(), e);
            // Read or write failures during the copy end up here.
            Toast.makeText(getContext(), "文件导入失败（存储已满或文件损坏）", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            // 权限异常处理（URI权限丢失、存储权限不足）
            Log.e(TAG, "无文件访问权限: " + e.getMessage(), e);
            // Also catches a SecurityException from opening the Uri, which the inner handler
            // around takePersistableUriPermission does not cover.
            Toast.makeText(getContext(), "文件访问被拒绝，请授予存储权限", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // 兜底异常处理
            Log.e(TAG, "文件导入异常: " + e.getMessage(), e);
            // Any other failure during import ends in a general failure message.
            Toast.makeText(getContext(), "文件导入失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 辅助方法：通过ContentResolver从URI中获取真实文件名
     *
     * @param uri 文件URI（content://开头）
     * @return 真实文件名（含后缀），查询异常时返回URI最后一段，上下文为空时返回null
     */
    private String getFileNameFromUri(Uri uri) {
        // Stays null if the cursor is null or has no rows; the caller then uses the Uri's last
        // segment.
        String fileName = null;
        Cursor cursor = null;
        try {
            // 边界校验：上下文为空直接返回null
            if (getContext() == null) {
                return null;
            }
            // 查询URI的显示名称（包含文件名+后缀）
            cursor = getContext().getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME}, null, null, null);
            // Only the first row matters; column 0 is DISPLAY_NAME, the only column requested.
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(0); // 取第一列（即DISPLAY_NAME）
            }
        } catch (Exception e) {
            Log.w(TAG, "通过 ContentResolver 获取文件名失败，尝试备用方法");
            // The fallback runs only when the query throws, not when it returns nothing.
            fileName = uri.getLastPathSegment(); // 备用：取URI路径最后一段
        } finally {
            // 确保Cursor关闭
            if (cursor != null) {
                // Closed on every path, including after an exception.
                cursor.close();
            }
        }
        return fileName;
    }

    private File getFilesDir() {
        return null;
    }

    // ---------------------- 定时刷新线程 ----------------------
    /**
     * 定时刷新线程：每分钟通过Handler通知主线程刷新列表，stop为true时结束
     */
    class TimeThread extends Thread {
        // 停止标记：默认false，onDestroy中置true
        public boolean stop = false;

        /**
         * Loops until stop is seen after a wake-up; there is no other way out of the loop.
         */
        @Override
        public void run() {
            while (true) {
                try {
                    // Sleeps 1 * 60 * 1000 = 60000 ms, so a refresh is asked for about once a
                    // minute.
                    Thread.sleep(1 * 60 * 1000); // 每分钟刷新一次
                    if (stop) {
                        return;
                    }
                    // A new Message on each pass; MSG_ONE is the only value the handler below acts
                    // on.
                    Message msg = new Message();
                    msg.what = TransferFragment.MSG_ONE; // 关联Handler消息
                    handler.sendMessage(msg); // 发送消息到Handler（主线程刷新UI）
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop continues, so only the stop flag ends
                    // the thread.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so TimeThread's messages are
     * handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A MSG_ONE message only redraws rows from the current list; it does not rescan the
            // folder.
            if (msg.what == MSG_ONE) {
                updateTimeView();
            }
        }
    };

}
