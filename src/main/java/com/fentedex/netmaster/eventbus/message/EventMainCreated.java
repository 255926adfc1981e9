package com.fentedex.netmaster.eventbus.message;

/**
 * Posted once the main screen has been created.
 */
public class EventMainCreated {
}
