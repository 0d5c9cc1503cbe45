package com.telravo.halp.modal;

/**
 * The establishment whose reviews the review tabs list, handed from the reviews screen to its
 * fragments.
 */
public class EstablishmentReviewData {

	public String establishmentid;
	/**
	 * Position as text, like AppConstants.latitude and longitude.
	 */
	public String latitude;
	public String longitude;
	public String est_name;

	public EstablishmentReviewData() {
	}
}
