/*
 * A file offered on the Wi-Fi transfer screen: its path (returned by getUri and used as its
 * identity), name, size in bytes, last-modified time and a selected flag.
 */
package com.syvotor.xdoc_phone.utils;

public class PendingFile {
    private String uri;         // 文件路径
    private String name;        // 文件名
    private long size;          // 文件大小（字节）
    private long mtime;         // 修改时间
    private boolean selected;   // 是否已选中

    public PendingFile(String path, String name, long size, long mtime) {
        this.uri = path;
        this.name = name;
        this.size = size;
        this.mtime = mtime;
    }

    public String getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getMtime() {
        return mtime;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
