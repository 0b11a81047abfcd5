/*
 * Carries an authorization failure as three error fields (code, description and URI), with the
 * exception message built from the code and description joined by a colon.
 */
package com.melnerel.olca.clientapp.filter;

public class AuthzFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	String error_code = null;
	String error_description = null;
	String error_uri = null;

	public AuthzFailedException(String error_code, String error_description, String error_uri) {
		// With null arguments the message reads "null: null".
		super(error_code + ": " + error_description);
		this.error_code = error_code;
		this.error_description = error_description;
		this.error_uri = error_uri;
	}

	public String getError_code() {
		return error_code;
	}

	public String getError_description() {
		return error_description;
	}

	public String getError_uri() {
		return error_uri;
	}
}
