/*
 * Runs a small HTTP server over raw TCP sockets so that a browser on the same Wi-Fi can upload
 * files to the phone and download files the phone offers. startServer binds the first free port
 * from 8888 upward on a pool thread and loops on accept. Each socket goes to handleClient, which
 * reads the header block and sends GET requests to the page, JSON list and download handlers and
 * POST bodies to the upload writer. The pending-file list and its version counter are written by
 * UI-side setters and read by handler threads. Status and log text reach the activity through
 * publishStatus and addLog, and stopServer drops the singleton, so getInstance must be called
 * again afterwards.
 */
package com.syvotor.xdoc_phone.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvotor.xdoc_phone.WifiTransferActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * There is one instance per process, reached through getInstance. The fields below are shared
 * between the thread calling the public methods, the accept-loop thread and the client-handler
 * threads.
 */
public class TcpFileServer {
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance.
     * stopServer sets it back to null, so the next getInstance builds a fresh server with an empty
     * pending list and no listener.
     */
    private static volatile TcpFileServer sInstance;
    /**
     * Static fallback target. It stands in for mActivity in the constructor when the application
     * context is not a WifiTransferActivity, supplies the context in isWifiConnected when
     * mAppContext is null, and receives log lines in addLog when mActivity is null.
     */
    public static WifiTransferActivity GLOBAL_ACTIVITY;
    private Context mAppContext;
    /**
     * Directory that name-based downloads resolve against and under which the upload handler
     * creates its MyCustomDir folder. getInstance replaces it whenever a different non-null path
     * is passed.
     */
    private String currentPath;
    /**
     * Start of the port search, and also what getPort reports while nothing is bound.
     */
    private int defaultPort = 8888;
    /**
     * Port actually bound, or -1 while nothing is bound. findAvailablePort may pick a port above
     * defaultPort, so a page address built before the started status arrives can be wrong.
     */
    private int actualPort = -1;
    /**
     * Volatile because stopServer writes it on one thread while the accept loop reads it on a pool
     * thread. The loop notices the change within one accept timeout.
     */
    private volatile boolean isRunning = false;
    /**
     * Listening socket. The start task sets it, and stopServer closes it to unblock accept.
     */
    private ServerSocket tcpServer;
    /**
     * Runs the single long-lived accept loop and one task per client. initExecutorService
     * recreates it when it is missing or shut down.
     */
    private ExecutorService executorService;
    /**
     * Set by setStatusListener and read by publishStatus on each call. A listener set after a
     * status was published never receives that status.
     */
    private OnStatusChangeListener statusListener;
    private Handler mainHandler;
    /**
     * Activity that receives log lines. getInstance and attachActivity rebind it, and addLog falls
     * back to GLOBAL_ACTIVITY when it is null.
     */
    private WifiTransferActivity mActivity;
    private static final String TAG = "TcpFileServer";
    // 待发送文件列表（电脑端选择）
    private List<PendingFileInfo> pendingFiles = Collections.synchronizedList(new ArrayList<>());
    /**
     * Compared with the version the page sends back, and a match yields an empty files array.
     * Every list change must therefore bump this value, or the page keeps showing its old list.
     */
    private volatile int pendingFilesVersion = 0; // 版本号，每次列表变化时递增
    /**
     * Counts POST requests handled since this instance was built. It is read only for log output.
     */
    private int requestCounter = 0; 

    /**
     * Keys are a millisecond timestamp plus the message text, so addLog drops a message only when
     * the same text arrives again within the same millisecond. Each key is removed ten minutes
     * after it was added.
     */
    private Set<String> logCache = Collections.synchronizedSet(new HashSet<>());
    /**
     * Describes one file the phone offers to the browser. The id is what /download-pending
     * matches, the name becomes both the JSON name and the download filename, and filePath is the
     * file that gets streamed. The four-argument constructor, which addPendingFile uses, leaves
     * filePath null.
     */
    public static class PendingFileInfo {
        private String id;        // 文件唯一标识
        private String name;      // 文件名
        private long size;        // 文件大小
        private boolean selected; // 是否被选中
        private String filePath;  // 文件路径

