/*
 * Holds package-private hooks for file-receive progress, success and failure, each of which does
 * nothing unless overridden.
 */
package com.syvotor.xdoc_phone.utils;

import java.io.File;

public class ReceiveFileCallback {
    void onReceiveProgress(long fileSize){}
    <T> void onReceiveSuccess(File file,T param){}
    void onReceiveFailed(Exception e){}
}
