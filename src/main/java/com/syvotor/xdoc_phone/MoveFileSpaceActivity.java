/*
 * Lets the user pick a destination folder inside the app's private watchspace directory for a
 * phone file or folder named in the launch intent, then tells the paired watch about the move and,
 * once that message is accepted, renames the entry on the phone. initData sets the starting folder
 * and fills the shared fileItemList, and initView binds that list to the ListView. Item clicks,
 * backForward and updateListViewAndTitle all navigate by replacing currentDirFile and refilling
 * the same list. moveFileAndReturn stores the source and target paths in static fields, finds an
 * online bonded device and calls sendFileWithRealProgress. That method copies those static fields
 * into a JSON message and clears them once the send result arrives.
 */
package com.syvotor.xdoc_phone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.P2pClient;
import com.huawei.wearengine.p2p.SendCallback;
import com.syvotor.xdoc_phone.utils.FileItem;
import com.syvotor.xdoc_phone.utils.FileManager;
import com.syvotor.xdoc_phone.utils.ListItemSpaceAdapter;
import com.syvotor.xdoc_phone.utils.MovingFileItemAdapter;
import com.syvotor.xdoc_phone.utils.ToastUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 手表空间管理页面，负责处理文件浏览和移动操作。
 * 包含文件发送进度动画、文件夹导航和移动功能。
 * 调用静态发送方法实现移动文件的发送。
 * 通过回调接口实现进度更新。
 */
public class MoveFileSpaceActivity extends AppCompatActivity {
    private static final String TAG = "ContentValues";
    private static final String CUSTOM_ROOT_DIR = "watchspace";
    private Button title;
    private MovingFileItemAdapter docViewadapter = null;
    private List<FileItem> fileItemList = new ArrayList<>();
    private ListView movingFileListView = null;
    private DocumentFragment.TimeThread timeThread = null;
    /**
     * Path of the entry to move, read from the "filePath" intent extra. moveFileAndReturn builds a
     * File from it, so the extra must be present before the move button is used.
     */
    private String sourceFilePath = null;
    /**
     * Folder whose contents the list shows. It always starts at the watchspace root, and it is
     * also the destination folder when the move runs.
     */
    private File currentDirFile = null;
    private Context context = null;
    /**
     * The package name and fingerprint are set on the P2pClient before every send, so messages go
     * only to the matching watch app.
     */
    private static final String PEER_PKG_NAME = "com.syvotor.doc_watch_next"; // Watch端包名
    private static final String PEER_FINGERPRINT = "YOUR_PEER_FINGERPRINT"; // Watch端安全指纹
    /**
     * These four static values are shared by every caller of sendFileWithRealProgress. Setters
     * fill them before a send, the JSON message copies them, and resetAllVariablesAfterSend
     * empties them after each JSON send result, so they must be set again right before each send.
     */
    private static String jilutext = "";//重命名传递的值
    public static void setjilutext(String jilutext_new){
        jilutext = jilutext_new;
    }
    private static String syndelete = "";//删除或移动传递的布尔值
    public static void setsyndelete(String syndelete_new){
        syndelete = syndelete_new;
    }
    private static String synmovepath = "";//移动的源文件路径
    public static void setsynmovepath(String synmovepath_new){
        synmovepath = synmovepath_new;
    }
    private static String syntargetpath = "";//移动的目标文件路径
    public static void setsyntargetpath(String syntargetpath_new){
        syntargetpath = syntargetpath_new;
    }

