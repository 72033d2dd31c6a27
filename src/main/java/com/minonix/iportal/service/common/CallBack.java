package com.minonix.iportal.service.common;

/**
 * Callback types for asynchronous results.
 */
public class CallBack {

	public interface ValueResultCallBack<T> {
		void onResult(T value);
	}
}
