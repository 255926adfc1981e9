package com.fentedex.netmaster.eventbus.message;

/**
 * Closes the smart lock screen.
 */
public class EventFinishLockScreen {
}
