package com.telravo.halp.modal;

/**
 * One row of the bookmarks / been-here list. action_id is the paging cursor.
 */
public class Bookmark {

	public int action_id;
	/**
	 * An int here, while most other models keep ids as text.
	 */
	public int establishment_id;
	public String establishment_name;
	public String address;
	public String self;
	public String ratings;
	public String banner_url;
	public String category_name;

	public Bookmark() {
	}
}
