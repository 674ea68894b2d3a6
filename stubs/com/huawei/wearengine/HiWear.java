// Part of a plain stand-in for Huawei's WearEngine SDK (which no registry here serves),
// where "the watch is a folder of this machine".
package com.huawei.wearengine;

import android.content.Context;

import com.huawei.wearengine.auth.AuthClient;
import com.huawei.wearengine.device.DeviceClient;
import com.huawei.wearengine.p2p.P2pClient;

/** Hands out fresh clients; the context is not needed by the stand-in. */
public class HiWear {
    public static DeviceClient getDeviceClient(Context context) {
        return new DeviceClient();
    }

    public static P2pClient getP2pClient(Context context) {
        return new P2pClient();
    }

    public static AuthClient getAuthClient(Context context) {
        return new AuthClient();
    }
}
