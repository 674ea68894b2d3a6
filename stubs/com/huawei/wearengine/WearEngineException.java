// Part of a plain stand-in for Huawei's WearEngine SDK (which no registry here serves),
// where "the watch is a folder of this machine".
package com.huawei.wearengine;

public class WearEngineException extends Exception {
    private final int errorCode;

    public WearEngineException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
