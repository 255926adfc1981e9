package com.fentedex.netmaster.eventbus.message;

/**
 * Asks the device scanner for a new LAN scan; ignored while a scan runs or within 3 s of the last one.
 */
public class EventRescanTrigger {
}
