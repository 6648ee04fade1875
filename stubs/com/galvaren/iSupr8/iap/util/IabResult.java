package com.galvaren.iSupr8.iap.util;

/**
 * Part of the in-app billing stand-in (see IabHelper): the outcome of a billing call.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		// The stub shows the raw response code where the library shows its description.
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
