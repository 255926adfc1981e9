/*
 * Reads a storage volume's path by reflectively calling its public no-argument getPath method, so
 * the caller does not need the volume's concrete type.
 */
package com.fentedex.netmaster.powerApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StoragePathHelper {

    public static String getStorageVolumePath(Object volume) {
        String path = "";
        try {
            Method getPath = volume.getClass().getMethod("getPath");
            path = (String) getPath.invoke(volume);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // Any failure, including a null volume or a non-String result, is printed and leaves the
        // empty string. A getPath that returns null yields null.
        return path;
    }
}
