/*
 * Maps a file name to a display category by its extension, then maps that category to an icon
 * drawable and a tint colour; the list adapter uses these for each row. classifyFile alone decides
 * the category, and every icon and colour method switches on its result. The rest are string
 * helpers for transfer paths: formatting byte sizes, decoding UTF-8 bytes, cutting a path at the
 * /watchspace/ or /WearEngine/ marker, making a path absolute, percent-decoding, reading the path
 * out of a URI string, and moving a file by rename.
 */
package com.syvotor.xdoc_phone.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.syvotor.xdoc_phone.R;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * 文件相关公共方法
 * */

public class FileTool {
    /**
     * 提取文件类型
     * @param filename 文件名
     */
    public static String classifyFile(String filename) {
        // 空值校验，避免空指针
        if (filename == null || filename.isEmpty()) {
            return "unknown";
        }

        // 提取文件扩展名（处理无后缀/多点文件名，如 a.b.c.jpg 取最后一位）
        String ext = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();

        // With no dot, lastIndexOf gives -1, so the whole lowercased name is the extension (a file
        // named 'zip' counts as an archive); a trailing dot gives an empty extension, hence
        // unknown. For 'a.b.c.JPG' the extension is 'jpg', hence photo.
        switch (ext) {
            // 图片
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
                return "photo";
            // 书籍
            case "epub":
            case "mobi":
                return "ebook";
            // 文档
            case "doc":
            case "docx":
                return "doc";
            case "pdf":
                return "pdf";
            case "json":
            case "xml":
            case "txt":
                return "document";
            // 压缩包
            case "zip":
            case "rar":
            case "7z":
                return "zip";
            default:
                return "unknown";
        }
    }

    /**
     * 根据文件类型分类返回对应的icon图片
     * */
    public static int getFileIconResId(String filename) {
        // classifyFile returns only the seven strings handled here, so the default branch covers
        // 'unknown'.
        String type = classifyFile(filename);
        switch (type) {
            case "photo": return R.drawable.photos;
            case "ebook": return R.drawable.document;
            case "doc": return R.drawable.file_word_icon;
            case "pdf": return R.drawable.file_powerpoint_icon;
            case "document": return R.drawable.document;
            case "zip": return R.drawable.zip;
            default: return R.drawable.unknown;
        }
    }
    /**
     * 根据文件类型分类返回对应的icon所设置的颜色代码
     * */
    public static int getFileTextColor(String filename) {
        // Same colours as getFileColor except for 'unknown', which falls to the default here.
        String type = classifyFile(filename);
        switch (type) {
            case "photo": return Color.parseColor("#10b981");
            case "ebook": return Color.parseColor("#8b5cf6");
            case "doc": return Color.parseColor("#2563eb");
            case "pdf": return Color.parseColor("#f97316");
            case "document": return Color.parseColor("#3b82f6");
            case "zip": return Color.parseColor("#f59e0b");
            default: return Color.parseColor("#94a3b8");
        }
    }

    /**
     * Unlike getFileIconResId, 'doc' maps to the document drawable here; the adapter's row icons
     * come from this method.
     */
    public static Drawable getFileIcon(Context context, String filename) {
        String type = classifyFile(filename);
        int resId;
        switch (type) {
            case "unknown": resId = R.drawable.unknown; break;
            case "photo": resId = R.drawable.photos; break;
            case "ebook": resId = R.drawable.document; break;
            case "doc": resId = R.drawable.document; break;
            case "pdf": resId = R.drawable.file_powerpoint_icon; break;
            case "document": resId = R.drawable.document; break;
            case "zip": resId = R.drawable.zip; break;
            default: resId = R.drawable.document; break;
        }
        return ContextCompat.getDrawable(context, resId);
    }

    public static int getFileColor(String filename) {
        String type = classifyFile(filename);
        switch (type) {
            case "unknown": return Color.parseColor("#f59e0b");
            case "photo": return Color.parseColor("#10b981");
            case "ebook": return Color.parseColor("#8b5cf6");
            case "doc": return Color.parseColor("#2563eb");
            case "pdf": return Color.parseColor("#f97316");
            case "document": return Color.parseColor("#3b82f6");
            case "zip": return Color.parseColor("#f59e0b");
            default: return Color.parseColor("#94a3b8");
        }
    }


    /**
     * 将文件字节大小转换为可读的单位（B/KB/MB/GB）
     * @param bytes 文件字节大小
     * @return 格式化后的大小（如：1.23 MB）
     */
    public static String formatFileSize(long bytes) {
        // Zero returns early because Math.log(0) is negative infinity and would become a negative
        // array index. Otherwise the unit is floor(log base 1024 of bytes), capped at GB: 1536
        // gives index 1 and '1.50 KB'; 2^41 gives index 4, capped to 3, so '2048.00 GB'.
        // String.format uses the default locale, so the separator may be a comma.
        if (bytes == 0) {
            return "0 B";
        }
        // 单位数组：B/KB/MB/GB
        String[] units = {"B", "KB", "MB", "GB"};
        // 计算单位索引（最多取到GB级别）
        int unitIndex = Math.min((int) Math.floor(Math.log(bytes) / Math.log(1024)), units.length - 1);
        // 计算数值（保留2位小数）
        double size = bytes / Math.pow(1024, unitIndex);
        // 格式化输出（%.2f 保留两位小数）
        return String.format("%.2f %s", size, units[unitIndex]);
    }

