/*
 * Callback that receives the loaded data, or an error code and a message.
 */
package com.fentedex.netmaster.weather;

/**
 * 
 * @description 数据加载回调
 * 
 */
public interface DataCallback<T> {

	void onSuccess(final T data);

	void onFailure(final int errorCode, final String msg);

}
