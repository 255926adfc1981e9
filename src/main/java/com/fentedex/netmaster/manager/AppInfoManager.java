package com.fentedex.netmaster.manager;

/**
 * Its class object is the lock that serialises PackageManager queries for app info.
 */
public class AppInfoManager {
}
