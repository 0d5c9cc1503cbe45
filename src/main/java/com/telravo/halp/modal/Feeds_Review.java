package com.telravo.halp.modal;

/**
 * The review carried by a feed item: its text, its photo urls and how many more photos it has.
 */
public class Feeds_Review {

	public String text;
	public String more_photos;
	/**
	 * The listed urls only; more_photos counts those beyond them.
	 */
	public String[] photos;

	public Feeds_Review() {
	}
}
