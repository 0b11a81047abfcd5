/*
 * Hands out one shared SimplePrivilegeChecker, created when the class loads.
 */
package com.melnerel.olca.clientapp.filter;

public class PrivilegeCheckerFactory {

	static PrivilegeChecker instance = new SimplePrivilegeChecker();

	public static PrivilegeChecker getInstance() {
		return instance;
	}
	
}
