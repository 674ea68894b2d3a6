/*
 * Lets the user browse folders under a private root directory and move the file named by the
 * "filePath" extra into the folder being shown. initData creates the root if needed and lists it
 * before initView binds the adapter to that same fileItemList, so every later refresh changes the
 * list in place. Tapping a folder or calling backForward changes currentDirFile and lists it
 * again. moveFileAndReturn renames the file into currentDirFile unless an entry with the same name
 * already exists.
 */
package com.syvotor.xdoc_phone;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvotor.xdoc_phone.utils.FileItem;
import com.syvotor.xdoc_phone.utils.FileManager;
import com.syvotor.xdoc_phone.utils.MovingFileItemAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 移动文件的Activity类
 */
public class MoveFileActivity extends AppCompatActivity {

    /**
     * Name of the root folder under getFilesDir; backForward never climbs above it.
     */
    private static final String CUSTOM_ROOT_DIR = "MyCustomDir";

    private Button title;
    private MovingFileItemAdapter docViewadapter = null;
    private List<FileItem> fileItemList = new ArrayList<>();
    private ListView movingFileListView = null;
    private DocumentFragment.TimeThread timeThread = null;
    private String sourceFilePath = null; // 待移动的文件的完整路径
    /**
     * Folder being shown, which is also the target of the move.
     */
    private File currentDirFile = null;

    /**
    * Activity被创建时
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moving_file);
        // initData must run first, because initView builds the adapter over the list it fills.
        initData();
        initView();
    }

    /**
     * 初始化View
     */
    private void initView() {
        title = findViewById(R.id.title);
        View emptyView = findViewById(R.id.empty_view);
        movingFileListView = findViewById(R.id.list_view_moving_file);
        movingFileListView.setEmptyView(emptyView);

        docViewadapter = new MovingFileItemAdapter(this,
                R.layout.moving_file_item_view, fileItemList);
        movingFileListView.setAdapter(docViewadapter);
        movingFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem selectedFileItem = fileItemList.get(position);
                File selectedFile = new File(selectedFileItem.getFilePath());
                // Plain files are ignored; only folders can be opened.
                if (selectedFile.isFile()) {
                    return;
                }
                currentDirFile = selectedFile;
                updateListViewAndTitle();
            }
        });
    }

    /**
     * 更新ListView和Title
     */
    @SuppressLint("NotifyDataSetChanged")
    private void updateListViewAndTitle() {
        // The root path is cut from the front of the title: for a current folder at root + "/a/b"
        // the title is "我的文档/a/b", and the root itself shows "我的文档".
        String myDocPath = getFilesDir().getPath() + File.separator + CUSTOM_ROOT_DIR;
        String myPath = currentDirFile.getPath().replace(myDocPath, "");
        String titString;
        if (myPath.isEmpty() || myPath.equals(File.separator)) {
            titString = "我的文档";
        } else {
            titString = "我的文档" + myPath;
        }
        title.setText(titString);

        // 刷新文件列表
        fileItemList.clear();
        fileItemList.addAll(FileManager.addAllFileFromDir(currentDirFile));
        docViewadapter.notifyDataSetChanged();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        sourceFilePath = getIntent().getStringExtra("filePath");
        File dataDir = getFilesDir();
        File myCustomDir = new File(dataDir, CUSTOM_ROOT_DIR);
        if (!myCustomDir.exists()) {
            myCustomDir.mkdirs();
        }
        currentDirFile = myCustomDir;
        fileItemList.addAll(FileManager.addAllFileFromDir(myCustomDir));
    }

    /**
     * 返回上一级文件夹
     */
    public void backForward(View view) {
        String myDocPath = getFilesDir().getPath() + File.separator + CUSTOM_ROOT_DIR;
        // Case-insensitive comparison with the root path keeps navigation from going above it.
        if (currentDirFile.getPath().equalsIgnoreCase(myDocPath)) {
            Toast.makeText(this, "已到根目录", Toast.LENGTH_SHORT).show();
            return;
        }
        currentDirFile = currentDirFile.getParentFile();
        updateListViewAndTitle();
    }

    /**
     * 关闭按钮
     */
    public void closeAndReturn(View view) {
        finish();
    }

    /**
     * 移动文件
     */
    public void moveFileAndReturn(View view) {
        File sourceFile = new File(sourceFilePath);
        String targetFilePath = currentDirFile.getPath() + "/" + sourceFile.getName();
        File targetFile = new File(targetFilePath);
        // An existing file or folder with the same name blocks the move; either way the screen
        // then closes.
        if (!targetFile.exists()) {
            if (!sourceFile.renameTo(targetFile)) {
                Toast.makeText(this, "移动失败！", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "移动失败！已存在同名文件/文件夹，请检查", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
