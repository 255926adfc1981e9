package com.fentedex.netmaster.eventbus.message;

/**
 * Posted when the full result page is destroyed.
 */
public class EmptyEventQ {
}
