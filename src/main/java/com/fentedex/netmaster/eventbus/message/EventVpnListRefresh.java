package com.fentedex.netmaster.eventbus.message;

/**
 * Marker event with no fields; its class alone identifies it.
 */
public class EventVpnListRefresh {
}