    /**
     * 将 uint8Array（byte[]）转换为 String
     * @param uint8Array 源 byte[] 数组
     * @return 转换后的 UTF-8 字符串（空值/空数组返回空字符串）
     */
    public static String uint8ArrayToString(byte[] uint8Array) {
        // 空值/空数组校验，避免空指针
        if (uint8Array == null || uint8Array.length == 0) {
            return "";
        }

        // Malformed UTF-8 sequences become replacement characters instead of throwing.
        return new String(uint8Array, StandardCharsets.UTF_8);
    }

    /**
     * 核心方法：提取路径中 /watchspace/ 后的内容
     * @param fullPath 完整路径
     * @return 提取后的结果
     */
    public static String extractPathAfterWatchspace(String fullPath) {
        // 空值校验
        if (fullPath == null || !fullPath.contains("/watchspace/")) {
            // Only the first marker counts: '/a/watchspace/b/watchspace/c' gives 'b/watchspace/c';
            // null input comes back as null.
            return fullPath; // 无匹配则返回原路径
        }

        // 定位 /watchspace/ 的起始位置
        int startIndex = fullPath.indexOf("/watchspace/");

        // 截取后续内容（+ "/watchspace/".length() 跳过前缀）
        return fullPath.substring(startIndex + "/watchspace/".length());
    }

    public static String extractPathAfterWatchspacemubiao(String fullPath) {
        return extractPathAfterWatchspace(fullPath);
    }
    /***
     * 截取路径开头到 /WearEngine/（含）为止的部分
     * */
    public static String extractPathUpToWearEngine(String fullPath) {
        // 空值校验
        if (fullPath == null || !fullPath.contains("/WearEngine/")) {
            // For '/data/x/WearEngine/y.txt' the result is '/data/x/WearEngine/', keeping the
            // trailing slash; the first marker is used.
            return fullPath; // 无匹配则返回原路径
        }

        // 定义核心匹配标记
        String targetPart = "/WearEngine/";

        // 定位目标标记的起始位置（字符索引从 0 开始）
        int targetStart = fullPath.indexOf(targetPart);

        // 截取开头到 /WearEngine/ 之间的内容（含边界）
        return fullPath.substring(0,targetStart+ targetPart.length());
    }

    /**
     * 核心方法：统一路径格式（转为绝对路径并合并重复斜杠）
     * @param path 原始路径
     * @return 标准化后的路径
     */
    public static String normalizePath(String path) {
        // Null gives an empty string, unlike the extract methods, which return null unchanged.
        if (path == null) return "";
        // 转为 File 对象并获取绝对路径
        File file = new File(path);
        // Relative paths are resolved against the process working directory. The replace below
        // makes one left-to-right pass, so '///' becomes '//', not '/'.
        String absolutePath = file.getAbsolutePath();
        // 统一斜杠（避免 // 叠加）
        return absolutePath.replace("//", "/");
    }


    /**
     * 解码 URI 组件（处理 %XX 编码）
     * @param encodedStr 经过编码的字符串
     * @return 解码后的原始字符串
     */
    public static String decodeURIComponent(String encodedStr) {
        // URLDecoder also turns '+' into a space; a malformed escape such as a lone '%' throws and
        // lands in the catch.
        try {
            // 解码：将 %XX 转为对应字符（使用 UTF-8 编码）
            return URLDecoder.decode(encodedStr, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return encodedStr; // 解码失败返回原字符串
        }
    }
    /**
     * 移动文件（目标父目录不存在时自动创建）
     */
    public static boolean moveElementss(String sourcePath, String targetPath) {
        File source = new File(sourcePath);
        File target = new File(targetPath);

        if (!source.exists()) {
            return false;
        }

        // 确保目标父目录存在
        if (!target.getParentFile().exists()) {
            target.getParentFile().mkdirs();
        }

        // The mkdirs result is not checked; renameTo's false return covers that case along with
        // any other failed move.
        return source.renameTo(target);
    }

    /**
     * 从 URI 字符串中提取路径部分（去掉开头斜杠并解码）
     * @param contentUri URI 字符串
     * @return 解码后的相对路径
     */
    public static String extractLocalPathFromUri(String contentUri) {
        // 非空校验
        if (contentUri == null || contentUri.isEmpty()) {
            return "";
        }

        // 解析 URI 对象
        Uri uri = Uri.parse(contentUri);

        // 提取 URI 的路径部分
        String path = uri.getPath();

        // 处理 path 为 null 的情况
        if (path == null) {
            return "";
        }

        // 移除路径开头的斜杠，转为相对路径
          path = path.startsWith("/") ? path.substring(1) : path;

        // getPath 已解码路径中的编码字符（比如 %20 成为空格），不再解码一次：
        // 否则 + 会变成空格，%25 解出的 % 又会被当作编码
        return path;
    }

}
