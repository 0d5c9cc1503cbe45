package com.telravo.halp.modal;

/**
 * One rate card of an establishment: the full image and its thumbnail.
 */
public class EstRate {

	/**
	 * card_url and card_thumb_url belong to this same card.
	 */
	public String rate_card_id;
	public String card_url;
	public String card_thumb_url;

	public EstRate() {
	}
}
