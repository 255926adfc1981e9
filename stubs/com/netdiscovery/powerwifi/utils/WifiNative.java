// Stand-in for the WifiNative JNI wrapper (a native library that is not served): folder sizes computed in Java.
package com.netdiscovery.powerwifi.utils;

import java.io.File;

public class WifiNative {
    private static final WifiNative INSTANCE = new WifiNative();

    public static WifiNative GetInstance() {
        return INSTANCE;
    }

    public void mkillme() {
    }

    /** Total bytes of the files under path (0 when it does not exist). */
    public long mgetpathsize(String path) {
        return size(new File(path));
    }

    private long size(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }
}
