/*
 * A fragment that browses a private document folder under the app's files directory. It lists that
 * folder's entries, moves into subfolders and back up, opens files in other apps, creates files
 * and folders, and imports picked documents. The current folder is a static field shared by every
 * instance; initData sets it in onCreate, and each navigation step changes it and then calls
 * updateListViewAndTitle. That method refills fileItemList in place and notifies the adapter that
 * onCreateView bound to that same list. A background thread posts a message every minute so the
 * handler redraws the rows. Imports go through the system document picker, and onActivityResult
 * copies the chosen document into the root folder.
 */
package com.syvotor.xdoc_phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.syvotor.xdoc_phone.utils.FileItem;
import com.syvotor.xdoc_phone.utils.FileManager;
import com.syvotor.xdoc_phone.utils.ImportDialog;
import com.syvotor.xdoc_phone.utils.ListItemAdapter;
import com.syvotor.xdoc_phone.utils.StoragePermissionHelper;
import com.syvotor.xdoc_phone.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Call order matters: onCreate sets currentDirFile and builds the thread, onCreateView creates the
 * adapter and starts the thread, and every list refresh before the adapter exists is skipped.
 */
public class DocumentFragment extends Fragment {

    /**
     * The message code that TimeThread sends and the handler matches to redraw the list.
     */
    public static final int MSG_ONE = 1;
    /**
     * Built only by initDialog while the fragment is attached, so it can still be null when the
     * import button is tapped; it is released in onDestroy.
     */
    private ImportDialog mImportDialog;
    private Button title;

