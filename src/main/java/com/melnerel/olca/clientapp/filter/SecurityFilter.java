package com.melnerel.olca.clientapp.filter;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet Filter that checks the Bearer access token of each request.
 */
public class SecurityFilter implements Filter {

	FilterConfig filterConfig = null;

	static URL accessTokenQueryURL = null;
	static String accessTokenQueryURLString = null;

	/**
	 * Default constructor.
	 */
	public SecurityFilter() {
	}

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
		this.filterConfig = config;

		// These static fields are shared by all filter instances, so the last init wins.
		accessTokenQueryURLString = filterConfig.getInitParameter("accessTokenQueryURL");

		// A missing or malformed URL is only logged and init still succeeds. Lookups build their
		// URL from the string, so they then fail as invalid_token.
		if (accessTokenQueryURLString != null) {
			try {
			    accessTokenQueryURL = new URL(accessTokenQueryURLString);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				System.err.println("accessTokenQueryURL configuration parameter is invalid (or missing): " +
						accessTokenQueryURLString);
			}
		} else {
			System.err.println("accessTokenQueryURL configuration parameter is missing.");
		}
	}
	
	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		AccessTokenInfo accessToken;
		
		System.out.println("SecurityFilter: Request Method is: "+httpRequest.getMethod());
		
		// OPTIONS skips the token check so that CORS preflight requests, which carry no
		// Authorization header, still reach the chain.
		if ("OPTIONS".equalsIgnoreCase(httpRequest.getMethod())){
			filterChain.doFilter(request, response);
			return;
		}
	
		// Authorization could be OAUTH2, so Authorization header may not directly contain
		// password and userName. Hence RemoteUser or UserPrincipal may be null.
		String authZHeader = httpRequest.getHeader("Authorization");

		// The scheme must be exactly "Bearer " (case-sensitive, one space); anything else gets the
		// 401 challenge below.
		if (authZHeader != null && authZHeader.startsWith("Bearer ")) {
			try {
				// Runs of slashes are collapsed before the privilege check, e.g. servlet path
				// "/vod" plus path info "//get" becomes "/vod/get".
				accessToken = procAuthZHeader(
						authZHeader.substring("Bearer ".length()).trim(),
						(httpRequest.getServletPath() + (httpRequest.getPathInfo() == null ? "" : httpRequest.getPathInfo()))
								.replaceAll("/+", "/"));
				// Once the request has been authenticated, add userID to request attr, so that
				// Servlet can use it
				request.setAttribute("securityToken", accessToken.userID);

				// pass the request along the filter chain
				filterChain.doFilter(request, response);

			} catch (AuthzFailedException e) {
				// Only "error" is always present; description and uri are added when non-null.
				// Example: { "error" : "expired_token", "error_description" : "Access Token
				// expired." }
				httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				ServletOutputStream out = httpResponse.getOutputStream();
				String errorJSONString = "{ \"error\" : \"" + e.getError_code() + "\"";
				if (e.getError_description() != null)
					errorJSONString += ", \"error_description\" : \"" + e.getError_description() + "\"";
				if (e.getError_uri() != null)
					errorJSONString += ", \"error_uri\" : \"" + e.getError_uri() + "\"";
				errorJSONString += " } ";
				
				out.print(errorJSONString);
			}
		} else {
			// The challenge carries the "realm" init parameter.
			httpResponse.setHeader("WWW-Authenticate",
					"Bearer realm=\"" + filterConfig.getInitParameter("realm") + "\"");
			httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Access token is required to invoke this web service.");
		}
	}

	/**
	 * Returns the token details only when every check passes. Any failure, including network or
	 * parse errors, ends in AuthzFailedException.
	 */
	private AccessTokenInfo procAuthZHeader(String token, String effectiveRequestURI) throws AuthzFailedException {
		AccessTokenInfo accessToken;
		Date appTokenExpires = null;
		Date userAuthExpires = null;

		try {
			/**
			 * Here are the required checks:
			 * 	(0) authorization server sends the token details
			 *  (1) user token has not expired
			 *  (2) app token was authorized
			 *  (3) app token has not expired
			 *  (4) user has not become unauthenticated (which can occur after failed authentication).
			 *     consent may still be valid (unexpired) and it can be considered valid in case it does not require user to re-consent.
			 *  (5) app token provides an authorization to request the given operation
			 *
			 */
			String combinedURL = accessTokenQueryURLString +"/"+ URLEncoder.encode(token, "UTF-8").replace("+", "%20");
			// The token is form-encoded, and then "+" becomes "%20" because in a URL path "+"
			// means a literal plus. A non-200 reply body is parsed the same way.
			String responseJSON = getResponseFromServer(combinedURL);
			System.out.println("Response from server is: " + responseJSON);
			Gson gson = new Gson();
			// If the reply has no "expires", the parse below throws and the request fails as
			// invalid_token.
			accessToken = gson.fromJson(responseJSON, AccessTokenInfo.class);

			// The month name is read in the JVM default locale. A zone given in the text takes
			// precedence over GMT.
			SimpleDateFormat sdf = new SimpleDateFormat();
			sdf.setTimeZone(TimeZone.getTimeZone("GMT")); 

			sdf.applyPattern("dd MMM yyyy HH:mm:ss z");

			Date expires = sdf.parse(accessToken.expires);

			// The app and user expiries are optional; when absent, their checks are skipped.
			if (accessToken.appTokenExpires != null)
				appTokenExpires = sdf.parse(accessToken.appTokenExpires);
			if (accessToken.userAuthExpires != null)
				userAuthExpires = sdf.parse(accessToken.userAuthExpires);

			// The comparisons are strict, so a token is still accepted at its exact expiry
			// millisecond.
			Date currentDateTime = Calendar.getInstance().getTime();
			/* (1) */
			if (currentDateTime.getTime() > expires.getTime()) {
				System.out.println("Access token expired");
				throw new AuthzFailedException("expired_token", "Access Token expired." ,null);
			}
			/* (3) */
			if (appTokenExpires != null && currentDateTime.getTime() > appTokenExpires.getTime()) {
				System.out.println("App token expired");
				throw new AuthzFailedException("expired_app_token", "AppToken expired." ,null);
			}
			/* (4) */
			if (userAuthExpires != null && currentDateTime.getTime() > userAuthExpires.getTime()) {
				System.out.println("User authentication expired");
				throw new AuthzFailedException("expired_user_token", "User token expired, user should be reauthenticated." ,null);
			}
			/* (5) */
			if (!PrivilegeCheckerFactory.getInstance().isPrivileged(accessToken.appPrivileges, effectiveRequestURI)) {
				System.out.println("Insufficient privileges");
				throw new AuthzFailedException("insufficient_scope", "This app does not have authorization to perform this action." ,null);
			}
			
		} catch(AuthzFailedException e) {
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			throw new AuthzFailedException("invalid_token", "Given token not found." ,null);
		}

		/* (2) if we are here, it means the app is authorized */
		return accessToken;
	}

	/**
	 * Uses 10 s connect and read timeouts. If there is no error body, getErrorStream returns null
	 * and the read fails, which the caller reports as invalid_token.
	 */
	private String getResponseFromServer(String combinedURL) throws IOException {
		HttpURLConnection urlConn = (HttpURLConnection)  new URL(combinedURL).openConnection();
		urlConn.setRequestMethod("GET");
		urlConn.setConnectTimeout(10000);
		urlConn.setReadTimeout(10000);
		urlConn.connect();
		int status = urlConn.getResponseCode();
		System.out.println("HTTP Response Code: "+status+", "+urlConn.getResponseMessage());
		
		BufferedReader in = null;
		if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		} else {
			in = new BufferedReader(new InputStreamReader(urlConn.getErrorStream()));
		}
		
		StringBuffer responseBuffer = new StringBuffer();
		String inputLine;
		
		try {
			// readLine drops line breaks, and the JSON does not need them.
			while ((inputLine = in.readLine()) != null) {
				responseBuffer.append(inputLine);
			}
		} finally {
			in.close();
		}
		return responseBuffer.toString();
		
	}

}
