package com.fentedex.netmaster.eventbus.message;

/**
 * Posted when the result page is destroyed.
 */
public class EventResultPageClosed {
}
