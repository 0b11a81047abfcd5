/*
 * Grants access unless the request path falls under a protected prefix and the caller holds none
 * of that prefix's privileges. A static map filled at class load ties each prefix to its accepted
 * privileges, so paths under no listed prefix pass.
 */
package com.melnerel.olca.clientapp.filter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SimplePrivilegeChecker implements PrivilegeChecker {

	static HashMap<String, HashSet<String>> privilegeMap = new HashMap<String, HashSet<String>>();

	@Override
	public boolean isPrivileged(String[] authorizedPrivileges, String requestedURI) {
		if (requestedURI == null)
			return false;
		for (Map.Entry<String, HashSet<String>> entry : privilegeMap.entrySet()) {
			if (matchesPath(requestedURI, entry.getKey())
					&& !holdsAny(authorizedPrivileges, entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	private static boolean matchesPath(String requestedURI, String path) {
		// Matches the prefix exactly or followed by / or ;, so /vod/get/1 matches but /vod/getall
		// does not.
		return requestedURI.equals(path) || requestedURI.startsWith(path + "/")
				|| requestedURI.startsWith(path + ";");
	}

	private static boolean holdsAny(String[] authorizedPrivileges, HashSet<String> required) {
		// A null privilege list holds nothing, so any protected path is denied.
		if (authorizedPrivileges == null)
			return false;
		for (String privilege : authorizedPrivileges) {
			if (privilege != null && required.contains(privilege))
				return true;
		}
		return false;
	}
	
	static {
		privilegeMap.put("/vod/get", new HashSet<String> () {
			{add("urn:melnerel:olca:clientapp:permissions:GetVOD");}
		});
		privilegeMap.put("/channel/change", new HashSet<String> () {
			{add("urn:melnerel:olca:clientapp:permissions:ChangeChannel");}
		});
	}
}
