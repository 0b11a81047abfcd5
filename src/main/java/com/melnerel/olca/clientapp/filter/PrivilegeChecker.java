/*
 * Decides whether granted privileges allow a request to a path.
 */
package com.melnerel.olca.clientapp.filter;

public interface PrivilegeChecker {
	boolean isPrivileged(String[] authorizedPrivileges, String requestedURI);
}
