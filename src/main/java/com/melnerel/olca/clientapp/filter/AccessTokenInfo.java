/*
 * Holds the token details parsed from the authorization server's JSON reply, with absent fields
 * left null.
 */
package com.melnerel.olca.clientapp.filter;

public class AccessTokenInfo {
	public String error = null;
	public String userID = null;
	public String appID = null;
	public String[] appPrivileges = null;
	public String expires = null;
	public String appTokenExpires = null;
	public String userAuthExpires = null;

}
