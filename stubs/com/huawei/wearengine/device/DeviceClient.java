// Part of a plain stand-in for Huawei's WearEngine SDK (which no registry here serves),
// where "the watch is a folder of this machine".
package com.huawei.wearengine.device;

import com.huawei.hmf.tasks.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceClient {
    /** The system property "wearengine.watch" names the watch folder; unset or empty means no watch. */
    public Task<List<Device>> getBondedDevices() {
        List<Device> devices = new ArrayList<>();
        String path = System.getProperty("wearengine.watch");
        if (path != null && !path.isEmpty()) {
            devices.add(new Device(new File(path).getAbsoluteFile().toPath().normalize().toFile()));
        }
        return Task.forResult(devices);
    }
}
