package com.fentedex.netmaster.eventbus.message;

/**
 * Asks the Wi-Fi list page to turn Wi-Fi on if it is off.
 */
public class EventOpenWifi {
}
