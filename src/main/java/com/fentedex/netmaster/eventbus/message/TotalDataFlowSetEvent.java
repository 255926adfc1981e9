package com.fentedex.netmaster.eventbus.message;

/**
 * Posted when the monthly data plan total has been set.
 */
public class TotalDataFlowSetEvent {
}
