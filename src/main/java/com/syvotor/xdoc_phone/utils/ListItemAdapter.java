/*
 * Backs a file-browser list in which each row shows a FileItem's name, its modified time and an
 * icon. Directories get a yellow folder icon, and files get an icon and tint chosen from their
 * extension. Tapping a row calls back into the DocumentFragment to enter a directory or open a
 * file, except that .txt files go to EditFileActivity. A settings button on each row opens a popup
 * menu with four actions: move to the watch space, rename through a dialog, launch
 * MoveFileActivity, or delete the item and drop it from the adapter. The icon switches and
 * getFileIconFillColor all key on the lowercase extension from getFileTypeBySuffix.
 */
package com.syvotor.xdoc_phone.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.device.Device;
import com.syvotor.xdoc_phone.DocumentFragment;
import com.syvotor.xdoc_phone.EditFileActivity;
import com.syvotor.xdoc_phone.MoveFileActivity;
import com.syvotor.xdoc_phone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ListItemAdapter extends ArrayAdapter<FileItem> {
    /**
     * Used to inflate rows and to start EditFileActivity and MoveFileActivity directly.
     */
    private Context context;
    /**
     * Row layout inflated for every item; it must contain the itemImage, itemText, itemTime and
     * itemSettings views looked up in getView.
     */
    private int resource;
    /**
     * Receives directory changes, open requests for non-text files and the refresh after a
     * successful rename, so it must be non-null before any row is tapped.
     */
    private DocumentFragment documentFragment;

    /**
     * ArrayAdapter keeps the given list as its backing list, so the remove call in the delete
     * action also shrinks that list.
     */
    public ListItemAdapter(Context context, int resource, List<FileItem> objects,DocumentFragment documentFragment) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
        this.documentFragment = documentFragment;
    }

    @Override
    public View getView(int position,View convertView, ViewGroup parent){
        FileItem fileItem = getItem(position);
        // A new row is inflated on every call, so the click listeners, icon and tint below are
        // attached fresh to each row.
        View view = LayoutInflater.from(context).inflate(resource,null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The File is rebuilt at click time, so whether the item counts as a directory
                // reflects the disk at that moment, not when the row was drawn.
                File file = new File(fileItem.getFilePath());
                if (file.isDirectory()) {
                    //设置当前路径
                    documentFragment.setCurrentDirFile(file);
                } else{
                    //判断是否是txt文件
                    if(file.getName().toLowerCase().endsWith(".txt")){
                        //文件编辑窗口
                        Intent intent = new Intent(ListItemAdapter.this.context, EditFileActivity.class);
                        // The extension check is case-insensitive, so NOTES.TXT also opens in the
                        // editor, and the path travels under the key file_path.
                        intent.putExtra("file_path", file.getAbsolutePath());
                        ListItemAdapter.this.context.startActivity(intent);
                    }else{
                        //打开文件
                        documentFragment.openFile(file);
                    }
                }
            }
        });
        ImageView imageView = view.findViewById(R.id.itemImage);
        TextView textView = view.findViewById(R.id.itemText);
        // This drawable from FileItem is always replaced below, because both the folder branch and
        // the file branch set their own icon.
        imageView.setImageResource(fileItem.getType());
        textView.setText(fileItem.getName());
        //文件修改日期
        TextView itemTimeTextView = view.findViewById(R.id.itemTime);
        File file = new File(fileItem.getFilePath());
        String filename = fileItem.getName();
        //文件夹
        if (file.isDirectory()) {
            imageView.setImageResource(R.drawable.folder);
            // Folders always get this fixed yellow tint, even if the folder name contains a dot.
            imageView.setColorFilter(Color.parseColor("#FFBB00"));
        //文件
        } else {
            // For example report.PDF yields pdf, archive.tar.gz yields gz and gets the unknown
            // icon, and a name without a dot yields unknown.
            String type = getFileTypeBySuffix(filename);
            switch(type){
                case "doc":
                case "docx":
                    imageView.setImageResource(R.drawable.file_word_icon);
                    break;
                case "pdf":
                    imageView.setImageResource(R.drawable.file_powerpoint_icon);
                    break;
                case "txt":
                case "xml":
                case "json":
                    imageView.setImageResource(R.drawable.document);
                    break;
                case "zip":
                case "rar":
                case "7z":
                    imageView.setImageResource(R.drawable.zip);
                    break;
                case "epub":
                case "mobi":
                    imageView.setImageResource(R.drawable.document);
                    break;
                case "png":
                case "jpg":
                case "jpeg":
                case "bmp":
                case "gif":
                    imageView.setImageResource(R.drawable.photos);
                    break;
                default:
                    imageView.setImageResource(R.drawable.unknown);
                    break;
            }
            // This switch runs after the one above and maps the same groups to the same drawables,
            // so its choice is the icon the row finally shows.
            switch (type) {
                case "doc", "docx" -> imageView.setImageResource(R.drawable.file_word_icon);
                case "pdf" -> imageView.setImageResource(R.drawable.file_powerpoint_icon);
                case "txt", "xml", "json" -> imageView.setImageResource(R.drawable.document);
                case "zip", "rar", "7z" -> imageView.setImageResource(R.drawable.zip);
                case "epub", "mobi" -> imageView.setImageResource(R.drawable.document);
                case "png", "jpg", "jpeg", "bmp", "gif" -> imageView.setImageResource(R.drawable.photos);
                default -> imageView.setImageResource(R.drawable.unknown);
            }
            // The tint is keyed on the same extension string, so docx gets the blue #2563eb and an
            // unrecognised type gets the gray default.
            imageView.setColorFilter(getFileIconFillColor(type));
        }
        //修改日期
        itemTimeTextView.setText(Utils.getTimeFormatText(fileItem.getLastModified()));
        //文件/文件夹重命名、删除、推送到手表等设置
        ImageButton docSettings = view.findViewById(R.id.itemSettings);
        docSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the settings button that was tapped.
                PopupMenu menu = new PopupMenu(getContext(),v);
                menu.getMenuInflater().inflate(R.menu.document_popup_menu,menu.getMenu());
                //点击事件不能选项冲突、互覆盖
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.doc_popup_item_transfer){
                            ToastUtils.showToast(getContext(),"点击了 发送到手表空间 "+fileItem.getName());
                            //移动到手表空间
                            Log.e("movefile","打印当前文件路径"+fileItem.getFilePath());
                            File SrcFile = new File(fileItem.getFilePath());
                            Log.e("movefile","打印当前文件路径名称"+fileItem.getName());
                            // The item keeps its own name and is moved by a rename into the
                            // watchspace folder of the app's files directory, made here when the
                            // watch-space tab has not made it yet. If an entry with that name
                            // already exists there, nothing moves and only an error is logged.
                            File watchspaceDir = new File(context.getFilesDir(), "watchspace");
                            watchspaceDir.mkdirs();
                            String destinationPath = watchspaceDir.getPath() + File.separator + SrcFile.getName();
                            File destFile = new File(destinationPath);
                            if (!destFile.exists()){
                                SrcFile.renameTo(destFile);
                            } else {
                                Log.e("movefile","移动失败！已存在同名文件/文件夹，请检查");
                            }
                            String filepath = fileItem.getFilePath();
                            List<Device> deviceList = new ArrayList<>();
                            // Bonded devices arrive through the success listener, which appends
                            // them to the local deviceList when the task completes.
                            HiWear.getDeviceClient(context).getBondedDevices()
                                    .addOnSuccessListener(new OnSuccessListener<List<Device>>() {
                                        @Override
                                        public void onSuccess(List<Device> devices) {
                                            deviceList.addAll(devices);
                                            Log.d("有设备",deviceList.toString());
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                        }
                                    });
                            //检测是否连接
                            if (!deviceList.isEmpty()){
                                for (Device bluetoothdevice1 : deviceList) {
                                    bluetoothdevice1.isConnected();
                                }
                            }
                            // The shared DeviceManager.deviceList is checked separately, and its
                            // first entry is taken only when it is non-empty; otherwise only a log
                            // line is written.
                            if (!DeviceManager.deviceList.isEmpty()) {
                                Log.d("有设备", "000");
                                Device bluetoothdevice = DeviceManager.deviceList.get(0);
                            } else {
                                Log.d("没有设备", "失败");
                            }
                        } else if (item.getItemId() == R.id.doc_popup_item_rename){
                            // The list is refreshed only when the dialog's confirm step succeeds.
                            showRenameDialog(fileItem);
                        } else if (item.getItemId() == R.id.doc_popup_item_move){
                            //移动文件/文件夹
                            Intent intent = new Intent(getContext(), MoveFileActivity.class);
                            // The extra key here is filePath, which differs from the file_path key
                            // used for the editor.
                            intent.putExtra("filePath", fileItem.getFilePath());
                            ListItemAdapter.this.context.startActivity(intent);
                        } else if (item.getItemId() == R.id.doc_popup_item_delete){
                            //删除文件
                            FileManager.deleteFile(fileItem.getFilePath());
                            //更新适配器（刷新rec框）
                            remove(fileItem);
                            notifyDataSetChanged();
                            ToastUtils.showToast(getContext(),"删除成功！");
                        }
                        // Every branch has already acted by this point, and the click is reported
                        // as not consumed.
                        return false;
                    }
                });
                menu.show();
            }
        });
        return view;
    }

    //获取后缀名
    private String getFileTypeBySuffix(String filename) {
        // Null, empty or dotless names map to unknown, which every switch sends to its default
        // branch.
        if((filename == null || filename.isEmpty() || !filename.contains("."))){
            return "unknown";
        }
        // Returns the text after the last dot, lowercased: Photo.JPEG gives jpeg, and a trailing
        // dot as in notes. gives an empty string, which also falls to the default.
        return filename.substring(filename.lastIndexOf(".")+1).toLowerCase();
    }

    //颜色填充
    private int getFileIconFillColor(String type){
        //蓝色――文档
        //黄色――压缩
        //绿色――图片
        //橙色――PDF
        //紫色――书籍库
        // 灰色#94a3b8 - 未知
        switch (type) {
            // These groups mirror the icon switches in getView, and any type not listed here gets
            // the gray default.
            case "doc", "docx" -> {
                return Color.parseColor("#2563eb");
            }
            case "pdf" -> {
                return Color.parseColor("#f97316");
            }
            case "txt", "xml", "json" -> {
                return Color.parseColor("#3b82f6");
            }
            case "zip", "rar", "7z" -> {
                return Color.parseColor("#f59e0b");
            }
            case "epub", "mobi" -> {
                return Color.parseColor("#8b5cf6");
            }
            case "png", "jpg", "jpeg", "bmp", "gif" -> {
                return Color.parseColor("#10b981");
            }
            default -> {
                return Color.parseColor("#94a3b8");
            }
        }
    }

    // 显示重命名对话框
    private void showRenameDialog(FileItem fileItem) {
        // Reuses the new-file dialog layout under a rename title, so that layout must provide
        // et_filename, tv_title, btn_cancel and btn_confirm.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_new_file, null);
        TextInputEditText etFileName = dialogView.findViewById(R.id.et_filename);
        TextView tvTitle = dialogView.findViewById(R.id.tv_title);

        // 设置标题为"重命名"
        tvTitle.setText("重命名");

        // 获取原始文件名（不含路径）
        String originalName = fileItem.getName();

        // 预填充文件名，光标放在文件名末尾
        etFileName.setText(originalName);
        // The old name is prefilled with the cursor placed after its last character.
        etFileName.setSelection(originalName.length());

        // 创建自定义对话框
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .create();

        // 设置按钮事件
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            String newName = etFileName.getText().toString().trim();

            // An empty or all-space name shows a toast and keeps the dialog open, because this
            // return comes before dismiss.
            if (newName.isEmpty()) {
                ToastUtils.showToast(getContext(), "名称不能为空！");
                return;
            }

            // 确保新名称包含合法扩展名（如果是文件）
            File originalFile = new File(fileItem.getFilePath());
            // Only files gain an extension: renaming report.docx to summary gives summary.docx,
            // while a folder, or a name that already contains a dot, is used exactly as typed.
            if (originalFile.isFile() && !newName.contains(".")) {
                String originalExtension = getFileExtension(originalFile.getName());
                // A file whose name has no dot gives null here, so the typed name is kept
                // unchanged.
                if (originalExtension != null) {
                    newName += "." + originalExtension;
                }
            }

            // 重命名文件
            File newFile = new File(originalFile.getParent(), newName);
            try {
                // On success the fragment reloads its whole list and title rather than this
                // adapter editing one row; a false result only shows a failure toast. Another
                // entry that already has the new name is left alone and also gives the failure.
                if ((newFile.equals(originalFile) || !newFile.exists()) && originalFile.renameTo(newFile)) {
                    ToastUtils.showToast(getContext(), "重命名成功！");
                    documentFragment.updateListViewAndTitle();
                } else {
                    ToastUtils.showToast(getContext(), "重命名失败！请检查名称是否合法！");
                }
            } catch (SecurityException e) {
                ToastUtils.showToast(getContext(), "无写入权限！");
            }

            // The dialog closes after both success and failure, but not after an empty name.
            dialog.dismiss();
        });

        dialog.show();
    }
    // 获取文件扩展名（如 "txt", "jpg", "pdf"）
    private String getFileExtension(String fileName) {
        // Unlike getFileTypeBySuffix, this keeps the original case and returns null instead of
        // unknown, so photo.JPG gives JPG.
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex != -1) {
            return fileName.substring(lastDotIndex + 1);
        }
        return null; // 如果没有扩展名
    }
}
