package com.telravo.halp.modal;

/**
 * An employee listed on an establishment's summary.
 */
public class EstEmployee {

	/**
	 * Only the id is kept, as text.
	 */
	public String id;

	public EstEmployee() {
	}
}