    /**
     * Holds the adapter over fileItemList, and it stays null until onCreateView runs, which
     * updateListViewAndTitle checks for.
     */
    private ListItemAdapter docViewadapter = null;
    /**
     * The adapter holds this exact list object, so it must only be changed in place with clear,
     * addAll or add; a new list here would leave the adapter showing the old entries.
     */
    private List<FileItem> fileItemList = new ArrayList<>();
    private ListView documentListView = null;
    // 当前目录
    protected static File currentDirFile;
    //时间
    private TimeThread timeThread = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * messages sent from TimeThread are handled on that thread, not the sleeping one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_ONE:
                    // Only redraws rows from the items already held; it does not read the folder
                    // again.
                    updateTimeView();
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before anything reads currentDirFile. Because the field is static, a folder
        // chosen by an earlier instance is kept and not reset to the root.
        initData();
        // 初始化时间线程
        timeThread = new TimeThread();
        //初始化dialog
        initDialog();
        //启用菜单支持
        setHasOptionsMenu(true);


    }
    /**
     * When the fragment isn't attached yet nothing is built, and the import button's click handler
     * tries again later.
     */
    private void initDialog() {
        // 确保Fragment已附加到Activity
        if (isAdded()) {
            mImportDialog = new ImportDialog(this);
            mImportDialog.setOnOptionClickListener(new ImportDialog.OnOptionClickListener() {
                @Override
                public void onLocalFileClick() {
                    // 导入本地文件逻辑
                    importFile(null);
                }

                @Override
                public void onWifiTransferClick() {
                    Log.e("点击了wifi传输页面","传输页面");
                    // Wi-Fi传输逻辑
                    Intent intent = new Intent(requireContext(), WifiTransferActivity.class);
                     // Hands the open folder's path to the Wi-Fi transfer screen. If the field is
                     // null or the folder was deleted, the external storage root is passed
                     // instead, so the extra is always set.
                     if(currentDirFile!=null && currentDirFile.exists()){
                         intent.putExtra("EXTRA_CURRENT_DIR_PATH", currentDirFile.getAbsolutePath());
                         Log.e("Fragment", "传递的路径：" + currentDirFile.getAbsolutePath());
                     }else{ //如果currentDirFile为空或不存在，就用默认手机的根目录路径
                         String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                         intent.putExtra("EXTRA_CURRENT_DIR_PATH", defaultPath);
                         Log.e("Fragment", "currentDirFile为空，传递默认路径");

                     }
                    startActivity(intent);

                }
            });
        }
    }
    /**
     * Called for each MSG_ONE tick, and the adapter redraws each row from its current FileItem.
     */
    private void updateTimeView(){
        docViewadapter.notifyDataSetChanged();

    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //设置fragment布局
        View view=inflater.inflate(R.layout.fragment_document,container,false);
        // The title button shows the relative path and also acts as the "up one level" control.
        title=view.findViewById(R.id.title);
        //绑定返回按钮的点击事件，点击回到上一次目录
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backForward(v);
            }
        });


        documentListView=view.findViewById(R.id.list_view_ducument);
        // The adapter receives fileItemList itself, which is why position in the click handler
        // below indexes straight into that list.
        docViewadapter=new ListItemAdapter(container.getContext(),R.layout.list_item_view,fileItemList,this);
        documentListView.setAdapter(docViewadapter);
        View emptyView = view.findViewById(R.id.empty_view);
        // The ListView shows this view whenever the adapter reports no items, such as in an empty
        // folder.
        documentListView.setEmptyView(emptyView);
        documentListView.setFocusable(true);
        documentListView.setFocusableInTouchMode(true);
        //给“导入File”添加点击事件
        view.findViewById(R.id.importFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries building the dialog when onCreate ran before the fragment was attached.
                if (mImportDialog == null) {
                    initDialog();
                }
                mImportDialog.show();
            }
        });

        //给“新建文档”添加点击事件
        view.findViewById(R.id.newFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newFile(v);
            }
        });
        //给“新建文件夹”添加点击事件
        view.findViewById(R.id.newFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newFolder(v);
            }
        });


        // The first tick arrives one minute after this call, because the loop sleeps before it
        // sends. The view is made anew when the user comes back to this tab, and a thread can be
        // started only once, so it is started only while it is not running yet.
        if (!timeThread.isAlive()) {
            timeThread.start();
        }


        // First fill of the list and title, now that the adapter exists.
        updateListViewAndTitle();
        //给列表的item每一项添加点击事件，实现打开文件功能
        documentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // 直接从 fileItemList 中获取文件路径
                FileItem item = fileItemList.get(position);
                // The adapter shares fileItemList, so position maps directly to the item that was
                // tapped.
                File file=new File(item.getFilePath());
                Log.e("文件路径是---","文件路径是-->"+item.getFilePath());
                // 判断是文件夹还是文件
                if (file.isDirectory()) {
                    // Entering a folder refreshes both the list and the title through
                    // setCurrentDirFile.
                    setCurrentDirFile(file); // 进入文件夹
                } else {
                    openFile(file);// 打开文件
                }
            }
        });





        return view;
    }
    //打开文件功能
    public void openFile(File file) {
        // The content URI comes from the FileProvider whose authority is the package name plus
        // ".provider". The file has to lie under a path that provider exposes.
        try {
            // 获取 FileProvider URI
            Uri fileUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".provider",
                    file
            );

            // 创建打开文件的Intent
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // 设置文件类型（根据文件扩展名自动判断）
            String mimeType = DocumentFragment.getMimeType(file);
            intent.setDataAndType(fileUri, mimeType);
            // The receiving app has no access to this app's private storage, so a read grant on
            // this URI is attached.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // 处理没有合适应用打开文件的情况
            Toast.makeText(getContext(), "未找到合适的应用打开该文件", Toast.LENGTH_SHORT).show();
        }
    }
    //创建下拉菜单

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Fills the toolbar options menu from the same menu resource used by the popup below.
        inflater.inflate(R.menu.document_popup_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    // 添加方法显示自定义PopupMenu
    private void showCustomPopupMenu(View view) {
        // Builds a popup anchored to the given view and shows it with icons.
        PopupMenu popupMenu = new PopupMenu(requireContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.document_popup_menu, popupMenu.getMenu());

        // 强制显示图标
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupMenu.setForceShowIcon(true);
        } else {
            // Before Android Q there is no public setForceShowIcon, so reflection reads
            // PopupMenu's private mPopup helper and calls its setForceShowIcon. Any failure is
            // only printed, and the menu then shows without icons.
            try {
                Field field = PopupMenu.class.getDeclaredField("mPopup");
                field.setAccessible(true);
                Object menuPopupHelper = field.get(popupMenu);
                Method setForceShowIcon = menuPopupHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class);
                setForceShowIcon.setAccessible(true);
                setForceShowIcon.invoke(menuPopupHelper, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        popupMenu.show();
    }

    //根据文件扩展名获取MIME类型
    public static String getMimeType(File file) {
        String extension = getFileExtension(file.getName());
        String mimeType = null;

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }

        // 如果无法确定类型，使用通用类型
        return (mimeType != null) ? mimeType : "*/*";
    }

    // 辅助方法：获取文件扩展名
    private static String getFileExtension(String fileName) {
        // The last dot is used, so "archive.tar.gz" gives "gz" and ".hidden" gives "hidden".
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex != -1) {
            return fileName.substring(lastDotIndex + 1);
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        //回到这个界面时，刷新列表和标题
        updateListViewAndTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread only checks this flag after its current sleep, so it ends at its next wake-up
        // without sending a message.
        timeThread.stop=true;
        if (mImportDialog != null) {
            // Releases the dialog only if it was ever built.
            mImportDialog.release();
        }
    }

    // 线程类，每隔一分钟执行一次
    class TimeThread extends Thread {

        /**
         * Set by onDestroy and read by run after each sleep.
         */
        public boolean stop = false;
        @Override
        public void run() {
            do {
                try {
                    // The thread sleeps 60000 ms, one minute, before each tick. An interruption is
                    // printed and the loop keeps going.
                    Thread.sleep(60000);

                    // The check comes after the sleep, so a stop set during the sleep prevents the
                    // last message.
                    if (stop) {
                        break;
                    }

                    // A fresh message each tick, sent to the handler, which runs updateTimeView on
                    // its own thread.
                    Message msg = new Message();
                    msg.what = MSG_ONE;
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (true);
        }
    }

    /**
     * file的初始化
     */
    private void initData() {
        // 设置默认打开路径为内部存储私有目录
        if (currentDirFile == null && getContext() != null) {
            // The root folder is "MyCustomDir" inside the app-private files directory. It is
            // created on first use, and only when no folder is set yet and a context exists.
            File customRoot = new File(getContext().getFilesDir(), "MyCustomDir");
            if (!customRoot.exists()) {
                customRoot.mkdirs();
                Log.d("TransferFragment", "根目录创建成功：" + customRoot.getAbsolutePath());
            }
            currentDirFile = customRoot;
        }
        Log.e("根654614目录是","根目录是"+currentDirFile);
    }
    //设置当前目录路径
    public void setCurrentDirFile(File file) {
        // Only a path that is an existing regular file is refused. A directory, or a path that
        // doesn't exist, becomes the current folder.
        if(file.isFile()){return;}
        currentDirFile = file;
        updateListViewAndTitle();
    }
    /**
     * 更新ListView和标题
     */
    public void updateListViewAndTitle() {
        // Called from onResume, setCurrentDirFile and backForward, which can run before the view
        // exists or after the fragment detaches.
        if (docViewadapter == null || getContext() == null) {
            Log.w("TransferFragment", "adapter 或上下文为空，跳过列表更新");
            return;
        }
        // 自定义文件夹根目录路径
        String customRootPath = getContext().getFilesDir().getPath() + File.separator + "MyCustomDir";

        // 计算相对路径
        String relativePath = currentDirFile.getPath().replace(customRootPath, "");
        // Example: root "<files>/MyCustomDir" and current "<files>/MyCustomDir/Work/Notes" leave
        // "/Work/Notes", so the title is "我的文档/Work/Notes". At the root the leftover is empty and
        // the title stays "我的文档". The replace call removes every occurrence of the root path, not
        // only the leading one.
        String title = "我的文档";
        if (!relativePath.isEmpty() && !relativePath.equals(File.separator)) {
            title += relativePath;
        }
        // The local String shadows the button field, so this. is needed to reach the button.
        this.title.setText(title);

        // 更新列表
        fileItemList.clear();
        //获取当前目录下所有文件和文件夹集合
        // The list takes the order in which FileManager.addAllFileFromDir returns the entries.
        fileItemList.addAll(FileManager.addAllFileFromDir(currentDirFile));
        docViewadapter.notifyDataSetChanged();
    }
    /**
     * 返回上一页面
     * @param view 控件视图对象
     */
    public void backForward(View view) {
        if (getContext() == null) return;
        // 自定义文件夹根目录路径
        String customRootPath = getContext().getFilesDir().getPath() + File.separator + "MyCustomDir";
        // At the root (compared ignoring case) a toast is shown and nothing moves. Otherwise the
        // parent becomes current, for example "<files>/MyCustomDir/Work" goes back to
        // "<files>/MyCustomDir".
        if(currentDirFile.getPath().equalsIgnoreCase(customRootPath)){
            Toast.makeText(getContext(), "已到我的文档根目录", Toast.LENGTH_SHORT).show();
            return;
        }
        currentDirFile=currentDirFile.getParentFile();
        updateListViewAndTitle();
    }
    /**
     * 导入文件，允许选择txt, pdf, doc, docx和图片文件
     * 点击导入按钮后打开文件选择器，用户选择文件后将文件复制到根目录（如果根目录下已存在同名文件，则在文件名后追加序号）
     * @param view 控件视图对象
     */
    private void importFile(View view) {
        // Without storage permission it asks for it and stops here, so the user must tap import
        // again after granting.
        if (!StoragePermissionHelper.hasStoragePermission(getContext())) {
            StoragePermissionHelper.checkAndRequestPermission(this);
            ToastUtils.showToast(getContext(), "需要存储权限才能导入文件");
            return;
        }
        Log.d("ImportFile", "666开始执行文件导入逻辑");
        // 创建 Intent 以选择文件
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        final String[] allowedMimeTypes = {
                "text/plain",    // TXT
                "application/pdf", // PDF
                "application/msword", // DOC
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // DOCX
                "image/*" // 图片
        };
        intent.setType("*/*"); // 允许文件选择
        intent.putExtra(Intent.EXTRA_MIME_TYPES, allowedMimeTypes);
        // Limits the picker to documents that can be opened as a stream, which the copy in
        // onActivityResult needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Request code 1 is the only code onActivityResult handles.
            startActivityForResult(intent, 1); // 启动文件选择器
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "未找到文件管理器应用", Toast.LENGTH_SHORT).show();
        }
    }
    //新建文件
    public void newFile(View view) {
        // Same permission gate as importFile: ask, show a toast, and stop.
        if (!StoragePermissionHelper.hasStoragePermission(getContext())) {
            StoragePermissionHelper.checkAndRequestPermission(this);
            ToastUtils.showToast(getContext(), "需要存储权限才能创建文件");
            return;
        }
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_new_file, null);
        TextInputEditText editText = dialogView.findViewById(R.id.et_filename);
        TextView title = dialogView.findViewById(R.id.tv_title);
        title.setText("新建文档");

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .create();

        // The dialog uses its own layout buttons, so each has to dismiss it explicitly. An empty
        // name returns early and leaves the dialog open for correction.
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            String fileName = editText.getText().toString().trim();
            if (fileName.isEmpty()) {
                ToastUtils.showToast(getContext(), "文件名不能为空！");
                return;
            }
            // 可选：自动追加 .txt（如果用户未输入扩展名）
            if (!fileName.contains(".")) {
                // Example: "notes" becomes "notes.txt", while "a.md" and "v1.2" are kept as typed,
                // because any dot counts as an extension.
                fileName += ".txt";
            }
            // The new file goes in the folder being shown, not the root.
            File file = new File(currentDirFile, fileName);
            try {
                // On success the editor opens the new file. The list isn't refreshed here, because
                // onResume rescans when the user comes back.
                if (FileManager.createFile(file)) {
                    Intent intent = new Intent(getContext(), EditFileActivity.class);
                    intent.putExtra("file_path", file.getAbsolutePath());
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(getContext(), "文件已存在或名称非法！");
                }
            } catch (SecurityException e) {
                ToastUtils.showToast(getContext(), "无写入权限！");
            }
            // Reached whether creation succeeded or failed, but not after the empty-name return
            // above.
            dialog.dismiss();
        });

        dialog.show();
    }


  //新建文件夹
    public void newFolder(View view) {
        if (!StoragePermissionHelper.hasStoragePermission(getContext())) {
            StoragePermissionHelper.checkAndRequestPermission(this);
            ToastUtils.showToast(getContext(), "需要存储权限才能创建文件夹");
            return;
        }

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_new_file, null);
        TextInputEditText editText = dialogView.findViewById(R.id.et_filename);
        TextView title = dialogView.findViewById(R.id.tv_title);
        title.setText("新建文件夹");

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .create();

        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            String folderName = editText.getText().toString().trim();
            if (folderName.isEmpty()) {
                ToastUtils.showToast(getContext(), "文件夹名称不能为空！");
                return;
            }
            // On success the folder is rescanned so the new folder shows. The dialog closes in
            // both cases.
            if (FileManager.mkDir( new File(currentDirFile + "/" + folderName))) {
                ToastUtils.showToast(getContext(), "创建文件夹成功！");
                updateListViewAndTitle();
            } else {
                ToastUtils.showToast(getContext(), "创建文件夹失败！请检查文件夹名称！");
            }
            dialog.dismiss();
        });

        dialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picker results fall through silently.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                if (data != null && data.getData() != null && getContext() != null) {
                    Uri uri = data.getData();
                    ContentResolver contentResolver = getContext().getContentResolver();
                    try {
                        // 获取持久化读权限
                        try {
                            // Asks for read access that outlasts the app process. A
                            // SecurityException is only logged, because the picker's own grant for
                            // this result is enough for the copy below.
                            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                            contentResolver.takePersistableUriPermission(uri, takeFlags);
                            Log.d("ContentValues", "已获取 URI 持久化读权限");
                        } catch (SecurityException e) {
                            Log.w("ContentValues", "无需重复获取权限或权限获取失败，继续执行", e);
                        }
                        // 获取文件名
                        String fileName = getFileNameFromUri(uri);
                        // 如果文件名为空，使用 URI 的最后部分作为兜底
                        if (fileName == null || fileName.isEmpty()) {
                            // Fallback for when no display name came back from the provider.
                            fileName = uri.getLastPathSegment();
                            Log.w("ContentValues", "获取文件名失败，使用 URI 兜底：" + fileName);
                        }
                        // 清理文件名中的非法字符
                        fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
                        // Each of \ / : * ? " < > | becomes an underscore, so "a/b:c.txt" becomes
                        // "a_b_c.txt".
                        if (fileName.isEmpty()) {
                            Toast.makeText(getContext(), "文件名非法，无法导入", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 确保根目录 MyCustomDir 存在
                        File customRootDir = new File(getContext().getFilesDir(), "MyCustomDir");
                        if (!customRootDir.exists()) {
                            customRootDir.mkdirs();
                            Log.d("ContentValues", "根目录 MyCustomDir 不存在，已创建：" + customRootDir.getAbsolutePath());
                        }
                        // 生成目标文件路径
                        File targetFile = new File(customRootDir, fileName);
                        // Picks the first free numbered name: if "report.pdf" exists it tries
                        // "report_1.pdf", then "report_2.pdf", and so on. "notes" becomes
                        // "notes_1", and ".bashrc" (dot at index 0) becomes "_1.bashrc".
                        if (targetFile.exists()) {
                            String baseName = fileName;
                            String fileExtension = "";
                            int dotIndex = fileName.lastIndexOf('.');
                            if (dotIndex != -1) {
                                baseName = fileName.substring(0, dotIndex);
                                fileExtension = fileName.substring(dotIndex);
                            }
                            int suffix = 1;
                            File renamedFile;
                            do {
                                renamedFile = new File(customRootDir, baseName + "_" + suffix + fileExtension);
                                suffix++;
                            } while (renamedFile.exists());
                            Log.d("ContentValues", "文件已存在，使用新文件名：" + renamedFile.getName());
                            targetFile = renamedFile;
                        }

                        // 将文件复制到目标路径
                        try (InputStream inputStream = contentResolver.openInputStream(uri);
                             FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                            // try-with-resources closes both streams on every path, including this
                            // early return and any IOException from the copy.
                            if (inputStream == null) {
                                Log.e("ContentValues", "获取文件输入流失败，无法读取文件");
                                Toast.makeText(getContext(), "无法读取选中文件", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Copies in 4096-byte chunks until read returns -1 at end of stream.
                            // The last chunk writes only bytesRead bytes.
                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            outputStream.flush();
                            Log.d("ContentValues", "文件导入成功99663，路径：" + targetFile.getAbsolutePath());
                        }

                        // 刷新 FileItem 列表
                        FileItem newFile = FileManager.addFile(targetFile);
                        if (newFile != null) {
                            fileItemList.add(0, newFile); // 添加到列表顶部
                            if (docViewadapter != null) {
                                docViewadapter.notifyDataSetChanged(); // 刷新适配器
                            }
                            Toast.makeText(getContext(), "文件导入成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Log.w("ContentValues", "FileManager.addFile 返回 null，无法更新列表");
                            Toast.makeText(getContext(), "文件导入成功，但无法刷新列表", Toast.LENGTH_SHORT).show();
                        }
                    } catch (SecurityException e) {
                        // The handlers run from most specific to least. The final Exception branch
                        // catches any other runtime failure in the import, including one from a
                        // null file name.
                        Log.e("ContentValues", "无文件访问权限: " + e.getMessage(), e);
                        Toast.makeText(getContext(), "文件访问被拒绝，请授予存储权限", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        Log.e("ContentValues", "文件复制失败: " + e.getMessage(), e);
                        Toast.makeText(getContext(), "文件导入失败（存储已满或文件损坏）", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.e("ContentValues", "文件导入异常: " + e.getMessage(), e);
                        Toast.makeText(getContext(), "文件导入失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e("ContentValues", "Invalid file data or context is null");
                    Toast.makeText(getContext(), "未选择文件或上下文异常", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // 获取 URI 对应的文件名
    private String getFileNameFromUri(Uri uri) {
        // Queries only DISPLAY_NAME, so column 0 is that value. The result is null when the cursor
        // is empty. If the query throws, the URI's last path segment is used, and the cursor is
        // closed in every case.
        String fileName = null;

        // 尝试通过 ContentResolver 获取文件名
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(
                    uri,
                    new String[]{OpenableColumns.DISPLAY_NAME},
                    null,
                    null,
                    null
            );

            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = 0;
                fileName = cursor.getString(nameIndex);
            }
        } catch (Exception e) {
            Log.w("ContentValues", "通过 ContentResolver 获取文件名失败，尝试备用方法");
            // 查询失败时，使用 URI 的最后部分作为备用方案
            fileName = uri.getLastPathSegment();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fileName;
    }



}
