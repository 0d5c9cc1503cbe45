package com.telravo.halp.modal;

/**
 * A check-in row of HalpDB: the establishment and its check-in status.
 */
public class CheckIn {

	public String establishment_id;
	/**
	 * Kept as the server's text, not as a flag.
	 */
	public String establishment_status;
	public String establishment_name;

	public CheckIn() {
	}
}
