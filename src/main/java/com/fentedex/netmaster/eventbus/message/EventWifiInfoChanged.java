package com.fentedex.netmaster.eventbus.message;

/**
 * Posted by the Wi-Fi list when the stored details of the current network have changed; the home
 * page then redraws its network card.
 */
public class EventWifiInfoChanged {
}
