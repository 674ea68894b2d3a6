/*
 * Runs a Wi‑Fi file-sharing screen around the shared TcpFileServer instance. onCreate binds the
 * views, fetches and starts the server, and begins a one-second main-thread poll that shows the
 * server URL and a QR code only while Wi‑Fi, an IP and the server are all available. A file-picker
 * panel loads the files directly under a target directory on a background thread and shows them
 * newest first. Picks are stored as indices into the unsorted list. Confirm turns the picks into
 * PendingFileInfo entries for the server, merges them into a URI-deduplicated pending list and
 * refreshes the selected-files list. addLog lets any thread prepend a timestamped line to the
 * on-screen transfer log.
 */
package com.syvotor.xdoc_phone;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.syvotor.xdoc_phone.utils.FileListAdapter;
import com.syvotor.xdoc_phone.utils.PendingFile;
import com.syvotor.xdoc_phone.utils.SelectedFileAdapter;
import com.syvotor.xdoc_phone.utils.TcpFileServer;
import com.syvotor.xdoc_phone.utils.TransferLogAdapter;
import com.syvotor.xdoc_phone.utils.WifiQrCodeUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * WiFi 文件传输页面
 */
public class WifiTransferActivity extends AppCompatActivity implements SelectedFileAdapter.OnItemDeleteListener {

    // ===================== 静态常量 =====================
    private static final String CRLF = "\r\n";
    /**
     * Charset name passed to URLEncoder when building file IDs in the confirm handler.
     */
    private static final String CHARSET_UTF8 = "UTF-8";
    private static final int MAX_FILES = 100;
    private static final int BATCH_SIZE = 10;
    // ==========================================================================

    // ===================== WiFi 相关变量 =====================
    private Button btnStart;
    private AppCompatImageView ivQrcode;
    private TextView tvIpPort;
    private TextView tvQrTip1, tvQrTip2, tvWifiTip, tvStatus;

    /**
     * Bound to the main looper, so the Wi‑Fi poll and addLog always touch views on the UI thread,
     * whatever thread posts to them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable wifiCheckRunnable;
    /**
     * One list instance is the data source of both SelectedFileAdapters, so it is cleared and
     * refilled in place rather than replaced. Each confirm clears it first, so it holds only the
     * latest confirm's picks.
     */
    private List<PendingFile> mSelectedFilesList = new ArrayList<>();
    private LinearLayout llSelectedFiles;
    private TextView tvSelectedCount;
    private TextView tvNoFile;
    private RecyclerView rvSelectedFiles;
    private MaterialButton btnClearFiles;
    private SelectedFileAdapter mAdapter; // 已选文件适配器

    // ===================== 文件选择弹窗变量 =====================
    private String fileTriggerSource = ""; // 标记触发弹窗的来源：remote（选择文件发送到电脑）/ local（选择文件以发送）
    private LinearLayout llFileSelectDialog;

    private List<File> mSelectedFiles = new ArrayList<>();

    /**
     * Newest entry sits at index 0 because addLog inserts at the front. The log adapter is built
     * over this same list.
     */
    private List<String> transferLogs = new ArrayList<>(); // 日志列表
    private RecyclerView rvTransferLogs;  // 日志容器
    private TransferLogAdapter logAdapter; // 日志适配器
    private TextView btnConfirm;

    private TextView btnCancel, tvClose;
    private LinearLayout llLoading, llEmpty;
    private RecyclerView rvFileList;
    private FileListAdapter fileListAdapter;
    private MaterialButton selectFileBtn;
    private MaterialButton selectLocalFileBtn;
    private String currentPath;
    private boolean isLoadingFiles = false;
    private List<PendingFile> availableFiles = new ArrayList<>();

    private Set<Integer> selectedFileIndices = new HashSet<>();

    // ===================== TCP 相关变量 =====================
    private TcpFileServer tcpServer;
    private int port = 8890;

    /**
     * Unlike mSelectedFilesList, this list grows across confirms. A file is added only if no entry
     * already has the same URI.
     */
    private List<PendingFile> mPendingFiles = new ArrayList<>(); // 待传输文件列表
    /**
     * Raised by one per confirm that adds at least one new file. It is unchanged when every pick
     * was already pending.
     */
    private int mPendingFilesVersion = 0;
    private boolean isServerRunning = false;  // 标记服务是否已启动
    private String mTargetDirPath; // 文件选择弹窗读取的目标目录
    private FileListAdapter mFileAdapter;
    private SelectedFileAdapter mSelectedFileAdapter;
    private List<PendingFile> mSortedFiles; // 排序后的文件列表（按修改时间降序）
    /**
     * Indices refer to positions in mAvailableFiles, not in the sorted display list. The same Set
     * object is handed to mFileAdapter, so both see every change.
     */
    private Set<Integer> mSelectedIndices;
    /**
     * Replaced wholesale by each background load, which moves the stored indices to the same files
     * in the new list.
     */
    private List<PendingFile> mAvailableFiles; // 原始文件列表
    private ServerSocket mTcpServer; // TCP服务端socket
    private ExecutorService mExecutorService; // 线程池

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_transfer);

        // 先初始化 UI 控件
        llSelectedFiles = findViewById(R.id.ll_selected_files);
        tvSelectedCount = findViewById(R.id.tv_selected_count);
        tvNoFile = findViewById(R.id.tv_no_file);
        rvSelectedFiles = findViewById(R.id.rv_selected_files);
        // Stores this activity in a static field of TcpFileServer, so server code can reach this
        // screen (for example, its public addLog).
        TcpFileServer.GLOBAL_ACTIVITY = this;
        tvStatus = findViewById(R.id.tv_status);
        // Passes the public Documents directory and this activity to the singleton accessor.
        tcpServer = TcpFileServer.getInstance(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath(),
                this
        );

