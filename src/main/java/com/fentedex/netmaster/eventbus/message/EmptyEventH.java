package com.fentedex.netmaster.eventbus.message;

/**
 * Posted sticky by LocalService while it is bound to the remote service; removed when the link drops.
 */
public class EmptyEventH {
}
