package com.telravo.halp.modal;

/**
 * The full review of the single review screen, with its establishment and its author.
 */
public class SingleReviewDO {

	/**
	 * The three ids are ints; everything else is the server's text.
	 */
	public int establishment_id;
	public int review_id;
	public int user_id;
	public String est_name;
	public String est_address1;
	public String est_address2;
	public String est_locality;
	public String est_city;
	public String distance;
	public String banner_url;
	public String self;
	public String user_type;
	public String posted_by;
	public String posted_on;
	public String profile_photo;
	public String following;
	public String review;
	public String more_comments;

	public SingleReviewDO() {
	}
}
