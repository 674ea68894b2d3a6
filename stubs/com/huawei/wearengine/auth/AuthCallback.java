// Part of a plain stand-in for Huawei's WearEngine SDK (which no registry here serves),
// where "the watch is a folder of this machine".
package com.huawei.wearengine.auth;

public interface AuthCallback {
    void onOk(Permission[] permissions);

    void onCancel();
}
