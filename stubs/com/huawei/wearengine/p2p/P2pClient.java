// Part of a plain stand-in for Huawei's WearEngine SDK (which no registry here serves),
// where "the watch is a folder of this machine".
package com.huawei.wearengine.p2p;

import android.os.Handler;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.WearEngineException;
import com.huawei.wearengine.device.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends by writing into the watch folder: bytes are appended as a line to messages.log, files
 * are copied in under their own name. Receives by consuming the files in the folder's outbox/.
 */
public class P2pClient {
    /** onSendResult code: delivered. */
    static final int SEND_OK = 207;
    /** onSendResult code: not delivered (watch folder missing, or an I/O error while writing). */
    static final int SEND_FAILED = 206;
    /** WearEngineException code from registerReceiver when the watch is not connected. */
    static final int NOT_CONNECTED = 1;

    private String peerPkgName;
    private String peerFingerPrint;
    private final Map<Receiver, AtomicBoolean> receivers = new ConcurrentHashMap<>();

    public void setPeerPkgName(String pkgName) {
        this.peerPkgName = pkgName;
    }

    public void setPeerFingerPrint(String fingerPrint) {
        this.peerFingerPrint = fingerPrint;
    }

    /** Delivers at once on the calling thread; the outcome goes to the callback only. */
    public Task<Void> send(Device device, Message message, SendCallback callback) {
        File folder = device.getFolder();
        try {
            if (!device.isConnected()) {
                throw new IOException("watch folder missing: " + folder);
            }
            if (message.getFile() != null) {
                copyInto(message.getFile(), folder, callback);
            } else {
                try (OutputStream out = new FileOutputStream(new File(folder, "messages.log"), true)) {
                    byte[] data = message.getData();
                    out.write(data == null ? new byte[0] : data);
                    out.write('\n');
                }
            }
        } catch (IOException e) {
            callback.onSendResult(SEND_FAILED);
            return Task.forResult(null);
        }
        callback.onSendProgress(100);
        callback.onSendResult(SEND_OK);
        return Task.forResult(null);
    }

    /** Copies in chunks, reporting percent below 100; send reports the final 100. */
    private static void copyInto(File source, File folder, SendCallback callback) throws IOException {
        long total = source.length();
        long copied = 0;
        long last = -1;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(new File(folder, source.getName()))) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                copied += n;
                long percent = copied * 100 / Math.max(total, copied);
                if (percent < 100 && percent != last) {
                    callback.onSendProgress(last = percent);
                }
            }
        }
    }

    /**
     * Posts one message per regular file in the watch folder's outbox/, oldest first: a file named
     * *.json is a byte message of its bytes, any other file a file message. Each file leaves the
     * outbox when its delivery runs (read and deleted, or moved to a new temporary folder under
     * its own name), so a delivery cancelled by unregisterReceiver leaves the file for later.
     */
    public Task<Void> registerReceiver(Device device, String pkgName, String fingerprint,
                                       Receiver receiver) throws WearEngineException {
        if (!device.isConnected()) {
            throw new WearEngineException(NOT_CONNECTED, "device not connected: " + device.getName());
        }
        AtomicBoolean live = receivers.computeIfAbsent(receiver, r -> new AtomicBoolean(true));
        File[] files = new File(device.getFolder(), "outbox").listFiles(File::isFile);
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        Handler main = new Handler(Looper.getMainLooper());
        for (File file : files) {
            main.post(() -> {
                if (!live.get()) {
                    return;
                }
                Message.Builder message = new Message.Builder();
                try {
                    if (file.getName().endsWith(".json")) {
                        message.setPayload(Files.readAllBytes(file.toPath()));
                        Files.delete(file.toPath());
                    } else {
                        message.setPayload(Files.move(file.toPath(), Files.createTempDirectory(
                                "wearengine").resolve(file.getName())).toFile());
                    }
                } catch (IOException e) {
                    return; // gone already, or unreadable: not delivered
                }
                receiver.onReceiveMessage(message.build());
            });
        }
        return Task.forResult(null);
    }

    public Task<Void> unregisterReceiver(Receiver receiver) {
        AtomicBoolean live = receivers.remove(receiver);
        if (live != null) {
            live.set(false);
        }
        return Task.forResult(null);
    }
}