        public PendingFileInfo(String id, String name, long size, boolean selected) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.selected = selected;
        }
        public PendingFileInfo(String id, String name, long size, boolean selected,String path ) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.selected = selected;
            this.filePath = path;
        }
        public String getFilePath() { return filePath; }
        public String getId() { return id; }
        public String getName() { return name; }
        public long getSize() { return size; }
        public boolean isSelected() { return selected; }
    }
    /**
     * Receives each new status string from publishStatus. It runs on the UI thread only when
     * mAppContext is an Activity; otherwise it runs on whichever thread published.
     */
    public interface OnStatusChangeListener {
        void onStatusChanged(String status);
    }
    /**
     * Reached only from getInstance, so it runs once per singleton lifetime. mainHandler is bound
     * to the main looper here so that addLog can post UI updates from worker threads.
     */
    private TcpFileServer(String initialPath, Context context) {
        this.currentPath = initialPath;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.mAppContext = context.getApplicationContext(); // 初始化mAppContext（首次创建时赋值）
        // 应用上下文若为WifiTransferActivity则直接使用，否则回退到GLOBAL_ACTIVITY
        this.mActivity = (mAppContext instanceof WifiTransferActivity) ?
                (WifiTransferActivity) mAppContext : GLOBAL_ACTIVITY;
        Log.d("TcpServer", "初始化mAppContext：" + (mAppContext != null ? mAppContext.getClass().getName() : "null"));
    }
    /**
     * Separate copy of the last list given to setPendingFilesWithPath, so later adds or clears on
     * pendingFiles leave it unchanged.
     */
    private List<PendingFileInfo> mPendingFilesWithPath = new ArrayList<>();
    /**
     * Double-checked locking builds the instance once; after that the arguments only update state.
     * Example: a first call with path /a and an application context builds the server. A later
     * call with /b and a WifiTransferActivity keeps the same server, switches currentPath to /b,
     * and rebinds mActivity and mAppContext, so later log lines go to that activity.
     */
    public static TcpFileServer getInstance(String currentPath, Context context) {
        if (sInstance == null) {
            synchronized (TcpFileServer.class) {
                if (sInstance == null) {
                    sInstance = new TcpFileServer(currentPath, context);
                }
            }
        } else {
            // On later calls only a non-null path that differs from the current one is adopted.
            // The constructor's context handling is not repeated here.
            if (currentPath != null && !currentPath.equals(sInstance.currentPath)) {
                sInstance.currentPath = currentPath;
            }
        }
        // Runs on every call, including the one that just built the instance. The constructor only
        // sees the application context and would otherwise fall back to GLOBAL_ACTIVITY.
        if (context instanceof WifiTransferActivity) {
            sInstance.mActivity = (WifiTransferActivity) context;
            sInstance.mAppContext = context.getApplicationContext(); // 同步更新mAppContext
        }
        return sInstance;
    }
    /**
     * Replaces any earlier listener. Because publishStatus records a status even when no listener
     * is set, call this before startServer so the started status is not lost.
     */
    public void setStatusListener(OnStatusChangeListener listener) {
        this.statusListener = listener;
    }
    /**
     * Replaces the list contents; null or empty input leaves the list empty. The version is bumped
     * even when the new contents equal the old ones, which makes a polling page redraw once.
     */
    public void setPendingFiles(List<PendingFileInfo> files) {
        pendingFiles.clear();
        if (files != null && !files.isEmpty()) {
            pendingFiles.addAll(files);
        }
        pendingFilesVersion++;
    }
    /**
     * Reports whether Wi-Fi is up, using the stored application context or, if that is null, the
     * one from GLOBAL_ACTIVITY. With neither context, or with no ConnectivityManager, it returns
     * false. The accept loop calls it after every one-second accept timeout, so it runs about once
     * a second while no client connects.
     */
    private boolean isWifiConnected() {
        Context targetContext = mAppContext;
        if (targetContext == null) {
            if (GLOBAL_ACTIVITY != null) {
                targetContext = GLOBAL_ACTIVITY.getApplicationContext();
            } else {
                targetContext = null;
            }
        }
        if (targetContext == null) {
            Log.e("TcpServer", "mAppContext为null，无法判断WiFi状态（兜底也失败）");
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) targetContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.e("TcpServer", "无法获取ConnectivityManager");
            return false;
        }
        boolean isWifiConnected = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // API 29+
            // On API 29 and above only the active default network is checked, so a device whose
            // default network is cellular reports false even while Wi-Fi is associated.
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null) {
                    isWifiConnected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
        } else {
            // Older releases ask for the Wi-Fi network info directly and treat it as connected
            // regardless of which network is active.
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isWifiConnected = wifiInfo != null && wifiInfo.isConnected();
        }

        if (isWifiConnected) {
            Log.d("TcpServer", "WiFi已活跃（局域网连接正常）");
        } else {
            Log.e("TcpServer", "WiFi未活跃");
        }
        return isWifiConnected;
    }
    // 初始化线程池（未创建或已关闭时重建）
    private synchronized void initExecutorService() {
        // Synchronized because startServer and the accept loop both call it. Without the lock, two
        // threads could each find a dead pool and each create a new one.
        if (executorService == null || executorService.isShutdown() || executorService.isTerminated()) {
            // Standard ThreadPoolExecutor growth applies. Up to 5 threads are created first, then
            // tasks wait in the 100-slot queue, and threads 6 to 20 appear only once that queue is
            // full. The accept loop holds one core thread for the server's lifetime, so at most 4
            // clients are handled at once until 100 more are waiting.
            executorService = new ThreadPoolExecutor(
                    5,    // 核心线程数
                    20,    // 最大线程数
                    60L, TimeUnit.SECONDS, // 空闲线程存活时间
                    new LinkedBlockingQueue<>(100), // 任务队列容量100
                    new ThreadFactory() {
                        private final AtomicInteger count = new AtomicInteger(1);
                        @Override
                        public Thread newThread(Runnable r) {
                            // Threads are numbered from 1 so that log and debugger output can tell
                            // the handlers apart.
                            Thread t = new Thread(r, "TcpClientHandler-" + count.getAndIncrement());
                            t.setDaemon(true);
                            return t;
                        }
                    },
                    new RejectedExecutionHandler() {
                        // Called when the queue is full and all 20 threads are busy. Instead of
                        // dropping the task, it blocks the submitting thread, which is the accept
                        // loop, on put until a queue slot frees. A burst therefore stalls
                        // accepting rather than losing connections. An interrupt during that wait
                        // restores the thread's interrupt flag and the task is dropped.
                        @Override
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                            addLog("❌ 线程池任务拒绝执行，队列已满！");
                            try {
                                executor.getQueue().put(r);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                addLog("❌ 重试提交任务失败：" + e.getMessage());
                            }
                        }
                    }
            );
        }
    }
    /**
     * Probes a port by binding a throwaway ServerSocket and closing it at once through
     * try-with-resources. Any bind failure, such as another socket holding the port, is logged and
     * returns false.
     */
    private boolean isPortAvailable(int port) {
        try (ServerSocket ss = new ServerSocket(port)) {
            ss.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            addLog("端口 " + port + " 不可用：" + e.getMessage());
            return false;
        }
    }
    /**
     * Scans 20 ports from startPort upward, skips any below 1024, and returns the first that
     * binds. Example: from 8888 it tries 8888 through 8907. If all of them fail, the
     * RuntimeException reaches startServer's outer catch, which publishes the start-failed status
     * and clears the running flag.
     */
    private int findAvailablePort(int startPort) {
        final int PORT_RANGE = 20;
        for (int port = startPort; port < startPort + PORT_RANGE; port++) {
            if (port < 1024) continue;
            if (isPortAvailable(port)) {
                return port;
            }
        }
        throw new RuntimeException("8888~8908 范围内无可用端口");
    }
    /**
     * Rebinds the activity that receives log lines, and a non-null activity also refreshes
     * mAppContext. The cast throws ClassCastException for any other Activity type. Null is
     * accepted, after which addLog falls back to GLOBAL_ACTIVITY.
     */
    public void attachActivity(Activity activity) {
        this.mActivity = (WifiTransferActivity) activity;
        if (activity != null) {
            this.mAppContext = activity.getApplicationContext(); // 同步更新mAppContext
        }
        Log.d("TcpServer", "Activity已绑定：" + (activity != null ? activity.getClass().getSimpleName() : "null"));
    }
    /**
     * Returns at once; binding and accepting happen later on a pool thread, so the real port is
     * known only when the started status arrives. An already-running server only reports that it
     * is running.
     */
    public void startServer() {
        if (isRunning) {
            addLog("服务已在运行");
            publishStatus("服务已在运行");
            addLog("服务已在运行");
            return;
        }
        // Setting the flag on the calling thread before the task is queued is what turns away a
        // second call made while the first is still binding. If binding later fails, the outer
        // catch clears the flag again.
        isRunning = true;
        initExecutorService();

        executorService.execute(() -> {
            try {
                // Covers a stopServer call that lands between queuing this task and its start.
                if (!isRunning) return;
                int availablePort = findAvailablePort(defaultPort);
                // Stored before binding so that getPort and the Wi-Fi status lines report the
                // chosen port.
                actualPort = availablePort;
                tcpServer = new ServerSocket(availablePort);
                // The one-second accept timeout lets the loop recheck isRunning and the Wi-Fi
                // state even when no client connects.
                tcpServer.setSoTimeout(1000);
                tcpServer.setReuseAddress(true);

                // publishStatus drops a string equal to the previous one, so these two calls
                // produce a single listener callback.
                publishStatus("服务已启动（端口：" + availablePort + "）");
                publishStatus("服务已启动（端口：" + availablePort + "）");

                while (isRunning) {
                    try {
                        // Blocks for up to one second. A timeout goes to the
                        // SocketTimeoutException branch below and is not treated as an error.
                        Socket clientSocket = tcpServer.accept();
                        String clientIp = clientSocket.getInetAddress().getHostAddress();
                        // Rebuilds the pool if it was shut down while the loop was running, before
                        // the new socket is handed over.
                        initExecutorService(); // 每次新连接前确保线程池可用
                        if (executorService.isShutdown() || executorService.isTerminated()) {
                            addLog("❌ 线程池已关闭，无法处理客户端：" + clientIp);
                            clientSocket.close();
                            continue;
                        }
                        // Each connection becomes its own pool task, so a long upload does not
                        // hold up the accept loop.
                        executorService.execute(() -> {
                            try {
                                handleClient(clientSocket);
                            } catch (Exception e) {
                                addLog("❌ handleClient 执行崩溃：" + e.getMessage());
                                e.printStackTrace();
                            }
                        });
                    } catch (SocketTimeoutException ste) {
                        // An idle second. The status is recomputed from the Wi-Fi state, and
                        // because publishStatus drops repeats, the listener hears only changes.
                        // Example: Wi-Fi drops and the next timeout publishes the disconnected
                        // status once; when Wi-Fi returns, the resumed status with the port is
                        // published once. Accepting continues in both cases, since the status is
                        // informational only.
                        String currentStatus = isWifiConnected()
                                ? "服务已恢复（端口：" + actualPort + "）"
                                : "WiFi已断开，服务暂停";
                        publishStatus(currentStatus);

                    } catch (Exception e) {
                        // Other accept failures land here, including the SocketException thrown
                        // when stopServer closes tcpServer. isRunning is already false at that
                        // point, so nothing is published and the while condition ends the loop.
                        if (isRunning) {
                            String currentStatus = isWifiConnected()
                                    ? "服务已恢复（端口：" + actualPort + "）"
                                    : "WiFi已断开，服务暂停";
                            publishStatus(currentStatus);

                        }
                    }
                }
            } catch (Exception e) {
                // Reached when no port is free or binding fails. Clearing the flag and the port
                // lets startServer be called again.
                if (isRunning) {
                    publishStatus("启动失败：" + e.getMessage());

                    addLog("服务启动失败：" + e.getMessage());
                }
                isRunning = false;
                actualPort = -1;
            }
        });
    }

    /**
     * Handles one connection from start to finish: it reads the header block, dispatches by
     * method, and closes everything in the finally block. Responses are written directly to the
     * socket stream, and none keep the connection open.
     */
    private void handleClient(Socket clientSocket) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = clientSocket.getInputStream();
            out = clientSocket.getOutputStream();
            // The timeout applies to every later read on this socket, covering both the header
            // loop below and the upload body read by the POST handler.
            clientSocket.setSoTimeout(10000);

            // 读取数据直到找到HTTP头结束符
            ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
            // 16 KB is the size of each read, not a limit; longer headers still work because
            // reading continues until the blank line.
            byte[] headerBuffer = new byte[16384]; // 请求头缓冲区16KB
            int headerBytesRead;
            // After each chunk the whole buffer is checked again for the blank line. The last
            // chunk can run past the headers into the body, and those body bytes are kept for the
            // POST handler. If the client closes before the blank line, whatever arrived is still
            // dispatched.
            while ((headerBytesRead = in.read(headerBuffer)) != -1) {
                headerStream.write(headerBuffer, 0, headerBytesRead);
                // 如果已经读到"\r\n\r\n"（HTTP头结束标志），停止读取
                String requestSoFar = new String(headerStream.toByteArray(), StandardCharsets.UTF_8);
                if (requestSoFar.contains("\r\n\r\n")) {
                    break;
                }
            }

            byte[] requestBytes = headerStream.toByteArray();
            // Zero bytes means the client closed the connection without sending anything.
            if (requestBytes.length <= 0) {
                addLog("未读取到客户端请求");
                closeClient(clientSocket, in, out);
                return;
            }

            // 此时requestBytes包含至少整个HTTP头（可能包含部分数据）
            String request = new String(requestBytes, StandardCharsets.UTF_8);
            String firstLine = request.split("\r\n")[0];

            // Only the method prefix is checked; each handler parses the target path itself, and
            // any other method gets 405. For POST, the raw bytes are passed along with the decoded
            // text so the upload handler can copy body bytes that arrived with the headers without
            // re-encoding them.
            if (request.startsWith("GET")) {
                handleGetRequest(clientSocket, out, request);
            } else if (request.startsWith("POST")) {
                // 将已读取的头数据（包括部分文件数据）传递给POST处理
                handlePostRequest(clientSocket, in, out, request, requestBytes, requestBytes.length);
            } else {
                sendResponse(out, "Unsupported Method", 405);
            }
        } catch (SocketTimeoutException ste) {
            // A header-read timeout arrives here; read timeouts during an upload body are caught
            // inside the POST handler instead. The error reply is best effort, and a failed write
            // is only printed.
            addLog("客户端请求超时：" + ste.getMessage());
            try {
                sendResponse(out, "Request Timeout", 408);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            addLog("处理客户端请求异常：" + e.getMessage());
            e.printStackTrace();
            try {
                sendResponse(out, "Server Error", 500);
            } catch (IOException ex) {
                addLog("❌ 处理客户端请求异常：" + e.getMessage());
                ex.printStackTrace();
            }
        } finally {
            // Runs after every path, including the early return, so the socket is closed after
            // each request. This matches the Connection: close header that every response sends.
            closeClient(clientSocket, in, out);
        }
    }

    /**
     * Replaces the list under its own lock, so readers that also lock it see either the old or the
     * new contents. It then bumps the version so polling pages fetch the new list. Example: at
     * version 3 with 2 files, setting 5 files moves the version to 4, and a page polling with
     * version=3 receives all 5.
     */
    public void setPendingFilesWithPath(List<PendingFileInfo> files) {
        // Null is treated as an empty list, which still bumps the version and clears what the page
        // shows.
        if (files == null) {
            files = new ArrayList<>();
        }
        // 记录更新前状态
        int oldVersion = pendingFilesVersion;
        // Captured before the swap only for the before-and-after log lines.
        int oldFileCount = pendingFiles.size();
        synchronized (pendingFiles) {
            pendingFiles.clear();
            pendingFiles.addAll(files);
        }
        this.mPendingFilesWithPath = new ArrayList<>(files);
        pendingFilesVersion++;
        // 打印更新日志
        Log.d(TAG, "✅ 待发送文件列表已更新");
        Log.d(TAG, "  - 更新前：版本号=" + oldVersion + "，文件数=" + oldFileCount);
        Log.d(TAG, "  - 更新后：版本号=" + pendingFilesVersion + "，文件数=" + pendingFiles.size());
        // 打印文件详情（用于调试）
        for (int i = 0; i < pendingFiles.size(); i++) {
            PendingFileInfo info = pendingFiles.get(i);
            Log.d(TAG, "  - 文件[" + i + "]：" + info.getName() + "，selected=" + info.isSelected() + "，size=" + info.getSize());
        }
        addLog("✅ 待发送文件列表已更新，共" + pendingFiles.size() + "个文件，版本号：" + pendingFilesVersion);
    }

    /**
     * Routes a GET by the URL-decoded request-line path. Order matters: /download-pending is
     * tested before /download because the latter is a prefix of the former. Any path that matches
     * nothing, including / and /upload, gets the upload page.
     */
    private void handleGetRequest(Socket clientSocket, OutputStream out, String request) throws IOException {
        String path = "/";
        // Without a match, for example on a malformed request line, path stays / and the page is
        // served.
        Pattern pat = Pattern.compile("GET\\s+([^\\s]+)\\s+HTTP");
        Matcher mat = pat.matcher(request);
        if (mat.find()) {
            // 适配Android API 33+的URLDecoder参数类型
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+：使用Charset对象
                path = URLDecoder.decode(mat.group(1), StandardCharsets.UTF_8);
            } else {
                // 低于API 33：使用String编码名称
                path = URLDecoder.decode(mat.group(1), "UTF-8");
            }
        }

        // The page polls /pending-files?version=N; the version is read from the request line
        // below, so the route is compared without its query.
        String route = path.split("\\?")[0];
        if (route.equals("/pending-files") || route.equals("/pending-files/")) {
            // 检查请求中是否包含版本号
            Pattern versionPat = Pattern.compile("[?&]version=(\\d+)");
            // The pattern runs over the raw request text rather than the decoded path, and the
            // first ?version= or &version= followed by digits wins. A value too large for int
            // fails to parse and leaves clientVersion null, so the full list is returned.
            Matcher versionMat = versionPat.matcher(request);
            Integer clientVersion = null;
            if (versionMat.find()) {
                try {
                    clientVersion = Integer.parseInt(versionMat.group(1));
                    Log.d(TAG, "从请求中解析到版本号：" + clientVersion);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "版本号解析失败：" + versionMat.group(1), e);
                }
            } else {
                Log.d(TAG, "请求中未包含版本号参数，将返回完整列表");
            }
            // A null version makes sendPendingFileList return the full list.
            sendPendingFileList(out, clientVersion);
        } else if (path.startsWith("/download-pending")) {
            // The id is taken from the first id= in the raw request text, up to an ampersand or
            // whitespace, and is then URL-decoded. With no id= anywhere, the reply is 400.
            Pattern fileIdPat = Pattern.compile("id=([^&\\s]+)");
            Matcher fileIdMat = fileIdPat.matcher(request);
            if (fileIdMat.find()) {
                // 对文件ID进行URL解码
                String rawFileId = fileIdMat.group(1);
                String fileId;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33+：使用Charset对象
                    fileId = URLDecoder.decode(rawFileId, StandardCharsets.UTF_8);
                } else {
                    // 低于API 33：使用String编码名称
                    fileId = URLDecoder.decode(rawFileId, "UTF-8");
                }
                sendPendingFile(out, fileId);
            } else {
                sendResponse(out, "Missing id parameter", 400);
            }
        } else if (path.startsWith("/download")) {
            String fileName = "";
            // A file= value found in the raw request is preferred; otherwise the last path segment
            // is used. Example: /download/a.txt splits into an empty part, download and a.txt,
            // three parts, giving a.txt. Plain /download splits into two parts, which leaves the
            // name empty and produces 400.
            Pattern filePat = Pattern.compile("file=([^&\\s]+)");
            Matcher fileMat = filePat.matcher(request);
            if (fileMat.find()) {
                // 适配API 33+的URLDecoder参数类型
                String rawFileName = fileMat.group(1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33+：使用Charset对象
                    fileName = URLDecoder.decode(rawFileName, StandardCharsets.UTF_8);
                } else {
                    // 低于API 33：使用String编码名称
                    fileName = URLDecoder.decode(rawFileName, "UTF-8");
                }
            } else {
                String[] pathParts = path.split("/");
                if (pathParts.length > 2) {
                    // 适配API 33+的URLDecoder参数类型
                    String rawPathFileName = pathParts[pathParts.length - 1];
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        fileName = URLDecoder.decode(rawPathFileName, StandardCharsets.UTF_8);
                    } else {
                        fileName = URLDecoder.decode(rawPathFileName, "UTF-8");
                    }
                }
            }
            if (!fileName.isEmpty()) {
                sendFile(out, fileName);
            } else {
                sendResponse(out, "Missing file parameter", 400);
            }
        } else {
            sendHtml(out);
        }
    }

    /**
     * Treats every POST as an upload, whatever its path. The file lands in MyCustomDir under the
     * app's files directory and replaces any file of the same name there. The reply is 200 only
     * after the whole body has been written, and 500 on any failure.
     */
    private void handlePostRequest(Socket clientSocket, InputStream in, OutputStream out,
                                   String initialRequest, byte[] initialBuffer, int initialBytesRead) throws IOException {
        requestCounter++; // 每次处理请求+1
        String clientIp = clientSocket.getInetAddress().getHostAddress();
        Log.d("RepeatRequest", "第" + requestCounter + "次处理请求，客户端IP：" + clientIp);
        try {
            // Both header patterns are case-sensitive and expect exactly one space after the
            // colon. A header written differently is not found, which leaves the name as
            // unknown_file or the length at 0.
            Pattern filenamePat = Pattern.compile("X-Filename: (.+?)\r\n");
            Matcher filenameMat = filenamePat.matcher(initialRequest);
            String fileName = "unknown_file";
            if (filenameMat.find()) {
                // 适配API 33+的URLDecoder参数类型
                String rawFileName = filenameMat.group(1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33+：使用Charset对象
                    fileName = URLDecoder.decode(rawFileName, StandardCharsets.UTF_8);
                } else {
                    // 低于API 33：使用String编码名称
                    fileName = URLDecoder.decode(rawFileName, "UTF-8");
                }
                // 只保留文件名部分，防止路径穿越
                fileName = new File(fileName).getName();
            }
            // 从请求头中解析Content-Length
            Pattern contentLengthPat = Pattern.compile("Content-Length: (\\d+)");
            Matcher lengthMat = contentLengthPat.matcher(initialRequest);
            // With no Content-Length the length stays 0 and remainingBytes comes out zero or
            // negative. Only the body bytes that arrived with the headers are then written.
            long contentLength = 0;
            if (lengthMat.find()) {
                // A long keeps the byte count exact for bodies above 2 GB.
                contentLength = Long.parseLong(lengthMat.group(1));
            }

            // 提取头之后的文件数据（已读取的部分）
            int headerEndPos = initialRequest.indexOf("\r\n\r\n") + 4;
            // The character index of the blank line is used as a byte offset into initialBuffer.
            // The two agree only while every header character is a single byte in UTF-8; the page
            // percent-encodes X-Filename so that header stays ASCII.
            byte[] fileDataPart = Arrays.copyOfRange(initialBuffer, headerEndPos, initialBytesRead);
            // Example: with Content-Length 100000, a 300-byte header block and a first read of
            // 16384 bytes, 16084 body bytes are already in hand, so 83916 remain to be read from
            // the socket.
            long remainingBytes = contentLength - fileDataPart.length; // 剩余需要读取的字节数

            File saveFile = new File(currentPath, fileName);
            Log.e("l根4路径是","路径是33"+ currentPath);
            //创建目标目录（如果不存在）
            File targetDir = new File(currentPath, "MyCustomDir");
            // Creates MyCustomDir under currentPath when it is missing. The upload itself is
            // written under the app's files directory below, not into this folder.
            if (!targetDir.exists()) {
                boolean created = targetDir.mkdirs();
                Log.e("l根4路径是","创建MyCustomDir目录："+ targetDir.getAbsolutePath());
            }
            // Needs mAppContext. If it is null, the NullPointerException is caught by the outer
            // handler and the client gets a 500.
            File saveFile1 = new File(new File(mAppContext.getFilesDir(), "MyCustomDir"), fileName);
            if (!saveFile1.getParentFile().exists()) {
                boolean created = saveFile1.getParentFile().mkdirs();
                Log.e("创建保存目录dd","创建保ddddd存目录："+ saveFile1.getParentFile().getAbsolutePath());
            }
            // 保存到应用私有目录MyCustomDir
            try (FileOutputStream fos = new FileOutputStream(saveFile1)) {
                // 先写入已读取的部分文件数据
                fos.write(fileDataPart);
                // Logged after the already-read part is written. The size shown comes from
                // Content-Length, not from the bytes on disk.
                addLog("开始接收文件：" + fileName + " (" + formatFileSize(contentLength) + ")");

                // 读取剩余的文件数据
                byte[] fileBuffer = new byte[65536];
                int fileBytesRead;
                // Reads 64 KB at a time until Content-Length is reached. An end of stream before
                // that throws, which deletes the partial file below and answers 500.
                while (remainingBytes > 0) {
                    fileBytesRead = in.read(fileBuffer);
                    if (fileBytesRead <= 0) {
                        addLog("⚠️ 读取剩余数据中断，已接收：" + (contentLength - remainingBytes) + " 字节");
                        throw new IOException("连接已断开，文件未接收完整");
                    }
                    fos.write(fileBuffer, 0, fileBytesRead);
                    remainingBytes -= fileBytesRead;
                }
                fos.flush();

                // The size reported here is read back from disk, so it counts every byte written,
                // including any body bytes that came with the headers.
                addLog("文件接收完成：" + fileName + " (实际大小：" + saveFile1.length() + "字节)");
            } catch (Exception e) {
                // Returns after sending its own 500, so the outer catch does not send a second
                // reply on the same stream.
                addLog("❌ 文件写入失败：" + e.getMessage());
                e.printStackTrace();
                saveFile1.delete(); // 不保留不完整的文件
                sendResponse(out, "Upload Failed", 500);
                return;
            }
            // Sent only after the file stream has closed without error.
            sendResponse(out, "Upload Success", 200);

        } catch (Exception e) {
            addLog("❌ 处理POST请求异常：" + e.getMessage());
            e.printStackTrace();
            sendResponse(out, "Upload Failed", 500);
        }
    }

    /**
     * Builds the whole page in memory and writes it as one response; handleClient closes the
     * socket afterwards.
     */
    private void sendHtml(OutputStream out) throws IOException {
        // The page script uploads each chosen or dropped file as a raw POST to /upload, with the
        // name percent-encoded in X-Filename. It polls /pending-files every second, passing the
        // last version it saw, and lists only entries whose selected flag is true. It downloads
        // through /download-pending?id= and retries a failed poll after three seconds. The refresh
        // button resets the stored version so that the next reply is the full list.
        String html =
                "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "    <meta charset=\"UTF-8\">\n" +
                        "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                        "    <title>秒阅文档 WiFi 传输页面</title>\n" +
                        "    <style>\n" +
                        "        body { font-family: -apple-system, BlinkMacSystemFont, \"Segoe UI\", Roboto, Helvetica, Arial, sans-serif; padding: 20px; text-align: center; background-color: #f3f4f6; color: #333; }\n" +
                        "        .container { max-width: 600px; margin: 40px auto; background: white; padding: 40px; border-radius: 16px; box-shadow: 0 10px 25px rgba(0,0,0,0.05); }\n" +
                        "        h2 { color: #3b82f6; margin-bottom: 20px; }\n" +
                        "        .upload-area { border: 2px dashed #cbd5e1; border-radius: 8px; padding: 40px; margin-bottom: 20px; background: #f8fafc; transition: all 0.3s; cursor: pointer; position: relative; }\n" +
                        "        .upload-area:hover { border-color: #3b82f6; background: #eff6ff; }\n" +
                        "        .upload-area.drag-over { border-color: #3b82f6; background: #dbeafe; border-style: solid; }\n" +
                        "        .upload-area.drag-over::before { content: ''; position: absolute; top: 0; left: 0; right: 0; bottom: 0; background: rgba(59, 130, 246, 0.1); border-radius: 6px; }\n" +
                        "        .upload-text { margin: 0; color: #64748b; pointer-events: none; }\n" +
                        "        .upload-icon { font-size: 48px; margin-bottom: 12px; pointer-events: none; }\n" +
                        "        .file-list { text-align: left; margin-top: 20px; }\n" +
                        "        .file-item { background: #f8fafc; padding: 12px; margin-bottom: 8px; border-radius: 8px; display: flex; align-items: center; justify-content: space-between; }\n" +
                        "        .file-name { font-size: 14px; color: #475569; flex: 1; overflow: hidden; text-overflow: ellipsis; white-space: nowrap; margin-right: 10px; }\n" +
                        "        .file-size { font-size: 12px; color: #94a3b8; margin-right: 10px; }\n" +
                        "        .progress-bar { width: 100px; height: 6px; background: #e2e8f0; border-radius: 3px; overflow: hidden; display: none; }\n" +
                        "        .progress-fill { height: 100%; background: #3b82f6; width: 0%; transition: width 0.2s; }\n" +
                        "        .status { font-size: 12px; color: #64748b; width: 60px; text-align: right; }\n" +
                        "        .btn { background-color: #3b82f6; color: white; border: none; padding: 12px 30px; font-size: 16px; border-radius: 8px; cursor: pointer; transition: background 0.2s; font-weight: 500; }\n" +
                        "        .btn:hover { background-color: #2563eb; }\n" +
                        "        .btn:disabled { background-color: #94a3b8; cursor: not-allowed; }\n" +
                        "        .btn-download { background-color: #10b981; padding: 8px 16px; font-size: 14px; }\n" +
                        "        .btn-download:hover { background-color: #059669; }\n" +
                        "        .section-title { font-size: 18px; font-weight: 600; color: #1e293b; margin-top: 30px; margin-bottom: 16px; text-align: left; }\n" +
                        "        .phone-file-item { background: #f8fafc; padding: 12px; margin-bottom: 8px; border-radius: 8px; display: flex; align-items: center; justify-content: space-between; }\n" +
                        "        .phone-file-info { flex: 1; display: flex; flex-direction: column; }\n" +
                        "        .phone-file-name { font-size: 14px; color: #475569; font-weight: 500; margin-bottom: 4px; }\n" +
                        "        .phone-file-size { font-size: 12px; color: #94a3b8; }\n" +
                        "    </style>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "    <div class=\"container\">\n" +
                        "        <h2>秒阅文档 WiFi 传输页面</h2>\n" +
                        "        \n" +
                        "        <div class=\"section-title\">📤 上传文件到手机</div>\n" +
                        "        <div class=\"upload-area\" id=\"uploadArea\" onclick=\"document.getElementById('fileInput').click()\">\n" +
                        "            <div class=\"upload-icon\">📁</div>\n" +
                        "            <p class=\"upload-text\">点击选择文件或拖拽文件到此处</p>\n" +
                        "            <p class=\"upload-text\" style=\"font-size: 12px; margin-top: 8px;\">支持多选</p>\n" +
                        "            <input type=\"file\" id=\"fileInput\" multiple style=\"display: none\" onchange=\"handleFiles(this.files)\">\n" +
                        "        </div>\n" +
                        "        <div id=\"fileList\" class=\"file-list\"></div>\n" +
                        "        \n" +
                        "        <div class=\"section-title\">📥 从手机接收文件</div>\n" +
                        "        <div id=\"pendingFileList\" class=\"file-list\"></div>\n" +
                        "        <button class=\"btn btn-download\" onclick=\"forceRefreshPendingFiles()\" style=\"margin-top: 10px;\">刷新待发送文件列表</button>\n" +
                        "    </div>\n" +
                        "\n" +
                        "    <script>\n" +
                        "        const uploadArea = document.getElementById('uploadArea');\n" +
                        "        const fileInput = document.getElementById('fileInput');\n" +
                        "\n" +
                        "        // 阻止默认的拖放行为\n" +
                        "        ['dragenter', 'dragover', 'dragleave', 'drop'].forEach(eventName => {\n" +
                        "            uploadArea.addEventListener(eventName, preventDefaults, false);\n" +
                        "            document.body.addEventListener(eventName, preventDefaults, false);\n" +
                        "        });\n" +
                        "\n" +
                        "        function preventDefaults(e) {\n" +
                        "            e.preventDefault();\n" +
                        "            e.stopPropagation();\n" +
                        "        }\n" +
                        "\n" +
                        "        // 拖拽进入\n" +
                        "        ['dragenter', 'dragover'].forEach(eventName => {\n" +
                        "            uploadArea.addEventListener(eventName, highlight, false);\n" +
                        "        });\n" +
                        "\n" +
                        "        // 拖拽离开\n" +
                        "        ['dragleave', 'drop'].forEach(eventName => {\n" +
                        "            uploadArea.addEventListener(eventName, unhighlight, false);\n" +
                        "        });\n" +
                        "\n" +
                        "        function highlight(e) {\n" +
                        "            uploadArea.classList.add('drag-over');\n" +
                        "        }\n" +
                        "\n" +
                        "        function unhighlight(e) {\n" +
                        "            uploadArea.classList.remove('drag-over');\n" +
                        "        }\n" +
                        "\n" +
                        "        // 处理拖放\n" +
                        "        uploadArea.addEventListener('drop', handleDrop, false);\n" +
                        "\n" +
                        "        function handleDrop(e) {\n" +
                        "            const dt = e.dataTransfer;\n" +
                        "            const files = dt.files;\n" +
                        "            handleFiles(files);\n" +
                        "        }\n" +
                        "\n" +
                        "        function handleFiles(files) {\n" +
                        "            const list = document.getElementById('fileList');\n" +
                        "            Array.from(files).forEach(file => {\n" +
                        "                uploadFile(file);\n" +
                        "            });\n" +
                        "        }\n" +
                        "\n" +
                        "        function uploadFile(file) {\n" +
                        "            const list = document.getElementById('fileList');\n" +
                        "            const div = document.createElement('div');\n" +
                        "            div.className = 'file-item';\n" +
                        "            div.innerHTML = `\n" +
                        "                <div class=\"file-name\">${file.name}</div>\n" +
                        "                <div class=\"progress-bar\" style=\"display: block\"><div class=\"progress-fill\"></div></div>\n" +
                        "                <div class=\"status\">等待中</div>\n" +
                        "            `;\n" +
                        "            list.appendChild(div);\n" +
                        "\n" +
                        "            const xhr = new XMLHttpRequest();\n" +
                        "            const progressBar = div.querySelector('.progress-fill');\n" +
                        "            const statusText = div.querySelector('.status');\n" +
                        "\n" +
                        "            xhr.upload.onprogress = (e) => {\n" +
                        "                if (e.lengthComputable) {\n" +
                        "                    const percent = (e.loaded / e.total) * 100;\n" +
                        "                    progressBar.style.width = percent + '%';\n" +
                        "                    statusText.textContent = Math.round(percent) + '%';\n" +
                        "                }\n" +
                        "            };\n" +
                        "\n" +
                        "            xhr.onload = () => {\n" +
                        "                if (xhr.status === 200) {\n" +
                        "                    statusText.textContent = '完成';\n" +
                        "                    statusText.style.color = '#10b981';\n" +
                        "                    progressBar.style.background = '#10b981';\n" +
                        "                } else {\n" +
                        "                    statusText.textContent = '失败';\n" +
                        "                    statusText.style.color = '#ef4444';\n" +
                        "                    progressBar.style.background = '#ef4444';\n" +
                        "                }\n" +
                        "            };\n" +
                        "\n" +
                        "            xhr.onerror = () => {\n" +
                        "                statusText.textContent = '错误';\n" +
                        "                statusText.style.color = '#ef4444';\n" +
                        "            };\n" +
                        "\n" +
                        "            xhr.open('POST', '/upload', true);\n" +
                        "            xhr.setRequestHeader('X-Filename', encodeURIComponent(file.name));\n" +
                        "            xhr.send(file);\n" +
                        "        }\n" +
                        "\n" +
                        "        function formatFileSize(bytes) {\n" +
                        "            if (bytes === 0) return '0 B';\n" +
                        "            const k = 1024;\n" +
                        "            const sizes = ['B', 'KB', 'MB', 'GB'];\n" +
                        "            const i = Math.floor(Math.log(bytes) / Math.log(k));\n" +
                        "            return Math.round(bytes / Math.pow(k, i) * 100) / 100 + ' ' + sizes[i];\n" +
                        "        }\n" +
                        "\n" +
                        "        let currentVersion = null;\n" +
                        "        \n" +
                        "        function loadPendingFiles() {\n" +
                        "            const list = document.getElementById('pendingFileList');\n" +
                        "            if (currentVersion === null) {\n" +
                        "                list.innerHTML = '<div style=\"text-align: center; padding: 20px; color: #64748b;\">加载中...</div>';\n" +
                        "            }\n" +
                        "            \n" +
                        "            const url = currentVersion !== null ? '/pending-files?version=' + currentVersion : '/pending-files';\n" +
                        "            console.log('请求文件列表，URL:', url, '当前版本号:', currentVersion);\n" +
                        "            fetch(url)\n" +
                        "                .then(response => {\n" +
                        "                    if (!response.ok) {\n" +
                        "                        throw new Error('HTTP ' + response.status);\n" +
                        "                    }\n" +
                        "                    return response.json();\n" +
                        "                })\n" +
                        "                .then(data => {\n" +
                        "                    console.log('收到服务器响应:', data);\n" +
                        "                    const files = Array.isArray(data.files) ? data.files : [];\n" +
                        "                    const version = (data.version !== undefined && data.version !== null) ? data.version : null;\n" +
                        "                    \n" +
                        "                    console.log('解析结果 - 版本号:', version, '文件数:', files.length, '当前版本号:', currentVersion);\n" +
                        "                    \n" +
                        "                    // 版本号未变化，继续轮询\n" +
                        "                    if (version !== null && currentVersion !== null && version === currentVersion) {\n" +
                        "                        console.log('版本号未变化，继续轮询');\n" +
                        "                        setTimeout(loadPendingFiles, 1000);\n" +
                        "                        return;\n" +
                        "                    }\n" +
                        "                    \n" +
                        "                    // 版本号变化或首次加载，更新UI\n" +
                        "                    console.log('版本号变化或首次加载，更新UI');\n" +
                        "                    currentVersion = version;\n" +
                        "                    list.innerHTML = '';\n" +
                        "                    \n" +
                        "                    // 过滤出选中的文件\n" +
                        "                    const selectedFiles = files.filter(file => file && file.selected === true);\n" +
                        "                    console.log('选中文件数:', selectedFiles.length);\n" +
                        "                    \n" +
                        "                    if (selectedFiles.length === 0) {\n" +
                        "                        list.innerHTML = '<div style=\"text-align: center; padding: 20px; color: #64748b;\">手机端暂未选择文件<br/>请在手机上点击\"选择文件发送到电脑\"按钮</div>';\n" +
                        "                        setTimeout(loadPendingFiles, 1000);\n" +
                        "                        return;\n" +
                        "                    }\n" +
                        "                    \n" +
                        "                    // 渲染文件列表\n" +
                        "                    selectedFiles.forEach((file, index) => {\n" +
                        "                        const div = document.createElement('div');\n" +
                        "                        div.className = 'phone-file-item';\n" +
                        "                        div.innerHTML = `\n" +
                        "                            <div class=\"phone-file-info\">\n" +
                        "                                <div class=\"phone-file-name\">${escapeHtml(file.name || '未知文件')}</div>\n" +
                        "                                <div class=\"phone-file-size\">${formatFileSize(file.size || 0)}</div>\n" +
                        "                            </div>\n" +
                        "                            <button class=\"btn btn-download\" onclick=\"downloadPendingFile('${escapeHtml(file.id || '')}')\">下载</button>\n" +
                        "                        `;\n" +
                        "                        list.appendChild(div);\n" +
                        "                    });\n" +
                        "                    \n" +
                        "                    console.log('文件列表已更新，共' + selectedFiles.length + '个文件');\n" +
                        "                    setTimeout(loadPendingFiles, 1000);\n" +
                        "                })\n" +
                        "                .catch(error => {\n" +
                        "                    console.error('加载文件列表失败:', error);\n" +
                        "                    setTimeout(loadPendingFiles, 3000);\n" +
                        "                });\n" +
                        "        }\n" +
                        "        \n" +
                        "        function escapeHtml(text) {\n" +
                        "            const div = document.createElement('div');\n" +
                        "            div.textContent = text;\n" +
                        "            return div.innerHTML;\n" +
                        "        }\n" +
                        "        \n" +
                        "        function forceRefreshPendingFiles() {\n" +
                        "            console.log('手动刷新文件列表');\n" +
                        "            currentVersion = null; // 重置版本号，强制获取最新列表\n" +
                        "            loadPendingFiles();\n" +
                        "        }\n" +
                        "\n" +
                        "        function downloadPendingFile(fileId) {\n" +
                        "            const url = '/download-pending?id=' + encodeURIComponent(fileId);\n" +
                        "            const link = document.createElement('a');\n" +
                        "            link.href = url;\n" +
                        "            link.setAttribute('download', ''); // 强制触发下载\n" +
                        "            document.body.appendChild(link);\n" +
                        "            link.click();\n" +
                        "            document.body.removeChild(link);\n" +
                        "            // 稍后刷新列表，确保不中断下载\n" +
                        "            setTimeout(() => {\n" +
                        "                loadPendingFiles();\n" +
                        "            }, 2000);\n" +
                        "        }\n" +
                        "\n" +
                        "        window.addEventListener('load', function() {\n" +
                        "            loadPendingFiles();\n" +
                        "        });\n" +
                        "    </script>\n" +
                        "</body>\n" +
                        "</html>";
        // Content-Length is the UTF-8 byte count, not the character count, because the page
        // contains multi-byte characters; a character count would cut the page short.
        byte[] htmlBytes = html.getBytes(StandardCharsets.UTF_8);
        out.write("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nConnection: close\r\nContent-Length: ".getBytes(StandardCharsets.UTF_8));
        out.write((htmlBytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(htmlBytes);
        out.flush();
    }
    /**
     * Answers the page's poll. When the client's version equals the server's, the reply carries
     * the version with an empty files array, which the page reads as no change. Otherwise every
     * entry is sent with its selected flag. The mtime field carries the time of this response, not
     * a file timestamp.
     */
    private void sendPendingFileList(OutputStream out, Integer clientVersion) throws IOException {
        Log.d(TAG, "收到文件列表请求，客户端版本号：" + clientVersion + "，服务器版本号：" + pendingFilesVersion);
        Log.d(TAG, "当前待发送文件总数：" + pendingFiles.size());
        // 如果客户端版本号与服务器版本号相同，返回空列表
        if (clientVersion != null && clientVersion == pendingFilesVersion) {
            // Reached only when a version was sent and it equals the current one. The reply still
            // includes the version so the page keeps its stored value.
            sendJsonResponse(out, "{\"version\":" + pendingFilesVersion + ",\"files\":[]}");
            Log.d(TAG, "版本号未变化，返回空列表");
            return;
        }

        StringBuilder json = new StringBuilder();
        json.append("{\"version\":").append(pendingFilesVersion).append(",\"files\":[");
        int fileCount = 0;
        int selectedCount = 0; // 统计选中的文件数
        // 返回全部文件及其选中状态，由页面端过滤
        synchronized (pendingFiles) {
            // Iterating a synchronizedList needs an explicit lock on the list. Without it, a
            // concurrent setter could change the list mid-loop and cause a
            // ConcurrentModificationException.
            for (PendingFileInfo file : pendingFiles) {
                fileCount++;
                // A comma goes before every entry except the first, which keeps the JSON array
                // valid.
                if (fileCount > 1) json.append(",");
                json.append("{")
                        .append("\"id\":\"").append(escapeJson(file.getId())).append("\",")
                        .append("\"name\":\"").append(escapeJson(file.getName())).append("\",")
                        .append("\"size\":").append(file.getSize()).append(",")
                        .append("\"mtime\":").append(System.currentTimeMillis()).append(",")
                        .append("\"selected\":").append(file.isSelected()); // 返回选中状态

                if (file.isSelected()) selectedCount++;
                json.append("}");
            }
        }
        json.append("]}");
        sendJsonResponse(out, json.toString());
        Log.d(TAG, "📤 已响应待发送文件列表请求，返回" + fileCount + "个文件（其中" + selectedCount + "个已选中），版本号：" + pendingFilesVersion);
        addLog("📤 已响应待发送文件列表请求，返回" + fileCount + "个文件（其中" + selectedCount + "个已选中）");
    }

    /**
     * Serves a file by name relative to currentPath. It answers 404 when the file is missing, is a
     * directory, or resolves outside that directory. Example: with currentPath /sdcard/Docs, the
     * name ../x.txt resolves canonically to /sdcard/x.txt, which lacks the /sdcard/Docs/ prefix,
     * so the reply is 404.
     */
    private void sendFile(OutputStream out, String fileName) throws IOException {
        File file = new File(currentPath, fileName);
        // 只允许下载currentPath目录内的文件
        if (file.exists() && file.isFile()
                && (currentPath == null || file.getCanonicalPath().startsWith(new File(currentPath).getCanonicalPath() + File.separator))) {
            // URLEncoder turns spaces into plus signs, and swapping them for %20 lets browsers
            // decode the download name. Example: my file.pdf becomes my%20file.pdf in both
            // filename parameters.
            String encodedFileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
            String headers = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: application/octet-stream\r\n" +
                    "Content-Disposition: attachment; filename=\"" + encodedFileName + "\"; filename*=UTF-8''" + encodedFileName + "\r\n" +
                    "Content-Length: " + file.length() + "\r\n" +
                    "Connection: close\r\n\r\n";
            out.write(headers.getBytes(StandardCharsets.UTF_8));
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buff = new byte[65536];
                int len;
                while ((len = fis.read(buff)) != -1) {
                    out.write(buff, 0, len);
                }
            }
            out.flush();
        } else {
            sendResponse(out, "File Not Found", 404);
        }
    }

    // 发送待发送文件（按ID下载）
    private void sendPendingFile(OutputStream out, String fileId) throws IOException {
        // 1. 通过文件ID查找待发送文件
        PendingFileInfo targetFile = null;
        // Looks the id up under the list lock. It then checks the stored path in turn for
        // existence (404), being a regular file (400) and readability (403) before streaming. The
        // download is named from the entry's name field, which can differ from the name of the
        // file on disk.
        synchronized (pendingFiles) {
            for (PendingFileInfo file : pendingFiles) {
                // Ids are compared exactly and the first match wins, so when ids are duplicated
                // the earlier entry is served.
                if (file.getId().equals(fileId)) {
                    targetFile = file;
                    break;
                }
            }
        }

        // 2. 基础校验（带错误日志）
        if (targetFile == null) {
            addLog("❌ 传输错误：待发送文件ID[" + fileId + "]不存在");
            sendResponse(out, "File Not Found", 404);
            return;
        }
        // Requires the entry to carry a path, which only the five-argument constructor sets.
        File file = new File(targetFile.getFilePath());
        if (!file.exists()) {
            addLog("❌ 传输错误：文件路径不存在 → " + targetFile.getFilePath());
            sendResponse(out, "File Not Found", 404);
            return;
        }
        if (!file.isFile()) {
            addLog("❌ 传输错误：路径不是文件 → " + targetFile.getFilePath());
            sendResponse(out, "Not a File", 400);
            return;
        }
        if (!file.canRead()) {
            addLog("❌ 传输错误：文件无读取权限 → " + targetFile.getFilePath());
            sendResponse(out, "No Read Permission", 403);
            return;
        }

        // 3. 文件流传输（分块传输、兼容中文文件名）
        try (FileInputStream fis = new FileInputStream(file)) {
            // 3.1 构建HTTP响应头
            String encodedFileName = URLEncoder.encode(targetFile.getName(), "UTF-8").replace("+", "%20");
            String headers = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: application/octet-stream\r\n" +
                    "Content-Disposition: attachment; filename=\"" + encodedFileName + "\"; filename*=UTF-8''" + encodedFileName + "\r\n" +
                    "Content-Length: " + file.length() + "\r\n" +
                    "Connection: close\r\n\r\n";
            out.write(headers.getBytes(StandardCharsets.UTF_8));

            // 3.2 分块读取+发送
            byte[] buffer = new byte[65536];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
            // 传输成功日志
            addLog("✅ 传输成功：" + targetFile.getName() + "（总大小：" + file.length()/1024 + " KB）");
        } catch (Exception e) {
            // 传输失败日志
            addLog("❌ 传输失败：" + targetFile.getName() + " → " + e.getMessage());
            // Failures while streaming are logged, and a 500 is attempted on the same stream.
            e.printStackTrace();
            sendResponse(out, "Transfer Failed: " + e.getMessage(), 500);
        }
    }

    /**
     * Sends a 200 JSON reply whose Content-Length counts UTF-8 bytes, so names with non-ASCII
     * characters do not truncate the body.
     */
    private void sendJsonResponse(OutputStream out, String json) throws IOException {
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        String headers = "HTTP/1.1 200 OK\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: " + jsonBytes.length + "\r\n" +
                "Connection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.UTF_8));
        out.write(jsonBytes);
        out.flush();
    }

    /**
     * Builds a plain-text reply. A reason phrase is picked for 200, 400, 404 and 405; any other
     * code keeps its number but gets the Internal Server Error phrase.
     */
    private void sendResponse(OutputStream out, String message, int code) throws IOException {
        String status = code == 200 ? "OK" : (code == 400 ? "Bad Request" : (code == 404 ? "Not Found" : (code == 405 ? "Method Not Allowed" : "Internal Server Error")));
        byte[] msgBytes = message.getBytes(StandardCharsets.UTF_8);
        String headers = "HTTP/1.1 " + code + " " + status + "\r\n" +
                "Content-Type: text/plain; charset=utf-8\r\n" +
                "Content-Length: " + msgBytes.length + "\r\n" +
                "Connection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.UTF_8));
        out.write(msgBytes);
        out.flush();
    }

    /**
     * Escapes a string for use inside a JSON string literal, and null becomes an empty string so
     * the output stays valid. Backslashes are replaced first so that the backslashes added for
     * quotes are not doubled. Example: the name a"b is written as a\"b.
     */
    private String escapeJson(String str) {
        if (str == null) return "";
        return str.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Picks the unit from the integer part of the base-1024 logarithm. Example: 1536 gives a ratio
     * of about 1.06, so index 1, and the result is 1.50 KB, with the decimal mark set by the
     * default locale. Zero returns early because log(0) is negative infinity.
     */
    private String formatFileSize(long size) {
        if (size == 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB"};
        int unitIndex = (int) (Math.log(size) / Math.log(1024));
        double readableSize = size / Math.pow(1024, unitIndex);
        return String.format("%.2f %s", readableSize, units[unitIndex]);
    }

    /**
     * Closing either stream of a socket also closes the socket. Once a stream has been closed, the
     * isClosed check skips the final socket close. An IOException is only printed.
     */
    private void closeClient(Socket clientSocket, InputStream in, OutputStream out) {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
            if (clientSocket != null && !clientSocket.isClosed()) clientSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by every publishing thread; only a status that differs from the last one reaches the
     * listener.
     */
    private String lastStatus = ""; // 记录上次状态，避免重复发布
    /**
     * The status is recorded before the listener check. A status published while no listener or
     * context is set is therefore lost, and an identical later status is dropped too.
     */
    private void publishStatus(String status) {
        if (status.equals(lastStatus)) {
            return;
        }
        lastStatus = status;
        Log.d("TcpServer_Publish", "准备发布状态：" + status);
        Log.d("TcpServer_Publish", "statusListener是否为null：" + (statusListener == null));
        Log.d("TcpServer_Publish", "mAppContext类型：" + (mAppContext == null ? "null" : mAppContext.getClass().getName()));
        // Needs both a listener and a context; the context's type decides which thread runs the
        // callback.
        if (statusListener != null && mAppContext != null) {
            // 安全切换主线程
            if (mAppContext instanceof Activity) {
                // This branch posts the callback to the UI thread. The other branch runs it at
                // once on the calling thread: a pool thread for statuses from the start task and
                // the accept loop, or the calling thread for startServer's already-running message
                // and for stopServer.
                Log.d("TcpServer_Publish", "当前上下文是Activity，切换到主线程回调");
                ((Activity) mAppContext).runOnUiThread(() -> {
                    statusListener.onStatusChanged(status);
                    Log.d("TcpServer_Publish", "主线程回调执行完成，状态：" + status);
                });
            } else {
                Log.d("TcpServer_Publish", "当前上下文不是Activity，直接回调");
                statusListener.onStatusChanged(status);
            }
        } else {
            Log.e("TcpServer_Publish", "statusListener或mAppContext为null，无法传递状态！");
        }
    }

    /**
     * Forwards a message to the activity's log on the main thread. The activity receives msg
     * without a time stamp; the stamped text goes only to logcat.
     */
    private void addLog(String msg) {
        // 生成唯一缓存key（结合时间戳+消息，避免重复）
        String cacheKey = System.currentTimeMillis() + "_" + msg;

        // 如果缓存中已存在，直接跳过
        if (logCache.contains(cacheKey)) {
            Log.d("RepeatLog", "日志已存在，跳过：" + msg);
            return;
        }

        // 缓存日志，10分钟后清理（避免内存泄漏）
        logCache.add(cacheKey);
        // A new SimpleDateFormat is made on each call because the class keeps mutable state and
        // addLog runs on several handler threads.
        String timeStr = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        String logData = "[" + timeStr + "] " + msg;
        Log.d("TransferLog_DATA", "日志数据已生成：" + logData);

        // 主线程更新UI
        mainHandler.post(() -> {
            // The target is chosen when the post runs, not when addLog was called, so an activity
            // attached in between receives the message.
            WifiTransferActivity target = mActivity != null ? mActivity : GLOBAL_ACTIVITY;
            if (target != null) {
                target.addLog(msg);
                Log.d("TransferLog_UI", "调用Activity的addLog方法成功");
            } else {
                Log.d("TransferLog_UI", "mActivity为空，无法更新UI");
            }
        });

        // 10分钟后清理缓存
        mainHandler.postDelayed(() -> logCache.remove(cacheKey), 10 * 60 * 1000);
    }
    /**
     * Does nothing unless the server is running. The flag is cleared first, so the accept loop and
     * its catch blocks publish nothing more. The singleton is then dropped, so the next
     * getInstance builds a new server with no pending files and no listener.
     */
    public void stopServer() {
        if (!isRunning) return;
        isRunning = false;
        try {
            if (tcpServer != null) {
                // Closing the listening socket makes a blocked accept throw at once instead of
                // waiting for its timeout.
                tcpServer.close();
                tcpServer = null;
            }
            if (executorService != null && !executorService.isShutdown()) {
                // shutdownNow interrupts running pool threads and removes client tasks still
                // waiting in the queue.
                executorService.shutdownNow();
            }
            publishStatus("服务已停止");

            addLog("服务已停止，释放端口：" + actualPort);
            actualPort = -1;
            sInstance = null;
        } catch (Exception e) {
            addLog("停止服务失败：" + e.getMessage());
        }
    }

    /**
     * Before a port is bound this reports 8888, even though startServer may later bind a higher
     * port.
     */
    public int getPort() { return actualPort > 0 ? actualPort : defaultPort; }
    public boolean isRunning() { return isRunning; }
    /**
     * Appends an entry without a file path and bumps the version so polling pages fetch the list
     * again.
     */
    public void addPendingFile(String fileId, String fileName, long fileSize, boolean selected) {
        pendingFiles.add(new PendingFileInfo(fileId, fileName, fileSize, selected));
        pendingFilesVersion++;
    }
    /**
     * Empties the list and bumps the version; a polling page then shows its no-files-selected
     * message.
     */
    public void clearPendingFiles() {
        pendingFiles.clear();
        pendingFilesVersion++;
    }
}
