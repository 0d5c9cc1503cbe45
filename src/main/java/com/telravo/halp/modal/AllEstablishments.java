package com.telravo.halp.modal;

/**
 * One establishment of the nearby and all-establishments lists. Every value is the server's
 * text; book_mark is "yes" or "no", distance is in miles.
 */
public class AllEstablishments {

	public String establishment_id;
	public String establishment_name;
	public String establishment_address1;
	public String establishment_address2;
	public String establishment_locality;
	public String establishment_city;
	public String establishment_phone;
	public String establishment_rating;
	public String banner_url;
	public String total_photos;
	public String total_reviews;
	/**
	 * Compare with "yes" as text; this is not a boolean.
	 */
	public String book_mark;
	/**
	 * Miles as text; parse it before any unit conversion.
	 */
	public String distance;
	public String latitude;
	public String longitude;

	public AllEstablishments() {
	}
}