// 挂载状态监听
        this.tcpServer.setStatusListener(status -> {
            // Whatever thread delivers the status, the view update is moved to the UI thread
            // below.
            Log.d("WifiStatus", "接收的status：" + status + "，isRunning：" + this.tcpServer.isRunning());
            runOnUiThread(() -> {
                // 优先判断服务状态，再判断具体状态内容
                if (status != null && status.contains("服务已启动") || this.tcpServer.isRunning()) {
                    tvStatus.setText(status == null ? "服务已启动" : status);
                    tvStatus.setTextColor(Color.WHITE);
                    tvStatus.setBackgroundColor(Color.parseColor("#2196F3"));
                } else if (status == null || status.contains("WiFi未连接") || status.contains("无效") || !this.tcpServer.isRunning()) {
                    tvStatus.setText("wifi未连接或无效");
                    tvStatus.setTextColor(Color.WHITE);
                    tvStatus.setBackgroundColor(Color.parseColor("#FF3B30"));
                }
            });
        });

// 启动按钮点击事件
        findViewById(R.id.btn_start).setOnClickListener(v -> this.tcpServer.startServer());

        fileListAdapter = new FileListAdapter();
        rvSelectedFiles.setLayoutManager(new LinearLayoutManager(this));

        // 获取目标目录路径，未传入时使用外部存储根目录
        if (getIntent() != null && getIntent().hasExtra("EXTRA_CURRENT_DIR_PATH")) {
            mTargetDirPath = getIntent().getStringExtra("EXTRA_CURRENT_DIR_PATH");
            Log.e("WifiTransferActivity", "接收的路径：" + mTargetDirPath); // 调试用
        } else {
            mTargetDirPath = Environment.getExternalStorageDirectory().getAbsolutePath(); // 保底默认路径
            Log.e("WifiTransferActivity", "未接收到路径，使用默认路径：" + mTargetDirPath); // 调试用

        }

        // Must run before initFileListAdapter, because it assigns rvFileList from the picker
        // panel, which that method dereferences.
        initView();// 绑定标题栏、文件选择弹窗及其按钮
        initFileListAdapter();
        tvStatus = findViewById(R.id.tv_status);

// 创建目录
        String documentsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        File documentsDir = new File(documentsPath);
        if (!documentsDir.exists()) {
            documentsDir.mkdirs();
        }

// 服务初始化
        this.tcpServer = TcpFileServer.getInstance(documentsPath, this);
        this.tcpServer.setStatusListener(status -> tvStatus.setText(status));

// 绑定启动按钮点击事件
        findViewById(R.id.btn_start).setOnClickListener(v -> {
            this.tcpServer.startServer();
        });
        // 初始化控件
        initViews();
        initTcpServer();
        bindButtonEvents();
        // The first Wi‑Fi check is only posted here, so it runs after onCreate returns, when the
        // main looper picks it up.
        initWifiCheck();
        initTransferLogRecyclerView(); // 初始化日志RecyclerView
