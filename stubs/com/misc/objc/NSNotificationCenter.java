// Stand-in for the notification-center library: callers only fetch the shared center and remove
// observers, and nothing is ever added, so it holds no observers.
package com.misc.objc;

public class NSNotificationCenter {
	private static final NSNotificationCenter center = new NSNotificationCenter();

	public static NSNotificationCenter defaultCenter() {
		return center;
	}

	public void removeObserver(Object observer) {
	}
}
