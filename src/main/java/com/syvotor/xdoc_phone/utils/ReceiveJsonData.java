/*
 * Mutable holder of strings and one int, read and written only through plain getters and setters
 * with no validation, parsing or derived values. Each field is independent: nothing is checked
 * across fields, such as oldpath against movepath or operationtype against delete. A string that
 * is never set reads as null, so callers must check for null before using a path or name.
 */
package com.syvotor.xdoc_phone.utils;

/* 文件Json存放
 */
public class ReceiveJsonData {

    private String type;

    private String filePath;
    /**
     * As a primitive int this reads 0 when never set, so an unset index looks the same as index 0.
     */
    private int fileIndex;

    //移动文件前原路径
    private String oldpath;
    //移动文件后路径
    private String movepath;
    //手表文件传输操作（send/delete)
    private String operationtype;
    //移动到手表后的新路径
    private String syntargetpath;
    //所需要删除的手表文件名称
    private String delete;

    private String folderPath;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    public void setFileIndex(int fileIndex) {
        this.fileIndex = fileIndex;
    }

    public String getOldpath() {
        return oldpath;
    }

    public void setOldpath(String oldpath) {
        this.oldpath = oldpath;
    }

    public String getDelete() {
        return delete;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getMovepath() {
        return movepath;
    }

    public void setMovepath(String movepath) {
        this.movepath = movepath;
    }

    public String getSyntargetpath() {
        return syntargetpath;
    }

    public void setSyntargetpath(String syntargetpath) {
        this.syntargetpath = syntargetpath;
    }

    public String getOperationtype() {
        return operationtype;
    }

    public void setOperationtype(String operationtype) {
        this.operationtype = operationtype;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

}
