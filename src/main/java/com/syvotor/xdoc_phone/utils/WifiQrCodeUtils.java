/*
 * Static helpers that check whether the active network is Wi-Fi, report a local IPv4 address, and
 * draw QR code bitmaps with an optional centered logo. getWifiIpAddress relies on isWifiConnected
 * first, and addLogoToQrCode takes the output of generateQrCode. Failures come back as display
 * strings or null rather than exceptions.
 */
package com.syvotor.xdoc_phone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Wi-Fi二维码工具类
 */
public class WifiQrCodeUtils {

    /**
     * 检查Wi-Fi是否已连接
     * @param context 上下文（Service/Activity）
     * @return 是否连接
     */
    public static boolean isWifiConnected(Context context) {
        // Only the active network is checked; other connected networks that carry Wi-Fi are
        // ignored.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) return false;
        Network network = connMgr.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * 获取Wi-Fi IP地址
     * @param context 上下文
     * @return IP地址或提示
     */
    public static String getWifiIpAddress(Context context) {
        // Both failure results are display strings, not null, so a caller that encodes the result
        // will encode this text.
        if (!isWifiConnected(context)) return "请连接WiFi";
        try {
            // Takes the first non-loopback IPv4 address on any up interface in enumeration order;
            // interfaces are not matched to the Wi-Fi network checked above. Any exception falls
            // through to 无法获取IP.
            java.util.Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                java.net.NetworkInterface intf = interfaces.nextElement();
                if (intf.isLoopback() || !intf.isUp()) continue;
                java.util.Enumeration<java.net.InetAddress> addrs = intf.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    java.net.InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof java.net.Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // 忽略异常
        }
        return "无法获取IP";
    }

    /**
     * 生成二维码图片
     * @param content 二维码内容
     * @param size 二维码尺寸（px）
     * @return 二维码Bitmap
     */
    public static Bitmap generateQrCode(String content, int size) {
        // The writer scales the QR matrix to size×size with a one-module margin. Each cell is
        // copied row-major at index y*size+x, so with size 300 the pixel (10,2) lands at 610. Any
        // exception returns null.
        try {
            QRCodeWriter writer = new QRCodeWriter();
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1); // 减少二维码边距，更聚焦

            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                int offset = y * size;
                for (int x = 0; x < size; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // The stride equals size because the array holds exactly one row of size pixels per
            // line.
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 在二维码中央添加Logo（可选）
     * @param qrCode 二维码Bitmap
     * @param logo Logo Bitmap
     * @param logoSizeRatio Logo占二维码尺寸的比例
     * @return 带Logo的二维码
     */
    public static Bitmap addLogoToQrCode(Bitmap qrCode, Bitmap logo, float logoSizeRatio) {
        // With a missing input, the QR bitmap is returned unchanged, which may itself be null.
        if (qrCode == null || logo == null) return qrCode;
        int qrWidth = qrCode.getWidth();
        int qrHeight = qrCode.getHeight();
        // With a 400px code and ratio 0.2, the box is 80px and the offset is (400-80)/2 = 160. The
        // logo is scaled to fill this box, whatever its own pixel size.
        int logoWidth = (int) (qrWidth * logoSizeRatio);
        int logoHeight = (int) (qrHeight * logoSizeRatio);

        // 居中位置
        int logoX = (qrWidth - logoWidth) / 2;
        int logoY = (qrHeight - logoHeight) / 2;

        // Draws into a new bitmap with the same config, so the passed-in QR bitmap is not
        // modified; FILTER_BITMAP_FLAG smooths the logo pixels as they are drawn.
        Bitmap combined = Bitmap.createBitmap(qrWidth, qrHeight, qrCode.getConfig());
        Canvas canvas = new Canvas(combined);
        canvas.drawBitmap(qrCode, 0, 0, null);
        canvas.drawBitmap(logo, null, new Rect(logoX, logoY, logoX + logoWidth, logoY + logoHeight), new Paint(Paint.FILTER_BITMAP_FLAG));

        return combined;
    }
}
