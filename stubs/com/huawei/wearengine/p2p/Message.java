// Part of a plain stand-in for Huawei's WearEngine SDK (which no registry here serves),
// where "the watch is a folder of this machine".
package com.huawei.wearengine.p2p;

import java.io.File;

/** Carries either bytes or a file; the last setPayload call wins. */
public class Message {
    public static final int MESSAGE_TYPE_DATA = 1;
    public static final int MESSAGE_TYPE_FILE = 2;

    private final byte[] data;
    private final File file;

    private Message(byte[] data, File file) {
        this.data = data;
        this.file = file;
    }

    /** The byte payload, or null when the message carries a file. */
    public byte[] getData() {
        return data;
    }

    /** The file payload, or null when the message carries bytes. */
    public File getFile() {
        return file;
    }

    public int getType() {
        return file != null ? MESSAGE_TYPE_FILE : MESSAGE_TYPE_DATA;
    }

    public static class Builder {
        private byte[] data;
        private File file;

        public Builder setPayload(byte[] data) {
            this.data = data;
            this.file = null;
            return this;
        }

        public Builder setPayload(File file) {
            this.file = file;
            this.data = null;
            return this;
        }

        public Message build() {
            return new Message(data, file);
        }
    }
}