    /**
     * initData must run before initView, because the adapter is built over fileItemList, which
     * initData has already filled with the root folder's entries.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moving_file);
        context = this;
        initData();
        initView();
    }

    private void initView() {
        title = findViewById(R.id.title);
        View emptyView = findViewById(R.id.empty_view);
        movingFileListView = findViewById(R.id.list_view_moving_file);
        movingFileListView.setEmptyView(emptyView);
        docViewadapter = new MovingFileItemAdapter(this, R.layout.moving_file_item_view, fileItemList);
        movingFileListView.setAdapter(docViewadapter);
        movingFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem fileItem = fileItemList.get(position);
                File tmpFile = new File(fileItem.getFilePath());
                //文件不可点击
                if (tmpFile.isFile() == true) {
                    return;
                }
                //文件夹可点击
                currentDirFile = tmpFile;
                updateListViewAndTitle();
            }
        });
    }

    /**
     * Shows currentDirFile in the title relative to the watchspace root, then refills the list.
     * For example, with root .../files/watchspace and current folder .../files/watchspace/a/b, the
     * replace leaves "/a/b" and the title becomes 手表空间管理/a/b. At the root the remainder is empty,
     * so the title stays bare.
     */
    private void updateListViewAndTitle() {
        //更新标题栏
        File rootDirFile = new File(getFilesDir(),CUSTOM_ROOT_DIR);
        String rootDirString = rootDirFile.getPath();
        //遍历其中的子文件夹
        String needChangeString = currentDirFile.getPath();
        String phoneShowPathString = "";
        needChangeString = needChangeString.replace(rootDirString,phoneShowPathString);
        String titleContributeString = "手表空间管理";
        if (needChangeString.isEmpty() == false && needChangeString.equals(File.separator) == false) {
            titleContributeString = titleContributeString + needChangeString;
        }
        title.setText(titleContributeString);
        //更新Listview
        fileItemList.clear();
        fileItemList.addAll(FileManager.addAllFileFromDir(currentDirFile));
        docViewadapter.notifyDataSetChanged();
    }

    private void initData() {
        sourceFilePath = getIntent().getStringExtra("filePath");
        File rootDir = getFilesDir();
        File newDir = new File(rootDir,CUSTOM_ROOT_DIR);
        // mkdirs creates the root folder on first launch, so the listing below always has a
        // directory to read.
        if (newDir.exists() == false) {
            newDir.mkdirs();
        }
        currentDirFile = newDir;
        //填充movingFileListView所需的数据
        fileItemList.addAll(FileManager.addAllFileFromDir(newDir));
    }

    public void backForward(View view) {
        //已经到达根目录，不能向上级目录前进
        File rootDirFile = new File(getFilesDir(),CUSTOM_ROOT_DIR);
        String rootDir = rootDirFile.getPath();
        // The path check ignores case. At the root the user only gets a toast, so navigation can
        // never climb above the watchspace folder.
        if (currentDirFile.getPath().equalsIgnoreCase(rootDir)) {
            Toast.makeText(MoveFileSpaceActivity.this,"已到根目录",Toast.LENGTH_SHORT).show();
            return;
        }
        //不在根目录，可以向上级目录前进
        currentDirFile = currentDirFile.getParentFile();
        updateListViewAndTitle();
    }

    public void closeAndReturn(View view) {
        finish();
    }


