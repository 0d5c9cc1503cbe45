package com.telravo.halp.modal;

import java.util.ArrayList;

/**
 * One of a user's reviews, with its establishment. est_address is the address line shown;
 * user_thumb_url and user_image_url are the review's photos (thumbnails and full images, in the
 * same order).
 */
public class Review {

	public String review_id;
	public String establishment_id;
	public String banner_url;
	public String establishment_name;
	public String establishment_locality;
	public String establishment_address1;
	public String establishment_address2;
	public String est_address;
	public String posted_on;
	public String review;
	public String remaining_count;
	public String comments;
	public String self;
	/**
	 * Index i of both lists is the same photo, so keep them in step.
	 */
	public ArrayList<String> user_thumb_url;
	public ArrayList<String> user_image_url;

	public Review() {
	}
}
