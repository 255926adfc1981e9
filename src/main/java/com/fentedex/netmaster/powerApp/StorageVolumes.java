/*
 * Wraps the system StorageManager and looks up its getVolumeList method once, by reflection, in
 * the constructor. getVolumeList then invokes that cached method and returns the volumes as plain
 * Objects.
 */
package com.fentedex.netmaster.powerApp;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumes {

    private Context context;
    private StorageManager storageManager;
    private Method getVolumeListMethod;

    public StorageVolumes(Context context) {
        this.context = context;

        // With a null context, neither the manager nor the method is set, so getVolumeList fails
        // and returns null.
        if (this.context != null) {
            storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            try {
                getVolumeListMethod = storageManager.getClass().getMethod("getVolumeList");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    public Object[] getVolumeList() {
        Object[] volumeList = null;

        try {
            // Every exception is printed and swallowed, so callers must handle a null array.
            volumeList = (Object[]) getVolumeListMethod.invoke(storageManager);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return volumeList;
    }
}
