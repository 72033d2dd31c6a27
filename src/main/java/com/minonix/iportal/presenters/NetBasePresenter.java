/*
 * Base for presenters: attachView stores the context strongly but the view only through a
 * WeakReference, so it can be collected; detachView clears and drops that reference.
 */
package com.minonix.iportal.presenters;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Base presenter: holds its view weakly between attachView and detachView.
 */
public class NetBasePresenter<V> {
	protected Context context;
	private WeakReference<V> viewRef;

	@SuppressWarnings("unchecked")
	public void attachView(Context context, Object view) {
		this.context = context;
		this.viewRef = new WeakReference<V>((V) view);
	}

	public void detachView() {
		if (viewRef != null) {
			viewRef.clear();
			viewRef = null;
		}
	}
}
