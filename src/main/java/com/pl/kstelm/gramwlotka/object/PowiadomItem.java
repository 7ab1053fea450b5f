/*
 * Holds a notification's id, title, time and message as final fields; time is boxed from a
 * primitive long, so it is never null.
 */
package com.pl.kstelm.gramwlotka.object;

public class PowiadomItem {
	public final int notificationId;
	public final String title;
	public final Long time;
	public final String message;
	
	public PowiadomItem(int notificationId, String title, long time, String message) {
		super();

		this.notificationId = notificationId;
		this.title = title;
		this.time = time;
		this.message = message;
	}
}
