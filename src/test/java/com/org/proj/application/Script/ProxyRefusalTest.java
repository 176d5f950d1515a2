/*
 * Runs the release and regression jobs through a local HttpServer acting as their proxy. Each
 * request address is decoded; if a text in refusals occurs in it, that text is removed and the
 * reply is 407 with no body, otherwise the request is sent straight to its own address and the
 * status and body are copied back. A test adds a text just before its job, so one matching request
 * is refused and later ones pass.
 */
package com.org.proj.application.Script;

import static com.org.proj.application.Script.RallyTestSupport.column;
import static com.org.proj.application.Script.RallyTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/*
 * Jobs 1 and 5 through a proxy on this machine that refuses the first request whose address holds
 * a given text with 407 Proxy Authentication Required, and passes the others on to the Rally stand-in
 */
class ProxyRefusalTest {

	static HttpServer proxy;
	/**
	 * A text refuses one request only, and several texts matching one address are all used up by
	 * that request.
	 */
	static List<String> refusals = new ArrayList<String>();
	static StringWriter log = new StringWriter();

	@BeforeAll
	static void start() throws Exception {
		proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		proxy.createContext("/", exchange -> {
			// Decoding lets a text with spaces and parentheses, such as (FormattedID = TF5510),
			// match the percent-encoded query.
			String address = URLDecoder.decode(exchange.getRequestURI().toString(), StandardCharsets.UTF_8);
			if (refusals.removeIf(address::contains)) {
				exchange.sendResponseHeaders(407, -1);
			} else {
				// The request URI holds the full target address, as clients send it to a proxy, so
				// toURL works; NO_PROXY keeps the forwarded call direct.
				HttpURLConnection rally = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
				byte[] reply = rally.getInputStream().readAllBytes();
				exchange.sendResponseHeaders(rally.getResponseCode(), reply.length);
				exchange.getResponseBody().write(reply);
			}
			exchange.close();
		});
		proxy.start();
		// The proxy is started first because its port, picked from 0, is known only after binding.
		RallyTestSupport.start("setProxy=true", "rallyProxy=http://localhost:" + proxy.getAddress().getPort(),
				"timeDurationBetweenRetryInMinutes=0");
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
	}

	@AfterAll
	static void stop() {
		RallyTestSupport.stop();
		proxy.stop(0);
	}

	@Test
	void releaseReportKeepsTheInitiativesOfARetriedQuery() throws Exception {
		refusals.add("/portfolioitem/initiative.js");
		RetrieveRallyDataForAHMProject.main(new String[0]);
		// Empty shows the initiative query reached the proxy and was refused once.
		assertTrue(refusals.isEmpty());
		assertEquals(new TreeSet<String>(List.of("I101", "I102")), column(rows("references/RallyReport.xlsx", "Release 2026.1"), "Initiative ID"));
	}

	@Test
	void regressionReportLogsTheFoldersWhoseQueriesFail() throws Exception {
		refusals.add("/testfolder/5512/TestCases");
		GenerateRegressionResultsFromRally.main(new String[] { "TF5510" });
		assertTrue(log.toString().contains("ERROR - Error occurred while retrieving the test cases of test folder TF5512"), log.toString());
		// log still holds the first run's lines; this check looks for the new TF5510 message.
		refusals.add("(FormattedID = TF5510)");
		GenerateRegressionResultsFromRally.main(new String[] { "TF5510" });
		assertTrue(log.toString().contains("ERROR - Error occurred while retrieving the regression details of test folder TF5510"), log.toString());
	}
}
