/*
 * Keeps a running total of traffic saved by the firewall, stored in the app settings under one
 * key, through a lazily created singleton.
 */
package com.fentedex.netmaster.manager;

import com.fentedex.netmaster.ApplicationEx;

public class FirewallSaveFlowManager {
	
	private static FirewallSaveFlowManager instance = null;
	
	
	public static FirewallSaveFlowManager getInstance() {
		if(instance == null) {
			synchronized (FirewallSaveFlowManager.class) {
				if(instance == null) {
					instance = new FirewallSaveFlowManager();
				}
			}
		}
		return instance;
	}
	
	
	
	public long getFirewallTotalSaveFlow() {
		return SettingManager.getSettingInstance(ApplicationEx.getInstance()).getLong("firewall_total_save_flow", 0);
	}
	
	
	
	/**
	 * Reads the stored total and writes back the sum; a negative value lowers it.
	 */
	public void updateFirewallTotalSaveFlow(long value) {
		SettingManager.getSettingInstance(ApplicationEx.getInstance()).setLong("firewall_total_save_flow", getFirewallTotalSaveFlow() + value);
	}
	
	
	public void resetFirewallTotalSaveFlow() {
		SettingManager.getSettingInstance(ApplicationEx.getInstance()).setLong("firewall_total_save_flow", 0);
	}

}
