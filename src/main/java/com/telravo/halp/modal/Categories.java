package com.telravo.halp.modal;

/**
 * A category row of HalpDB's local cache: its name and image url.
 */
public class Categories {

	public String name;
	/**
	 * Image url of the category named above.
	 */
	public String url;

	public Categories() {
	}
}
