package com.fentedex.netmaster.eventbus.message;

/**
 * Marker event with no fields; any instance is interchangeable.
 */
public class EventVpnCloseSearch {
}
