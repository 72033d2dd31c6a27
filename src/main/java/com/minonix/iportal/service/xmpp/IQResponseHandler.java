/*
 * Base callback for a request/response exchange. A worker calls doSuccess or doFailure, and the
 * result is delivered to the subclass's success or failure on the Looper of the thread that built
 * the instance, through its Handler. onRecieveResponse runs first, on the calling thread, for work
 * that can't wait for that hop.
 */
package com.minonix.iportal.service.xmpp;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class IQResponseHandler {
	private static final long DEFALT_OVERTIME = 1000 * 30;
	/** 连接异常 */
	public static final int ERROR_100_CONNECT = 100;
	/** 请求超时 */
	public static final int ERROR_101_TIMEOVER = 101;
	public static final int ERROR_102_SERVERERROR = 102;

	private long overTime;
	private static final int success = 0;
	private static final int failure = 1;
	private Handler handler = new MessageHandler(this);

	private static class MessageHandler extends Handler {
		/**
		 * The weak reference lets the response handler be collected while messages are still
		 * queued; messages for a collected handler are dropped.
		 */
		private WeakReference<IQResponseHandler> responseHandler;

		public MessageHandler(IQResponseHandler responseHandler) {
			this.responseHandler = new WeakReference<IQResponseHandler>(
					responseHandler);
		}

		@Override
		public void handleMessage(Message msg) {
			IQResponseHandler iq = responseHandler.get();
			if (iq != null) {
				switch (msg.what) {
				case success:
					iq.success((String) msg.obj);
					break;
				case failure:
					// Unpacks the {code, message} array built by doFailure, in that order.
					Object[] data = (Object[]) msg.obj;
					iq.failure((Integer) data[0], (String) data[1]);
					break;
				}
			}
		}
	}

	public IQResponseHandler() {
		this(DEFALT_OVERTIME);
	}

	public IQResponseHandler(long overTime) {
		// Stored as an absolute deadline, now plus 30000 ms by default, for callers to compare
		// against the clock.
		this.overTime = System.currentTimeMillis() + overTime;
	}

	public void doSuccess(String content) {
		onRecieveResponse(content);
		Message msg = handler.obtainMessage(success);
		msg.obj = content;
		handler.sendMessage(msg);
	}

	public void doFailure(int code, String message) {
		Message msg = handler.obtainMessage(failure);
		final Object[] data = new Object[] { code, message };
		msg.obj = data;
		handler.sendMessage(msg);
	}

	protected abstract void success(String content);

	protected abstract void failure(int code, String message);

	public long getOverTime() {
		return overTime;
	}

	/**
	 * 有些任务需要在接收到结果的时候马上执行，如发送第二条信息，这个方法就在子线程中执行，也就是和 doSuccess在同一个线程中执行
	 * 
	 * @param content
	 */
	protected void onRecieveResponse(String content) {

	}
}
