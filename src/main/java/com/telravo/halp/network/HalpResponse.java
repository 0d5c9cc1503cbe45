package com.telravo.halp.network;

/**
 * The outcome of one request: a code from AppConstants.NetworkResponse and the body text.
 */
public class HalpResponse {

	private int responseCode;
	private String response;

	/**
	 * responseCode is SUCCESS, FAILURE or TIMEOUT; NetworkManager always passes a body, empty when
	 * there is none.
	 */
	public HalpResponse(int responseCode, String response) {
		this.responseCode = responseCode;
		this.response = response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}
}
