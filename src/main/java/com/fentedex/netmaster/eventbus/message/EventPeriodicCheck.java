package com.fentedex.netmaster.eventbus.message;

/**
 * Posted by the remote service each time its periodic check runs.
 */
public class EventPeriodicCheck {
}
