package com.fentedex.netmaster.eventbus.message;

/**
 * Asks the tools bar to show the "turn on firewall" notification.
 */
public class EventFirewallStartNotification {
}
