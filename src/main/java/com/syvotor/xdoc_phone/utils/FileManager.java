/*
 * Static helpers for local storage: create a file or one directory level, delete a file or a whole
 * directory tree, and list a directory's entries as FileItem objects ordered newest first.
 * addAllFileFromDir builds each entry through addFile, which takes the category from
 * Utils.getFileTypeFromFile.
 */
package com.syvotor.xdoc_phone.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *本类用于处理文件
 */
public class FileManager {
    /**
     * 该函数用于创建文件
     */
    public static boolean createFile(File file) {
        // Returns true only when the file did not exist and was created; an existing file and an
        // IOException both give false.
        if (!file.exists()) {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 函数用于删除文件以及文件夹
     */
    public static void deleteFile(File file) {
        if (file == null) {
            return;
        }
        if (file.exists()) {
            if(file.isFile()) {
                file.delete();
                return;
            }
            File[] files = file.listFiles();
            // An unreadable folder or a special entry gives null and has no children to remove.
            if (files == null) files = new File[0];
            // Children are removed first, recursing into subdirectories, because File.delete does
            // not remove a directory that still has entries.
            for (File file1 : files) {
                if (file1.isFile()) {
                    file1.delete();
                } else if (file1.isDirectory())
                    deleteFile(file1);
            }
            file.delete();
        }
    }

    public static void deleteFile(String  path) {
        deleteFile(new File(path));
    }
    /**
     * 函数用于创建文件夹
     */
    public static boolean mkDir(File dir) {
        if (!dir.exists()) {
            // mkdir creates one level only, so this also returns false when the parent is missing,
            // not just when the directory exists.
            return dir.mkdir();
        }
        return false;
    }

    /**
     * 将一个文件夹下的所有文件以FileItem类型返回，按修改时间从新到旧排序
     */
    public static List<FileItem> addAllFileFromDir(File dir) {
        if (dir == null || dir.isFile()) return null;
        List<FileItem> list = new ArrayList<>();

        File[] files = dir.listFiles();
        // A folder that is gone or cannot be read gives null here, and then lists as empty.
        if (files == null) return list;
        for (File file : files) {
            // Entries with exactly this name are left out of the result.
            if (file.getName().equals("profileInstalled")) {
                continue;
            }
            list.add(addFile(file));
        }
        Collections.sort(list, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem lhs, FileItem rhs) {
                // Arguments are swapped to sort descending: an item modified at 2000 comes before
                // one at 1000.
                return Long.compare(rhs.getLastModified(), lhs.getLastModified());
            }
        });

        return list;
    }

    /**
     * 将文件转换为FileItem
     */
    public static FileItem addFile(File file) {
        int type = Utils.getFileTypeFromFile(file);
        return new FileItem(type, file.getName(), file.getPath(), file.lastModified(), false, false);
    }

    private void copy(File source, File target) throws IOException {
        FileChannel in = new FileInputStream(source).getChannel();
        FileChannel out = new FileOutputStream(target).getChannel();
        try {
            // Copies the whole source in one transferTo call; an exception during transfer is only
            // printed, and both channels are closed in finally.
            in.transferTo(0, in.size(), out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }

        }
    }



}