// 自动启动服务
        if (tcpServer != null) {
            tcpServer.startServer();
            Log.d("WifiTransfer", "TCP服务已自动启动");
        } else {
            Log.e("WifiTransfer", "TCP服务初始化失败，无法自动启动");
        }
        // A View keeps a single click listener, so this replaces the earlier btn_start listeners,
        // including the one from bindButtonEvents. A tap then only calls startServer.
        findViewById(R.id.btn_start).setOnClickListener(v -> {
            if (tcpServer != null) {
                tcpServer.startServer();
            }
        });
    }

    // 日志列表初始化
    private void initTransferLogRecyclerView() {
        // The adapter wraps transferLogs. addLog checks logAdapter for null because it can be
        // called before this method has run.
        rvTransferLogs = findViewById(R.id.rv_transfer_logs);
        // 线性布局，垂直方向
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rvTransferLogs.setLayoutManager(linearLayoutManager);
        // 初始化适配器
        logAdapter = new TransferLogAdapter(this, transferLogs);
        rvTransferLogs.setAdapter(logAdapter);
    }

    // ===================== 初始化 TCP 服务端 =====================
    private void initTcpServer() {
        // Fetches the singleton again with the app-specific external files directory and installs
        // a status listener that does nothing.
        tcpServer = TcpFileServer.getInstance(getExternalFilesDir(null).getAbsolutePath(), this);
        tcpServer.setStatusListener(status -> {
        });
    }

    // ===================== 按钮事件 =====================
    private void bindButtonEvents() {
        // Starts the server only when it is stopped, then refreshes the QR view at once instead of
        // waiting up to a second for the next poll.
        btnStart.setOnClickListener(v -> {
            if (!tcpServer.isRunning()) {
                tcpServer.startServer();
                updateWifiAndQrCode();
            }
        });
    }

    // 每秒刷新一次 WiFi 状态和二维码
    private void initWifiCheck() {

        // The runnable re-posts itself 1000 ms after each run, so the screen is refreshed about
        // once a second on the main thread.
        wifiCheckRunnable = new Runnable() {
            @Override
            public void run() {
                updateWifiAndQrCode();
                mainHandler.postDelayed(this, 1000);
            }
        };
        mainHandler.post(wifiCheckRunnable);
    }

    // ===================== 更新WiFi、二维码 =====================
    private void updateWifiAndQrCode() {
        // "无法获取IP" is the text compared below as the no-IP result. The QR, tips and URL are shown
        // only when all three checks pass.
        String ip = WifiQrCodeUtils.getWifiIpAddress(this);
        boolean wifiOn = WifiQrCodeUtils.isWifiConnected(this);
        boolean serverOn = tcpServer.isRunning();

        if (wifiOn && !ip.equals("无法获取IP") && serverOn) {
            ivQrcode.setVisibility(View.VISIBLE);
            tvQrTip1.setVisibility(View.VISIBLE);
            tvQrTip2.setVisibility(View.VISIBLE);
            tvIpPort.setVisibility(View.VISIBLE);
            tvWifiTip.setVisibility(View.GONE);
            tvStatus.setText("服务已启动");
            tvStatus.setBackgroundColor(Color.parseColor("#C8E6C9"));
            tvStatus.setTextColor(Color.parseColor("#4CAF50"));

            String url = "http://" + ip + ":" + tcpServer.getPort();
            Bitmap qr = WifiQrCodeUtils.generateQrCode(url, 200);
            // When generation returns null, the previously shown bitmap stays in place.
            if (qr != null) ivQrcode.setImageBitmap(qr);
            tvIpPort.setText(url);
            tvIpPort.setText(url);
        } else {
            tvStatus.setText("未连接wifi或无效");
            tvStatus.setTextColor(Color.RED);
            tvStatus.setBackgroundColor(Color.parseColor("#EF9A9A"));
            ivQrcode.setVisibility(View.GONE);
            tvQrTip1.setVisibility(View.GONE);
            tvQrTip2.setVisibility(View.GONE);
            tvIpPort.setVisibility(View.GONE);
            tvWifiTip.setVisibility(View.VISIBLE);
            // The first failing check decides the tip. With Wi‑Fi off and the server stopped, only
            // the Wi‑Fi message appears.
            if (!wifiOn) {
                tvWifiTip.setText("请先连接 WiFi 网络");
                tvWifiTip.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            } else if (ip.equals("无法获取IP")) {
                tvWifiTip.setText("无法获取IP，请在系统设置查看本机IP");
                tvWifiTip.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            } else if (!serverOn) {
                tvWifiTip.setText("TCP 服务未启动");
                tvWifiTip.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 离开页面时停止服务，释放端口
        tcpServer.stopServer();
        // 停止每秒刷新，释放对本页面的引用
        mainHandler.removeCallbacks(wifiCheckRunnable);
        if (TcpFileServer.GLOBAL_ACTIVITY == this) {
            TcpFileServer.GLOBAL_ACTIVITY = null;
        }
    }

    // ===================== 初始化控件 =====================
    private void initViews() {
        btnStart = findViewById(R.id.btn_start);
        ivQrcode = findViewById(R.id.iv_qrcode);
        tvIpPort = findViewById(R.id.tv_ip_port);
        tvQrTip1 = findViewById(R.id.tv_qr_tip1);
        tvQrTip2 = findViewById(R.id.tv_qr_tip2);
        tvWifiTip = findViewById(R.id.tv_wifi_tip);
        // 已选文件容器的控件初始化
        llSelectedFiles = findViewById(R.id.ll_selected_files);  // 已选文件容器（初始隐藏）
        tvSelectedCount = findViewById(R.id.tv_selected_count);  // 已选文件数量文字
        tvNoFile = findViewById(R.id.tv_no_file);                // “无已选文件”提示文字
        // Clearing keeps the same list object, so both adapters and updateSelectedFilesUI see the
        // empty list and the selected-files block is hidden.
        btnClearFiles = findViewById(R.id.btn_clear_files);
        rvSelectedFiles = findViewById(R.id.rv_selected_files); // 初始化RecyclerView控件
        initSelectedFileRecyclerView();
        btnClearFiles.setOnClickListener(v -> {
            // 清空已选文件列表
            if (mSelectedFilesList == null) {
                mSelectedFilesList = new ArrayList<>();
                Log.e("WifiTransferActivity", "mSelectedFilesList为null，已初始化");
            }
            // The cleared files leave the picks too, and the server offers nothing.
            for (PendingFile file : mSelectedFilesList) {
                mSelectedIndices.remove(getOriginalIndex(file));
            }
            mSelectedFilesList.clear();
            syncSelectedFilesToServer();

            // 更新UI
            updateSelectedFilesUI();

            // 刷新适配器数据
            if (mAdapter != null) {
                mAdapter.updateData(mSelectedFilesList);
            }
            if (mSelectedFileAdapter != null) {
                mSelectedFileAdapter.updateData(mSelectedFilesList);
            }
        });
    }

    // 实现接口方法：删除条目时同步更新数据源
    @Override
    public void onItemDelete(int position) {
        // Rejects positions outside the list, for example a second delete event for a row that is
        // already gone.
        if (mSelectedFilesList == null || position < 0 || position >= mSelectedFilesList.size()) {
            Log.e("WifiTransferActivity", "删除失败：列表为空或位置无效");
            return;
        }

        // The removed file leaves the picks too, and the server offers the files that remain.
        mSelectedIndices.remove(getOriginalIndex(mSelectedFilesList.remove(position)));
        syncSelectedFilesToServer();
        Log.e("WifiTransferActivity", "第" + position + "项已删除，当前列表剩余：" + mSelectedFilesList.size() + "个文件");

        // 刷新适配器
        if (mAdapter != null) {
            // After removal, the rows that followed shift up. With 5 files and position 1 deleted,
            // 4 remain, and rows 1 to 3 (size 4 minus 1 equals 3) are rebound with their new
            // positions.
            mAdapter.notifyItemRemoved(position);
            mAdapter.notifyItemRangeChanged(position, mSelectedFilesList.size() - position);
        }
        if (mSelectedFileAdapter != null) {
            mSelectedFileAdapter.updateData(mSelectedFilesList);
        }

        updateSelectedFilesUI();
    }

    private void initSelectedFileRecyclerView() {
        // 线性布局
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rvSelectedFiles.setLayoutManager(layoutManager);

        // 已选文件适配器，数据源为 mSelectedFilesList
        mAdapter = new SelectedFileAdapter(this, mSelectedFilesList, this);
        rvSelectedFiles.setAdapter(mAdapter);

        // Built over the same list and listener. This adapter is only updated, never attached to a
        // RecyclerView here.
        mSelectedFileAdapter = new SelectedFileAdapter(this, mSelectedFilesList, this);

        // 添加分隔线（可选）
        rvSelectedFiles.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    private void initView() {

        // The back button simply finishes the activity.
        ImageView backBtn = findViewById(R.id.btn_back);
        if (backBtn != null) {
            backBtn.setOnClickListener(v -> {
                Log.e("WifiTransferActivity", "点击了标题栏，执行返回逻辑");
                finish(); // 销毁当前页面，返回上层
            });
        } else {
            Log.e("WifiTransferActivity", "未找到 btn_back 控件");
        }
        // 文件选择弹窗布局
        llFileSelectDialog = findViewById(R.id.ll_file_select_dialog);

        // 初始化弹窗控件

        View closeView = llFileSelectDialog.findViewById(R.id.tv_close);
        // These views are looked up inside the picker panel, not in the whole layout.
        btnCancel = llFileSelectDialog.findViewById(R.id.btn_cancel);
        btnConfirm = llFileSelectDialog.findViewById(R.id.btn_confirm);
        llLoading = llFileSelectDialog.findViewById(R.id.ll_loading);
        llEmpty = llFileSelectDialog.findViewById(R.id.ll_empty);
        rvFileList = llFileSelectDialog.findViewById(R.id.rv_file_list);

// 空值判断
        if (btnConfirm == null) {
            Log.e("initView", "错误：未找到 btn_confirm 控件！");
            return;
        }
        btnConfirm.setClickable(true);
        btnConfirm.setEnabled(true);

        selectFileBtn = findViewById(R.id.btn_select_file);
        // During onCreate the server is fetched once more with a path under internal storage,
        // given this activity, and started, before the later startServer calls in onCreate.
        this.tcpServer = TcpFileServer.getInstance(getFilesDir().getAbsolutePath() + "/MyCustomDir", this);
        this.tcpServer.attachActivity(this);
        this.tcpServer.startServer();
// 选择文件按钮点击弹窗发送到电脑
        if (selectFileBtn != null) {
            selectFileBtn.setOnClickListener(v -> {
                Log.e("WifiTransferActivity", "点击了选择文件发送到电脑按钮");
                // 设置 文件触发来源：remote发送到电脑
                fileTriggerSource = "remote";
                showFileSelectDialog(); // 显示弹窗
            });
        } else {
            Log.e("WifiTransferActivity", "未找到 btn_select_file 控件");
        }
// 选择文件以发送按钮点击弹窗
        if (selectLocalFileBtn != null) {
            selectLocalFileBtn.setOnClickListener(v -> {
                Log.e("WifiTransferActivity", "点击了选择文件以发送按钮");
                // 设置 文件触发来源：local选择文件以发送
                fileTriggerSource = "local";
                showFileSelectDialog();
            });
        } else {
            Log.e("WifiTransferActivity", "未找到 btn_select_local_file 控件");
        }

        // 取消、关闭按钮
        if (closeView != null)
            closeView.setOnClickListener(v -> {
                // Close and cancel only hide the panel. The picked indices in mSelectedIndices are
                // kept.
                llFileSelectDialog.setVisibility(View.GONE);
            });
        if (btnCancel != null)
            btnCancel.setOnClickListener(v -> {
                llFileSelectDialog.setVisibility(View.GONE);
            });


        Log.e("initView", "确定按钮绑定前状态：btnConfirm = " + btnConfirm);
        // 1. 确认按钮绑定
        if (btnConfirm == null) {
            Log.e("initView", "错误：未找到 btn_confirm 控件！");
            return;
        }

        btnConfirm.setClickable(true);
        btnConfirm.setEnabled(true);
        Log.e("initView", "确定按钮已设置为可点击/可用");

        btnConfirm.setOnClickListener(view -> {
            // ========================== 调试日志：确认按钮点击事件触发 ==========================
            Log.e("WifiTransferActivity", "========== 确定按钮点击事件已触发！==========");
            // mSelectedIndices is created in initFileListAdapter, which onCreate calls right after
            // initView, so it exists before any tap.
            Log.e("WifiTransferActivity", "触发源：" + fileTriggerSource + "，选中索引数：" + mSelectedIndices.size());

            // 1. 重置已选列表
            if (mSelectedFilesList == null) {
                mSelectedFilesList = new ArrayList<>();
                Log.e("WifiTransferActivity", "mSelectedFilesList为null，已初始化");
            }
            // Clearing here means the selected-files list shows only this confirm's picks, not the
            // picks of earlier confirms.
            mSelectedFilesList.clear(); // 清空列表
            Log.e("WifiTransferActivity", "mSelectedFilesList已清空，准备收集选中文件");

            Set<Integer> selected = mSelectedIndices;

            // ========== 调试日志：检查原始文件列表 ==========
            Log.e("WifiTransferActivity", "mAvailableFiles是否为空：" + (mAvailableFiles == null));

            // 2. 遍历选中文件，添加到已选列表
            if (mAvailableFiles != null && !selected.isEmpty()) {
                // Iteration follows HashSet order, not the newest-first display order. Indices out
                // of range, including -1 from getOriginalIndex, are logged and skipped.
                for (int idx : selected) {
                    if (idx >= 0 && idx < mAvailableFiles.size()) {
                        mSelectedFilesList.add(mAvailableFiles.get(idx));
                        // ========== 调试日志：确认每一个文件被添加 ==========
                        Log.e("WifiTransferActivity", "收集到文件：" + mAvailableFiles.get(idx).getName());
                    } else {
                        // ========== 调试日志：索引越界检查 ==========
                        Log.e("WifiTransferActivity", "索引越界：" + idx + "（列表长度：" + mAvailableFiles.size() + "）");
                    }
                }
            }

            Log.e("WifiTransferActivity", "最终选中文件数：" + mSelectedFilesList.size());
// ========== 遍历打印每个文件的名称和大小 ==========
            if (mSelectedFilesList.isEmpty()) {
                Log.e("WifiTransferActivity", "⚠️ 选中文件列表为空！");
            } else {
                for (PendingFile file : mSelectedFilesList) {
                    Log.e("WifiTransferActivity", "文件详情：name=" + file.getName() +
                            ", size=" + file.getSize() + ", uri=" + file.getUri());
                }
            }

            // 3-4. 转换为 PendingFileInfo 并同步到 TcpFileServer
            syncSelectedFilesToServer();

            // 5. 增量添加文件
            if (mPendingFiles == null) {
                mPendingFiles = new ArrayList<>();
                Log.e("WifiTransferActivity", "mPendingFiles为null，已初始化");
            }

            // Deduplication compares URIs against every pending entry. For example, with a and b
            // pending and b and c picked, only c is added, and addCount is 1.
            int addCount = 0;
            for (PendingFile newFile : mSelectedFilesList) {
                boolean isExist = false;
                for (PendingFile existFile : mPendingFiles) {
                    if (existFile.getUri().equals(newFile.getUri())) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    // Only newly added files are marked as selected. Files that were already
                    // pending are left unchanged.
                    newFile.setSelected(true);
                    mPendingFiles.add(newFile);
                    addCount++;
                }
            }

            // 6. 版本号更新提示
            if (addCount > 0) {
                mPendingFilesVersion++;
                Log.e("WifiTransferActivity", "新增" + addCount + "个文件，版本号更新为：" + mPendingFilesVersion);
                Toast.makeText(this, "已添加 " + addCount + " 个文件", Toast.LENGTH_SHORT).show();
            } else {
                Log.e("WifiTransferActivity", "⚠️ 无新文件添加（已存在）");
                Toast.makeText(this, "没有新文件被添加", Toast.LENGTH_SHORT).show();
            }

            // 7. 关闭弹窗、更新UI
            llFileSelectDialog.setVisibility(View.GONE);
            updateSelectedFilesUI();

            // 8. 适配器刷新
            if (mAdapter != null) {
                mAdapter.updateData(mSelectedFilesList);
                Log.e("WifiTransferActivity", "已更新mAdapter数据");
            }
            if (mSelectedFileAdapter != null) {
                mSelectedFileAdapter.updateData(mSelectedFilesList);
                Log.e("WifiTransferActivity", "已更新mSelectedFileAdapter数据");
            }

            // 9. 按触发来源处理选中文件
            handleSelectedFiles();
            Log.e("WifiTransferActivity", "========== 确定按钮逻辑执行完成 ==========\n");
        });
    }

    /**
     * Hands mSelectedFilesList to the server as its pending files, replacing what it offered
     * before; confirm, delete and clear all go through here.
     */
    private void syncSelectedFilesToServer() {
        // 3. 转换为 TcpFileServer 可用格式 PendingFileInfo
        List<TcpFileServer.PendingFileInfo> pendingInfos = new ArrayList<>();
        for (PendingFile pf : mSelectedFilesList) {
            // 生成唯一ID：URI+修改时间
            String fileId = pf.getUri() + "_" + pf.getMtime();
            try {
                // UTF-8 is always supported by the JVM. If the call still fails, the unencoded
                // ID is kept.
                fileId = URLEncoder.encode(fileId, CHARSET_UTF8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("WifiTransferActivity", "文件ID编码失败，使用原字符串：" + fileId);
            }
            // 创建PendingFileInfo（流式文件标记为true）
            pendingInfos.add(new TcpFileServer.PendingFileInfo(fileId, pf.getName(), pf.getSize(), true, pf.getUri()));
            Log.e("WifiTransferActivity", "已转换为PendingFileInfo：" + pf.getName() + "（ID：" + fileId + "）");
        }

        // 4. 同步到 TcpFileServer（带空值判断）
        if (tcpServer != null) {
            // The server receives only the selected list's files. The cumulative list is kept
            // locally in mPendingFiles.
            tcpServer.setPendingFilesWithPath(pendingInfos);
            Log.e("WifiTransferActivity", "已同步" + pendingInfos.size() + "个文件到TCP服务");
            Toast.makeText(this, "已选中" + pendingInfos.size() + "个文件，网页端可下载",
                    Toast.LENGTH_SHORT).show();
        } else {
            // ========== 调试日志：服务未启动 ==========
            Log.e("WifiTransferActivity", "❌ tcpServer为null，无法同步文件！");
            Toast.makeText(this, "服务未启动，同步失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateSelectedFilesUI() {
        // A null list counts as zero. For example, 3 files give "已选择 3 个文件", and the block is
        // shown.
        int count = mSelectedFilesList == null ? 0 : mSelectedFilesList.size();
        // 1. 文字：显示真实数量
        tvSelectedCount.setText(String.format("已选择 %d 个文件", count));

        // 2. 显示隐藏
        if (count > 0) {
            llSelectedFiles.setVisibility(View.VISIBLE);
            tvNoFile.setVisibility(View.GONE);
            if (mSelectedFileAdapter != null) {
                mSelectedFileAdapter.updateData(mSelectedFilesList);
            }
        } else {
            // With no files, the whole selected-files block is hidden and the "no file" text is
            // shown instead.
            llSelectedFiles.setVisibility(View.GONE);
            tvNoFile.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 给日志区域添加一条新日志，最新的在最上面
     *
     * @param log 日志内容
     */
    public void addLog(final String log) {
        // 切回主线程更新日志列表
        mainHandler.post(() -> {
            // Everything below runs on the main thread, so callers on server threads can use
            // addLog directly.
            Log.d("LogUI", "是否主线程：" + (Looper.myLooper() == Looper.getMainLooper()));

            // 1. 生成带时间的日志
            String timeStr = new SimpleDateFormat("HH:mm:ss").format(new Date());
            String content = "[" + timeStr + "] " + log;

            // 2. 记录列表数量
            Log.d("LogUI", "添加日志前列表数：" + transferLogs.size());
            Log.d("LogUI", "添加日志后列表数：" + transferLogs.size());

            // 3. 刷新列表 + 确认Adapter非空
            Log.d("LogUI", "Adapter是否为空：" + (logAdapter == null) + "，Adapter列表数：" + (logAdapter == null ? 0 : logAdapter.getItemCount()));
            // The timestamp uses the device's default locale and a 24-hour clock.
            String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
            String fullLog = String.format("[%s] %s", time, log);

            Log.d("TransferLog_List", "添加前列表数：" + transferLogs.size());
            // Inserting at the front keeps the newest entry first. For example, after logs "A"
            // then "B", the list is ["[t2] B", "[t1] A"], and the view is scrolled to position 0
            // to show B.
            transferLogs.add(0, fullLog); // 最新日志在最上面
            Log.d("TransferLog_List", "添加后列表数：" + transferLogs.size());

            Log.d("TransferLog", "添加日志：" + fullLog + "，当前列表数：" + transferLogs.size());


            // Logs added before initTransferLogRecyclerView stay in transferLogs and appear once
            // the adapter is created over the list.
            if (logAdapter != null) {
                logAdapter.updateData(transferLogs);
                rvTransferLogs.scrollToPosition(0);
            }
        });
    }

    private void initFileListAdapter() {
        // 1. 初始化选中索引集合
        mSelectedIndices = new HashSet<>();

        // 2. 初始化文件列表RecyclerView（确保布局和控件已加载）
        rvFileList.setLayoutManager(new LinearLayoutManager(this));

        // 3. 创建适配器（context、文件列表、选中索引、点击回调）
        // 先传空列表，后续加载文件后再更新数据
        mFileAdapter = new FileListAdapter(
                this, // 上下文
                new ArrayList<PendingFile>(), // 空列表
                mSelectedIndices, // 选中索引
                (position) -> toggleFileSelect(position)
        );

        // 4. 绑定适配器到列表
        rvFileList.setAdapter(mFileAdapter);
    }

    // ===================== 显示文件选择弹窗 =====================
    private void showFileSelectDialog() {
        // ========== 调试日志1：弹窗显示的入口 ==========
        Log.e("WifiTransferActivity", "开始显示文件选择弹窗");

        // 检查当前弹窗的状态
        if (llFileSelectDialog == null) {
            // ========== 调试日志2：弹窗控件未初始化 ==========
            Log.e("WifiTransferActivity", "llFileSelectDialog 为null，重新加载布局");

            // 1. 重新加载弹窗布局
            llFileSelectDialog = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.file_select, null);

            // 2. 绑定子控件
            btnConfirm = llFileSelectDialog.findViewById(R.id.btn_confirm);
            btnCancel = llFileSelectDialog.findViewById(R.id.btn_cancel);
            tvClose = llFileSelectDialog.findViewById(R.id.tv_close);

            // 3. 确认按钮设为可点击、可用
            btnConfirm.setClickable(true);
            btnConfirm.setEnabled(true);

            // ========== 调试日志3：重新加载后确认按钮状态 ==========
            Log.e("WifiTransferActivity", "重新加载弹窗后，btnConfirm = " + btnConfirm);
        }

        // 显示弹窗
        llFileSelectDialog.setVisibility(View.VISIBLE);
        // A clickable, focusable panel consumes touches, so taps on it are not passed to the views
        // underneath.
        llFileSelectDialog.setClickable(true);
        llFileSelectDialog.setFocusable(true);

        llFileSelectDialog.setFocusableInTouchMode(true);

        // ========== 调试日志4：确认弹窗已成功显示 ==========
        Log.e("WifiTransferActivity", "弹窗已显示，btnConfirm状态：可见=" + btnConfirm.isShown() +
                "，可点击=" + btnConfirm.isClickable() + "，可用=" + btnConfirm.isEnabled());

        // 读取目标目录下的文件
        loadDocumentsFiles();
    }

    // 加载目标目录下的文件列表（只取一层，跳过文件夹）
    private void loadDocumentsFiles() {
        // Shows the loading state first. The list or the empty state replaces it when the
        // background load finishes.
        llLoading.setVisibility(View.VISIBLE);
        llEmpty.setVisibility(View.GONE);
        rvFileList.setVisibility(View.GONE);

        // Directory listing runs on a plain worker thread. Its result is published to
        // mAvailableFiles, and the picks and views are changed only inside runOnUiThread.
        new Thread(() -> {
            List<PendingFile> fileBeanList = new ArrayList<>();
            File documentsDir = new File(mTargetDirPath);

            // ==================== 【日志1：目标路径】 ====================
            Log.e("FileLoad", "【目录路径】: " + documentsDir.getAbsolutePath());
            Log.e("FileLoad", "【目录是否存在】: " + documentsDir.exists());
            Log.e("FileLoad", "【是否是目录】: " + (documentsDir.exists() ? documentsDir.isDirectory() : "目录不存在"));

            // A missing path or a non-directory leaves the list empty, and the panel then shows
            // the empty state.
            if (documentsDir.exists() && documentsDir.isDirectory()) {
                File[] files = documentsDir.listFiles();

                // ==================== 【日志2：listFiles是否为null】 ====================
                Log.e("FileLoad", "【目录下文件数组】: " + (files == null ? "null" : "长度=" + files.length));

                if (files != null) {
                    // ==================== 【日志3：逐个打印文件】 ====================
                    for (File file : files) {
                        Log.e("FileLoad", "【文件/目录】: " + file.getName() +
                                " | 是否是目录: " + file.isDirectory() +
                                " | 是否是文件: " + file.isFile() +
                                " | 文件大小: " + file.length() +
                                " | 修改时间: " + file.lastModified());

                        // Only files at this one level are listed. Subdirectories are neither
                        // shown nor searched.
                        if (file.isDirectory()) {
                            continue; // 跳过文件夹
                        }

                        // The absolute path is stored as the URI. Later code uses it as the file's
                        // identity when deduplicating and mapping indices.
                        PendingFile fileBean = new PendingFile(
                                file.getAbsolutePath(),
                                file.getName(),
                                file.length(),
                                file.lastModified()
                        );
                        fileBeanList.add(fileBean);
                    }
                } else {
                    // ==================== 【日志：listFiles返回null】 ====================
                    Log.e("FileLoad", "【错误】listFiles返回null！可能原因：权限不足/目录不存在/系统限制");
                }

                // ==================== 【日志4：最终加载到的文件数量】 ====================
                Log.e("FileLoad", "【最终加载文件数】: " + fileBeanList.size());

            }

            runOnUiThread(() -> {
                // The picks follow the same files, by path, into the new listing; a picked file
                // that is gone drops out.
                List<PendingFile> picked = new ArrayList<>();
                for (int idx : mSelectedIndices) {
                    picked.add(mAvailableFiles.get(idx));
                }
                mAvailableFiles = fileBeanList;
                mSelectedIndices.clear();
                for (PendingFile file : picked) {
                    int index = getOriginalIndex(file);
                    if (index >= 0) {
                        mSelectedIndices.add(index);
                    }
                }
                llLoading.setVisibility(View.GONE);
                if (mAvailableFiles.isEmpty()) {
                    llEmpty.setVisibility(View.VISIBLE);
                    rvFileList.setVisibility(View.GONE);
                } else {
                    // Sorting copies mAvailableFiles first, so the original order, and with it the
                    // stored indices, stays valid.
                    sortFilesByMtime();
                    mFileAdapter.updateData(mSortedFiles, mSelectedIndices);
                    llEmpty.setVisibility(View.GONE);
                    rvFileList.setVisibility(View.VISIBLE);
                    updateConfirmButtonText();
                }
            });
        }).start();
    }

    // 按修改时间降序排序
    private void sortFilesByMtime() {
        // For example, mtimes 100, 300 and 200 sort to 300, 200, 100. Sorted position 0 then maps
        // back to original index 1.
        mSortedFiles = new ArrayList<>(mAvailableFiles);
        Collections.sort(mSortedFiles, new Comparator<PendingFile>() {
            @Override
            public int compare(PendingFile file1, PendingFile file2) {
                // 降序：新的文件修改时间更大，排在前面
                return Long.compare(file2.getMtime(), file1.getMtime());
            }
        });
    }

    // 切换文件选中状态（基于排序后的列表）
    private void toggleFileSelect(int sortedPosition) {
        // The adapter reports a position in the sorted list. It is converted to the file's index
        // in mAvailableFiles by URI.
        PendingFile clickedFile = mSortedFiles.get(sortedPosition);
        int originalIndex = getOriginalIndex(clickedFile);

        if (mSelectedIndices.contains(originalIndex)) {
            // The int is auto-boxed, so Set.remove(Object) removes the Integer value rather than a
            // position.
            mSelectedIndices.remove(originalIndex);
        } else {
            mSelectedIndices.add(originalIndex);
        }

        mFileAdapter.updateData(mSortedFiles, mSelectedIndices);
        updateConfirmButtonText();
    }

    // 更新确定按钮文字
    private void updateConfirmButtonText() {
        // For example, two picks show "确定(2)". The text is refreshed after each toggle and each
        // load.
        btnConfirm.setText("确定(" + mSelectedIndices.size() + ")");
    }

    // 根据文件URI，获取它在原始列表mAvailableFiles中的索引
// 作用：排序后列表顺序变了，选中状态按原始列表的索引记录
    public int getOriginalIndex(PendingFile file) {
        // Linear scan by URI. The first match wins, and -1 is returned when no entry has the URI.
        for (int i = 0; i < mAvailableFiles.size(); i++) {
            if (mAvailableFiles.get(i).getUri().equals(file.getUri())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 根据触发来源分发处理：发送到电脑 / 本机发送
     */
    private void handleSelectedFiles() {
        // The files are collected again from the shared indices. Each branch only logs how many
        // files were picked, and an unset source logs nothing.
        List<PendingFile> selectedFiles = new ArrayList<>();

        for (int idx : mSelectedIndices) {
            selectedFiles.add(mAvailableFiles.get(idx));
        }

        // 按触发来源分发
        if ("remote".equals(fileTriggerSource)) {
            Log.e("WifiTransferActivity", "发送到电脑，选中文件：" + selectedFiles.size() + "个");
        } else if ("local".equals(fileTriggerSource)) {
            Log.e("WifiTransferActivity", "本机发送，选中文件：" + selectedFiles.size() + "个");
        }
    }
}
