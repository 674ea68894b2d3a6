/*
 * One row of the file lists: the row's icon drawable id, the file name, its absolute path (also
 * the key of its sync status), its last-modified time, and a synced flag and a selected flag.
 */
package com.syvotor.xdoc_phone.utils;

public class FileItem {
    private int type;           // 图标 drawable id
    private String name;        // 文件名
    private String filePath;    // 文件路径
    private long lastModified;  // 修改时间
    private boolean synced;     // 是否已同步到手表
    private boolean selected;   // 是否选中

    public FileItem(int type, String name, String filePath, long lastModified, boolean synced, boolean selected) {
        this.type = type;
        this.name = name;
        this.filePath = filePath;
        this.lastModified = lastModified;
        this.synced = synced;
        this.selected = selected;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
