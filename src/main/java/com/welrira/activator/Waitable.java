/*
 * Callback that ends a wait, used by the splash and the SMS sender.
 */
package com.welrira.activator;

public interface Waitable {
	void waitingEndNotify();
}
