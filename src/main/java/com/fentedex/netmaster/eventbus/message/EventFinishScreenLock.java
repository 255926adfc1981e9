package com.fentedex.netmaster.eventbus.message;

/**
 * Closes the screen lock protect page.
 */
public class EventFinishScreenLock {
}
