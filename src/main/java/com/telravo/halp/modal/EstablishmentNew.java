package com.telravo.halp.modal;

import java.util.ArrayList;

/**
 * One establishment's details (summary screen and compare list). bookmark, been_here, check_in
 * and rating are "yes" or "no"; remaining is the count of photos not in thumb; total_review is
 * the count of reviews not in reviews.
 */
public class EstablishmentNew {

	public String establishment_id;
	public String name;
	public String address1;
	public String address2;
	public String locality;
	public String city;
	public String phone;
	public String distance;
	public String establishment_ratings;
	public String latitude;
	public String longitude;
	public String banner;
	public String bookmark;
	public String been_here;
	public String check_in;
	public String rating;

	public String remaining;
	public ArrayList<String> photos;
	public ArrayList<String> thumb;

	public String total_count;
	/**
	 * Spelled remaing_count, and kept apart from remaining.
	 */
	public String remaing_count;
	public ArrayList<EstRate> rateCard;

	public ArrayList<EstReview> reviews;
	/**
	 * An int, unlike the other counts here, which stay as the server's text.
	 */
	public int total_review;

	public EstablishmentNew() {
	}
}
