/*
 * Static helpers: read a whole stream as UTF-8 text with its line breaks, turn a modification time
 * into the relative text the file rows show (刚刚, N分钟前, N小时前, then the date), and pick a
 * row's icon drawable from a File: the folder icon for a directory, else FileTool's icon by
 * extension.
 */
package com.syvotor.xdoc_phone.utils;

import com.syvotor.xdoc_phone.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * 读取整个输入流为 UTF-8 字符串，换行原样保留
     */
    public static String getString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 将修改时间转换为显示文本：一分钟内（或未来时间）为"刚刚"，一小时内为"N分钟前"，
     * 一天内为"N小时前"，否则为"yyyy-MM-dd HH:mm"
     */
    public static String getTimeFormatText(long millis) {
        long diff = System.currentTimeMillis() - millis;
        if (diff < MINUTE) {
            return "刚刚";
        }
        if (diff < HOUR) {
            return (diff / MINUTE) + "分钟前";
        }
        if (diff < DAY) {
            return (diff / HOUR) + "小时前";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    /**
     * 根据文件返回列表行的图标：文件夹用 folder，文件按扩展名取 FileTool 的图标
     */
    public static int getFileTypeFromFile(File file) {
        if (file.isDirectory()) {
            return R.drawable.folder;
        }
        return FileTool.getFileIconResId(file.getName());
    }
}
