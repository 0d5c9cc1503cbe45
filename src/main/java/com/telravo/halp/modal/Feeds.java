package com.telravo.halp.modal;

/**
 * One item of the activity feed. feed_type says which of the other fields matter;
 * establishment_review is set only for items that carry a review. index_id is the paging cursor.
 */
public class Feeds {

	public String feed_type;
	public String user_id;
	public String user_name;
	public String user_thumb_url;
	public String label;
	public String user_account_type;
	public String added_on;
	public String establishment_id;
	public String banner_url;
	public String establishment_name;
	public String establishment_address;
	public String establishment_city;
	public String following_id;
	public String following_thumb_url;
	public String following_name;
	public String reviews_count;
	public String review_id;
	public String followers_count;
	public String comments_count;
	public String self;
	/**
	 * Text here, unlike Bookmark's int action_id.
	 */
	public String index_id;
	/**
	 * Null for items without a review, so check it before reading text or photos.
	 */
	public Feeds_Review establishment_review;

	public Feeds() {
	}
}
