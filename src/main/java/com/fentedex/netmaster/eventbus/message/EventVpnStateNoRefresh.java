package com.fentedex.netmaster.eventbus.message;

/**
 * Marker event without payload; receivers match on its class only.
 */
public class EventVpnStateNoRefresh {
}