    /**
     * Resets and then shows the progress text, starts the rotating icon and records the source and
     * target paths for the watch. It then queries bonded devices asynchronously. The phone-side
     * rename happens only later, in onSendSuccess.
     */
    public void moveFileAndReturn(View view) {
       //移动动画
        ImageView stackedSmallImage = findViewById(R.id.stackedSmallImage);
        TextView progressText = findViewById(R.id.itemProgressText);
        if (progressText != null) {
            progressText.setText("0%");
            progressText.setVisibility(View.GONE);
        }
        //将原来的手机文件的信息进行删除或移动传递值，供手表端进行处理
        File sourceFile= new File(sourceFilePath);
        // The target keeps the source's name under the folder now shown. For example, source
        // /x/note.txt with current folder watchspace/a gives watchspace/a/note.txt.
        String targetPath= currentDirFile.getPath() + "/" + sourceFile.getName();
        File targetFile=new File (targetPath);
        // sendFileWithRealProgress reads these static values into its JSON, so they must be set
        // before that call.
        setsynmovepath(String.valueOf(sourceFile));
        setsyntargetpath(String.valueOf(targetFile));
        Log.e("移动的源路径是","源路径是"+sourceFile);
        Log.e("移动的,目标路径是","源路径是"+targetFile);
            // The try block means a failure while setting up the views or the animation is only
            // logged, and the device query still goes ahead.
            try {
                if (progressText != null) {
                    progressText.setText("0%");
                    progressText.setVisibility(View.VISIBLE);
                } else {
                    Log.e("控件异常", "finalProgressText是null，跳过进度显示");
                }
                if (stackedSmallImage != null && context != null) {
                    Animation rotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
                    rotateAnim.setRepeatCount(Animation.INFINITE); // 循环旋转
                    rotateAnim.setInterpolator(new LinearInterpolator()); // 匀速旋转
                    stackedSmallImage.startAnimation(rotateAnim);
                } else {
                    Log.e("控件异常", "finalStackedSmallImage或context为空：image=" + stackedSmallImage + ", context=" + context);
                }
                Log.d("SendProgress", "文件发送开始，启动动画和进度显示：");
            } catch (Exception e) {
                Log.e("动画初始化失败", "异常原因：", e);
            }


        String NamePath=sourceFile.getPath();
        HiWear.getDeviceClient(context).getBondedDevices()
                .addOnSuccessListener(new OnSuccessListener<List<Device>>() {
                    @Override
                    public void onSuccess(List<Device> devices) {
                        // With no bonded devices, the views are reset on the UI thread: the
                        // spinner stops and the static icon comes back. The user gets a toast and
                        // no send is attempted.
                        if (devices == null || devices.isEmpty()) {
                            // 恢复控件状态
                            ((Activity) context).runOnUiThread(() -> {
                                progressText.setVisibility(View.GONE);
                                stackedSmallImage.clearAnimation();
                                stackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                            });
                            ToastUtils.showToast(context, "没有已配对的设备");
                            Log.d("SendProgress", "无已配对设备，发送失败：" + sourceFile.getPath());
                            return;
                        }
                        //4. 查找已连接的设备（仅传输时需要在线，获取设备列表可离线）
                        Device connectedDevice = null;
                        // The first connected device in list order is used. Devices that are
                        // bonded but offline are skipped.
                        for (Device device : devices) {
                            if (device.isConnected()) { // 设备在线，才能传输
                                connectedDevice = device;
                                break;
                            }
                        }
                        // 4.1 无在线设备：提示并终止传输（UI线程更新）
                        if (connectedDevice == null) {
                            // 恢复控件状态
                            ((Activity) context).runOnUiThread(() -> {
                                progressText.setVisibility(View.GONE);
                                stackedSmallImage.clearAnimation();
                                stackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                            });
                            ListItemSpaceAdapter.showConnectWatchPopup(context);
                            ToastUtils.showToast(context, "所有设备均未连接，请先连接设备");
                            Log.d("SendProgress", "设备未连接，发送失败：" + sourceFile.getPath());
                            return; // 终止传输
                        }
                        // An entry of that name in the chosen folder (for example the source itself,
                        // when moving into its own folder) stops the move before the watch is told.
                        if (targetFile.exists()) {
                            ((Activity) context).runOnUiThread(() -> {
                                progressText.setVisibility(View.GONE);
                                stackedSmallImage.clearAnimation();
                                stackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                            });
                            ToastUtils.showToast(context, "移动失败！已存在同名文件/文件夹");
                            return;
                        }
                        Log.e("设备名字是","888995454dsada9名称是" + connectedDevice.getName());
                        Log.e("文件或者文件夹路径是啥","888999名称是"+NamePath);
                        boolean isDir = sourceFile.isDirectory();
                        Log.d("PathType", "dsadada路径 \"" + sourceFile + "\" 是" + (isDir ? "文件夹" : "文件"));
                        // The send below passes an empty operation type and the message type
                        // "message". sendFileWithRealProgress therefore sends only the JSON and,
                        // once it is accepted, calls onSendSuccess without sending any file bytes.
                        Log.e("删除的是文件还是文件类型--","删除的文件类型5151dsd"+(isDir ? "message" : "messagefile"));
                        // 5. 传输路径：使用带真实进度的发送逻辑
                        sendFileWithRealProgress(
                                context,
                                String.valueOf(sourceFile), // 直接用原有路径
                                0, // 索引参数，默认0
                                "",
                                "message",
                                connectedDevice,
                                new ListItemSpaceAdapter.SendProgressCallback() {
                                    @Override
                                    public void onProgressUpdate(long progress) {
                                        ((Activity) context).runOnUiThread(() -> {
                                            // Progress arrives as a long and is shown as a
                                            // whole-number percentage, e.g. 42 becomes "42%".
                                            final int finalProgress = (int) progress;
                                            if (progressText != null) {
                                                progressText.setText(finalProgress + "%");
                                                Log.d("SendProgress", "进度更新：" + finalProgress + "%，路径：" + sourceFile.getPath());
                                            } else {
                                                Log.e("进度更新异常", "finalProgressText是null，跳过进度显示");
                                            }
                                        });
                                    }
                                    @Override
                                    public void onSendSuccess() {
                                        ((Activity) context).runOnUiThread(() -> {
                                        // The rename runs only after the watch accepted the
                                        // message, and only if nothing with that name exists in
                                        // the destination; finish follows a successful rename. If
                                        // the name is taken or the rename fails, the spinner stops,
                                        // the user is told and the activity stays open.
                                        if(!targetFile.exists() && sourceFile.renameTo(targetFile)){
                                            Log.e("移动文件成功1515","移动文件成功");
                                            finish();
                                        }
                                        else{
                                            Log.e("移动失败！已存在同名文件/文件夹或无法移动","移动失败");
                                            progressText.setVisibility(View.GONE);
                                            stackedSmallImage.clearAnimation();
                                            stackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                                            ToastUtils.showToast(context, "移动失败！");
                                        }
                                        });
                                    }
                                    @Override
                                    public void onSendFailed(Exception e) {
                                        ((Activity) context).runOnUiThread(() -> {
                                            progressText.setVisibility(View.GONE);
                                            stackedSmallImage.clearAnimation();
                                            stackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                                            ToastUtils.showToast(context, "移动失败：" + e.getMessage());
                                        });
                                    }
                                }
                                );
                        }
                    })
                        .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            ((Activity) context).runOnUiThread(() -> {
                                progressText.setVisibility(View.GONE);
                                stackedSmallImage.clearAnimation();
                                stackedSmallImage.setImageResource(R.drawable.synresourcecicon2);
                            });
                            ToastUtils.showToast(context, "获取设备列表失败：" + e.getMessage());
                            Log.e("SendProgress", "获取设备列表失败", e);
                        }
                        });


            }

    //添加json信息发送
    public static void sendFileWithRealProgress(
            Context context,
            String filePath,
            int fileIndex,
            String operationType,
            String message_type,
            Device connectedDevice,
            ListItemSpaceAdapter.SendProgressCallback progressCallback) {
        // 前置校验
        if (connectedDevice == null) {
            // Each check reports through onSendFailed and returns at once, so nothing is built or
            // sent for a missing device, a missing path or a failed empty-file write.
            progressCallback.onSendFailed(new Exception("目标设备 为空"));
            return;
        }
        File sourceFile = new File(filePath);

        if (!sourceFile.exists()){
            progressCallback.onSendFailed(new Exception("路径不存在：" + filePath));
            return;
        }
        try {
            // A zero-length file gets one space written into it, so the file on disk is changed
            // before anything is sent.
            fixEmptyFile(sourceFile);
        } catch (Exception e) {
            progressCallback.onSendFailed(new Exception("修复空文档失败：" + e.getMessage()));
            return;
        }
        // 第一步：发送JSON
        String jsonMessage;
        try {
            // The JSON carries the path and index together with the static rename, delete, move
            // and target values. folderPath repeats filePath only when the path is a directory;
            // otherwise it is an empty string.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "file_path");
            jsonObject.put("filePath", filePath);
            jsonObject.put("fileIndex", fileIndex);
            jsonObject.put("oldpath",jilutext);
            jsonObject.put("delete",syndelete);
            jsonObject.put("movepath",synmovepath);
            jsonObject.put("targetpath",syntargetpath);
            jsonObject.put("operationtype",operationType);
            jsonObject.put("folderPath",sourceFile.isDirectory() ? filePath : "");
            jsonMessage = jsonObject.toString();
            Log.i(TAG, "构造的JSON（对齐鸿蒙）：" + jsonMessage);
        } catch (JSONException e) {
            progressCallback.onSendFailed(new Exception("JSON构造失败：" + e.getMessage()));
            return;
        }

        // 编码+发送JSON
        byte[] payloadBytes = jsonMessage.getBytes(StandardCharsets.UTF_8);

        // 获取P2pClient并设置双端匹配参数
        P2pClient p2pClient = HiWear.getP2pClient(context);
        // Both peer values must be on the client before send is called, so the message is matched
        // to the watch app.
        p2pClient.setPeerPkgName(PEER_PKG_NAME);
        p2pClient.setPeerFingerPrint(PEER_FINGERPRINT);

        Message jsonMsgObj = new Message.Builder().setPayload(payloadBytes).build();
        Log.i(TAG, "开始发送JSON消息（" + (sourceFile.isDirectory() ? "文件夹" : "文件") + "）：" + filePath);
        p2pClient.send(connectedDevice, jsonMsgObj, new SendCallback() {
            @Override
            public void onSendResult(int resultCode) {
                Log.d(TAG, "JSON消息发送结果码：" + resultCode);
                // Result codes 200 and 207 are both treated as accepted. Only then does a regular
                // file sent as "messagefile" go on to the binary transfer; every other case
                // reports success at once.
                if (resultCode == 200 || resultCode == 207) {
                    Log.i(TAG, "JSON消息发送成功");
                        if (sourceFile.isFile() && "messagefile".equals(message_type)) {
                            sendFileBinary(context, p2pClient, connectedDevice, sourceFile, progressCallback);
                        } else {
                            // 删除/空文件夹等消息类型，直接标记成功
                            progressCallback.onSendSuccess();
                        }
                    } else {
                        progressCallback.onSendFailed(new Exception("JSON消息发送失败，结果码：" + resultCode));
                    }

                // The reset runs after every JSON result, accepted or not, so move and rename
                // values never carry into the next send. It runs only from this result callback.
                resetAllVariablesAfterSend(); }

            @Override
            public void onSendProgress(long progress) {
                // Progress of the JSON message itself is forwarded to the same callback that later
                // receives any file progress.
                progressCallback.onProgressUpdate(progress);
            }
        }).addOnSuccessListener(aVoid -> Log.d(TAG, "JSON消息请求提交成功"))
                .addOnFailureListener(e -> progressCallback.onSendFailed(new Exception("JSON请求提交失败：" + e.getMessage())));
    }
    //抽离的文件二进制传输方法
    private static void sendFileBinary(
            Context context,
            P2pClient p2pClient,
            Device connectedDevice,
            File sourceFile,
            ListItemSpaceAdapter.SendProgressCallback progressCallback) {
        try {
            // The message payload is the File itself. Any exception while building or submitting
            // it is turned into an onSendFailed call instead of propagating.
            Message msgObj = new Message.Builder().setPayload(sourceFile).build();
            Log.i(TAG, "开始发送文件二进制：" + sourceFile.getAbsolutePath());

            p2pClient.send(connectedDevice, msgObj, new SendCallback() {
                @Override
                public void onSendResult(int resultCode) {
                    // The same two result codes count as success here. Any other code becomes a
                    // failure that includes the code.
                    if (resultCode == 200 || resultCode == 207) {
                        // 传递成功回调
                        progressCallback.onSendSuccess();
                    } else {
                        progressCallback.onSendFailed(new Exception("文件传输失败，结果码：" + resultCode));
                    }
                }

                @Override
                public void onSendProgress(long progress) {
                    progressCallback.onProgressUpdate(progress);
                    Log.d(TAG, "文件传输进度：" + progress + "%");
                }
            }).addOnSuccessListener(aVoid -> Log.d(TAG, "文件请求提交成功"))
                    .addOnFailureListener(e -> progressCallback.onSendFailed(new Exception("文件请求提交失败：" + e.getMessage())));
        } catch (Exception e) {
            progressCallback.onSendFailed(new Exception("文件传输初始化失败：" + e.getMessage()));
        }
    }

    /**
     * Empties all four static values that the setters fill, so the next operation starts from
     * empty strings.
     */
    private static void resetAllVariablesAfterSend() {
        jilutext = "";
        synmovepath = "";
        syntargetpath = "";
        syndelete = "";
        Log.d("VariableReset", "所有变量已初始化完成");
    }

    //空文档补空格方法（解决消息异常）
    private static void fixEmptyFile(File file) throws Exception {
        // A file with any content is left untouched; only a zero-length file is changed.
        if (file.length() > 0) {
            Log.d(TAG, "文件非空，无需修复：" + file.getAbsolutePath());
            return;
        }
        // 空文档补空格
        Log.d(TAG, "检测到空文档，自动补空格：" + file.getAbsolutePath());
        Charset utf8 = StandardCharsets.UTF_8;
        // "rw" mode opens the existing file at offset 0 and writes one UTF-8 space byte, so the
        // length becomes 1. The descriptor is synced before try-with-resources closes the file.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.write(" ".getBytes(utf8));
            raf.getFD().sync(); // 强制写入磁盘
        }
        Log.d(TAG, "空文档补空格完成，文件大小：" + file.length());
    }
}
