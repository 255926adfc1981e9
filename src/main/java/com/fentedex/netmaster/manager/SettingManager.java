/*
 * A lazily created singleton that exposes typed get/set pairs over a Tray AppPreferences store.
 * Each accessor locks both this instance and the store. Any exception is swallowed: getters then
 * return the caller's default, and setters drop the write. It also records the real-time
 * protection switch and the total time it has been on.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;

public class SettingManager {
    String prefName = "com.fentedex.netmaster.setting";
    private net.grandcentrix.tray.AppPreferences trayStorage;
    private static SettingManager instance;

    /**
     * The check is not synchronized, and only the first caller's context is used to build the
     * store.
     */
    public static SettingManager getSettingInstance(Context context) {
        if (instance == null) {
            instance = new SettingManager(context);
        }
        return instance;
    }

    private SettingManager(Context context) {
        trayStorage = new net.grandcentrix.tray.AppPreferences(context);
    }


    /**
     * The same pattern holds for every typed pair below: exceptions are swallowed, so reads fall
     * back to defValue and failed writes are silently lost.
     */
    public synchronized String getString(String key, String defValue) {
        synchronized (trayStorage) {
            try{
                return trayStorage.getString(key, defValue);
            } catch (Exception e) {
            }
            return defValue;
        }
    }

    public synchronized void setString(String key, String value) {
        synchronized (trayStorage) {
            try {
                trayStorage.put(key, value);
            } catch (Exception e) {
            }
        }
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        synchronized (trayStorage) {
            try {
                return trayStorage.getBoolean(key, defValue);
            } catch (Exception e) {
            }
            return defValue;
        }
    }

    public synchronized void setBoolean(String key, boolean value) {
        synchronized (trayStorage) {
            try {
                trayStorage.put(key, value);
            } catch (Exception e) {
            }
        }
    }

    public synchronized float getFloat(String key, float defValue) {
        synchronized (trayStorage) {
            try {
                return trayStorage.getFloat(key, defValue);
            } catch (Exception e) {
            }
            return defValue;
        }
    }

    public synchronized void setFloat(String key, float value) {
        synchronized (trayStorage) {
            try {
                trayStorage.put(key, value);
            } catch (Exception e) {
            }
        }
    }

    public synchronized int getInt(String key, int defValue) {
        synchronized (trayStorage) {
            try {
                return trayStorage.getInt(key, defValue);
            } catch (Exception e) {
            }
            return defValue;
        }
    }

    public synchronized void setInt(String key, int value) {
        synchronized (trayStorage) {
            try {
                trayStorage.put(key, value);
            } catch (Exception e) {
            }
        }
    }

    public synchronized long getLong(String key, long defValue) {
        synchronized (trayStorage) {
            try {
                return trayStorage.getLong(key, defValue);
            } catch (Exception e) {
            }
            return defValue;
        }
    }

    public synchronized void setLong(String key, long value) {
        synchronized (trayStorage) {
            try {
                trayStorage.put(key, value);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Enabling stores a start time. Disabling adds the elapsed time to the stored length. For
     * example, a length of 60,000 with a start 30,000 ms ago becomes 90,000. If no start was
     * stored, the default is now, so the elapsed time is about 0.
     */
    public void setRealTimeProtect(boolean enable) {
        if (enable) {
            setLong("real_time_protect_start_time", System.currentTimeMillis());
        } else {
            setLong("real_time_protect_time_length", this.getLong("real_time_protect_time_length", 0) + System.currentTimeMillis() - this.getLong("real_time_protect_start_time", System.currentTimeMillis()));
            setLong("show_real_time_protect_time", System.currentTimeMillis());
        }
        setBoolean("real_time_protect_switch", enable);
    }

    /**
     * Reads only the switch flag written by setRealTimeProtect; the timing keys are not consulted.
     */
    public boolean getRealTimeProtect(boolean defValue) {
        return this.getBoolean("real_time_protect_switch", defValue);
    }
}
