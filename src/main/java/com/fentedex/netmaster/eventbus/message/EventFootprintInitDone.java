/*
 * Carries no data; subscribers react only to this type being posted.
 */
package com.fentedex.netmaster.eventbus.message;

public class EventFootprintInitDone {
}
