package com.telravo.halp.modal;

import java.util.ArrayList;

/**
 * One review of an establishment. thumb_url is the reviewer's picture; user_thumb_url and
 * user_image_url are the review's photos (thumbnails and full images, in the same order).
 */
public class EstReview {

	public String review_id;
	public String user_id;
	public String user_name;
	public String user_type;
	public String self;
	public String following;
	public String posted_on;
	public String review;
	public String thumb_url;
	public String remaining_count;
	public String comments_count;
	/**
	 * Index i of both lists is the same photo, so add and remove in both lists together.
	 */
	public ArrayList<String> user_thumb_url;
	public ArrayList<String> user_image_url;

	public EstReview() {
	}
}
