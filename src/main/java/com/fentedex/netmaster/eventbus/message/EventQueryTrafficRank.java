package com.fentedex.netmaster.eventbus.message;

/**
 * Asks the traffic monitor to query the per-app traffic rank.
 */
public class EventQueryTrafficRank {
}
