package com.telravo.halp.modal;

/**
 * One photo of a user's own photo list, with the establishment it was posted for. index_id is
 * the paging cursor.
 */
public class MyPhotoDO {

	public String index_id;
	public String banner_url;
	public String establishment_id;
	public String establishment_name;
	public String posted_on;
	/**
	 * The photo itself; banner_url is the establishment's banner.
	 */
	public String photo_url;
	public String self;
	public String uploaded_by;

	public MyPhotoDO() {
	}
}
