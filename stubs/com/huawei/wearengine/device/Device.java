// Part of a plain stand-in for Huawei's WearEngine SDK (which no registry here serves),
// where "the watch is a folder of this machine".
package com.huawei.wearengine.device;

import java.io.File;

/** A watch that lives in a folder; it is connected while that folder exists. */
public class Device {
    private final File folder;

    Device(File folder) {
        this.folder = folder;
    }

    public String getName() {
        return folder.getName();
    }

    public boolean isConnected() {
        return folder.isDirectory();
    }

    /** Stand-in only: the folder that plays this watch, used by P2pClient. */
    public File getFolder() {
        return folder;
    }
}
