/*
 * Outcome signal without arguments, used by WeatherManager's location receiver.
 */
package com.fentedex.netmaster.weather;

public interface WeatherResultCallback {

	void onSuccess();

	void onFail();

}
