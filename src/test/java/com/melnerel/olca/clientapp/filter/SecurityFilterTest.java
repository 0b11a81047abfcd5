/*
 * Runs SecurityFilter in an embedded Jetty server and tests it over real HTTP. One server hosts
 * two contexts. Under /app the filter guards a servlet that echoes the securityToken request
 * attribute. Under /tokens the server hands out token JSON files that the tests write into a temp
 * directory. The filter's accessTokenQueryURL points at /tokens, so each test first writes a token
 * file, then calls /app with a Bearer header naming that file, and checks the status and body.
 */
package com.melnerel.olca.clientapp.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.Scanner;
import java.util.TimeZone;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityFilterTest {

	/**
	 * Prefix for each privilege written into token files; token() appends the short privilege
	 * name.
	 */
	static final String PERMISSION = "urn:melnerel:olca:clientapp:permissions:";
	static Server server;
	static Path tokens;
	static int port;
	/**
	 * Holds the connection of the latest call() so tests can read its response headers afterwards;
	 * each call overwrites it.
	 */
	static HttpURLConnection conn;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		// Opening the connector before start binds a free port early, so the filter's token URL
		// can include that port before the server starts.
		connector.open();
		port = connector.getLocalPort();
		server.addConnector(connector);

		ServletContextHandler app = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		app.setContextPath("/app");
		FilterHolder filter = app.addFilter(SecurityFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("accessTokenQueryURL", "http://localhost:" + port + "/tokens");
		filter.setInitParameter("realm", "test");
		app.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// Prints null when the filter stored no securityToken, as for OPTIONS.
				resp.getWriter().print("user=" + req.getAttribute("securityToken"));
			}
		}), "/*");

		tokens = Files.createTempDirectory("tokens");
		ServletContextHandler authz = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		authz.setContextPath("/tokens");
		authz.setResourceBase(tokens.toString());
		// DefaultServlet returns each file in the temp directory at /tokens/<name>, acting as the
		// token service the filter queries.
		authz.addServlet(DefaultServlet.class, "/");

		server.setHandler(new ContextHandlerCollection(app, authz));
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Formats the current time plus the given hours in GMT; for example, date(-1) gives the time
	 * one hour ago. The L suffix makes the product a long.
	 */
	static String date(int hoursFromNow) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new java.util.Date(System.currentTimeMillis() + hoursFromNow * 3600000L));
	}

	/**
	 * Writes a token file named after the token, with userID user-<name>, one privilege and three
	 * expiry times given as hour offsets, and returns the matching Bearer header.
	 */
	static String token(String name, String privilege, int expires, int appTokenExpires, int userAuthExpires)
			throws IOException {
		Files.write(tokens.resolve(name), ("{ \"userID\" : \"user-" + name + "\", \"appID\" : \"app\""
				+ ", \"appPrivileges\" : [ \"" + PERMISSION + privilege + "\" ]"
				+ ", \"expires\" : \"" + date(expires) + "\", \"appTokenExpires\" : \"" + date(appTokenExpires)
				+ "\", \"userAuthExpires\" : \"" + date(userAuthExpires) + "\" }").getBytes(StandardCharsets.UTF_8));
		return "Bearer " + name;
	}

	/**
	 * Returns the status code, a space and the whole body, for example "200 user=user-valid".
	 */
	static String call(String method, String path, String authorization) throws IOException {
		conn = (HttpURLConnection) new URL("http://localhost:" + port + "/app" + path).openConnection();
		conn.setRequestMethod(method);
		if (authorization != null)
			conn.setRequestProperty("Authorization", authorization);
		// Responses with status 400 and above carry their body on the error stream.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		// The \A delimiter makes the whole stream a single token; an empty body yields no token,
		// hence the "" fallback.
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return conn.getResponseCode() + " " + (s.hasNext() ? s.next() : "");
		}
	}

	static void assertRefused(String error, String response) {
		// A refusal is expected as a 401 with a JSON body whose first field is error, set to the
		// given code.
		assertTrue(response, response.startsWith("401 { \"error\" : \"" + error + "\""));
	}

	@Test
	public void requestWithoutBearerTokenIsChallenged() throws IOException {
		// Both a missing header and a non-Bearer scheme must get the challenge naming the
		// configured realm.
		for (String authorization : new String[] { null, "Basic dXNlcjpwYXNz" }) {
			String response = call("GET", "/vod/get", authorization);
			assertTrue(response, response.startsWith("401 ") && response.contains("Access token is required"));
			assertEquals("Bearer realm=\"test\"", conn.getHeaderField("WWW-Authenticate"));
		}
	}

	@Test
	public void optionsPassesWithoutToken() throws IOException {
		assertEquals("200 user=null", call("OPTIONS", "/vod/get", null));
	}

	@Test
	public void validTokenPassesWithUserID() throws IOException {
		assertEquals("200 user=user-valid", call("GET", "/vod/get", token("valid", "GetVOD", 1, 1, 1)));
		// A token name containing ? must still resolve to its file, so the lookup must not let the
		// ? start a query string.
		assertEquals("200 user=user-a?b", call("GET", "/vod/get", token("a?b", "GetVOD", 1, 1, 1)));
	}

	@Test
	public void expiredTokensAreRefused() throws IOException {
		// Each case moves exactly one of the three expiry times an hour into the past, and each
		// expects its own error code.
		assertRefused("expired_token", call("GET", "/vod/get", token("old", "GetVOD", -1, 1, 1)));
		assertRefused("expired_app_token", call("GET", "/vod/get", token("oldapp", "GetVOD", 1, -1, 1)));
		assertRefused("expired_user_token", call("GET", "/vod/get", token("olduser", "GetVOD", 1, 1, -1)));
	}

	@Test
	public void pathsNeedTheirPrivileges() throws IOException {
		String vod = token("vod", "GetVOD", 1, 1, 1);
		// A GetVOD token passes /vod/get, its subpaths and path parameters, and /other.
		for (String path : new String[] { "/vod/get", "/vod/get/7", "/vod/get;x=1", "/other" })
			assertEquals("200 user=user-vod", call("GET", path, vod));
		assertRefused("insufficient_scope", call("GET", "/channel/change", vod));
		String channel = token("channel", "ChangeChannel", 1, 1, 1);
		assertEquals("200 user=user-channel", call("GET", "/channel/change", channel));
		// A ChangeChannel token must be refused on every one of these variants, so the privilege
		// check must see through path parameters, subpaths, percent-encoding and doubled slashes.
		for (String path : new String[] { "/vod/get;x=1", "/vod/get/7", "/vod/%67et", "/vod//get" })
			assertRefused("insufficient_scope", call("GET", path, channel));
	}

	@Test
	public void unknownTokenIsInvalid() throws IOException {
		// No file named unknown exists in the temp directory, so the lookup finds nothing and the
		// token is expected to be reported invalid.
		assertRefused("invalid_token", call("GET", "/vod/get", "Bearer unknown"));
	}
}
