package com.fentedex.netmaster.eventbus.message;

/**
 * Closes every registered screen except the main one.
 */
public class EventFinishActivity {
}
