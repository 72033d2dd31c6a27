package com.minonix.iportal.util;

/**
 * Buttons of AlertDialogUtil's dialogs. Cancelling does nothing unless overridden.
 */
public abstract class AlertDialogConfirmListener {

	/**
	 * Subclasses must supply the confirm action; cancel is optional.
	 */
	public abstract void onConfirm();

	public void onCancel() {
	}
}
