package com.fentedex.netmaster.eventbus.message;

/**
 * Marker event carrying no data; its class is the whole message.
 */
public class EventVpnListRemoveLock {
}
