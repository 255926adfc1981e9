package com.fentedex.netmaster.eventbus.message;

/**
 * Asks FirewallPolicyManager to add the apps that need firewall protection.
 */
public class EventAutoAddFirewallProtect {
}
