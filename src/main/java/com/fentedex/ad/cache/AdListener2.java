/*
 * Callback pair reporting the outcome of one ad list load.
 */
package com.fentedex.ad.cache;

/**
 * Told by AdManager when the ad list has been loaded or could not be loaded.
 */
public interface AdListener2 {
	void onAdLoaded();

	void onAdError(String msg);
}
