/*
 * Integration tests that start an embedded Jetty with the project's web.xml, serving a temporary
 * web-app folder that holds an rdDownload directory, and fetch files from it over HTTP. Each test
 * writes files into that directory, requests them with or without a session cookie, and checks the
 * status, headers, body and which files remain afterwards. start runs before each test and stop
 * after it, so every test gets a fresh server, folder and base URL.
 */
package com.valtero.downloadsec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the servlet through src/main/webapp/WEB-INF/web.xml in an embedded Jetty whose web app is a temporary folder. */
public class rdDownloadSecTest {
	/**
	 * A 32-character value used as the random part of rddl file names; the "-short" case shows
	 * that a part of another length is refused.
	 */
	private static final String kRandom32 = "0123456789abcdef0123456789abcdef";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Server server;
	private WebAppContext context;
	private File fDownloadDir;
	private String strBaseURL;

	@Before
	public void start() throws Exception {
		File fApp = tmp.newFolder("app");
		fDownloadDir = new File(fApp, "rdDownload");
		fDownloadDir.mkdir();
		// Port 0 lets the operating system pick a free loopback port, which the base URL reads
		// back from the first connector.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		context = new WebAppContext();
		context.setContextPath("/");
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		context.setResourceBase(fApp.getPath());
		context.setTempDirectory(tmp.newFolder("work"));
		server.setHandler(context);
		server.start();
		strBaseURL = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/rdDownload/";
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private File write(File fDir, String strName, String strText) throws IOException {
		return Files.write(new File(fDir, strName).toPath(), strText.getBytes("ISO-8859-1")).toFile();
	}

	private HttpURLConnection request(String strName, String strCookie, String strMethod) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)new URL(strBaseURL + strName).openConnection();
		conn.setRequestMethod(strMethod);
		if( strCookie != null ) {
			conn.setRequestProperty("Cookie", strCookie);
		}
		// Reading the response code sends the request and reads the headers here, so callers can
		// check 403 replies without an exception from this helper.
		conn.getResponseCode();
		return conn;
	}

	private String body(HttpURLConnection conn) throws IOException {
		// Decoding as ISO-8859-1 maps bytes back one-to-one, so bodies compare exactly with the
		// strings given to write.
		return new String(IOUtils.toByteArray(conn.getInputStream()), "ISO-8859-1");
	}

	/** Asking for some rddl file starts a session; returns its cookie. */
	private String newSession() throws IOException {
		// Only the Set-Cookie header matters here; the status of this request for a file that does
		// not exist is not checked.
		String strSetCookie = request("rddlnobody-" + kRandom32 + ".pdf", null, "GET").getHeaderField("Set-Cookie");
		// Keeps just the name=value pair before the first ';', dropping attributes such as Path.
		return strSetCookie.substring(0, strSetCookie.indexOf(';'));
	}

	private String sessionId(String strCookie) {
		// Takes the text between '=' and the first '.', e.g. "JSESSIONID=abc.node0" gives "abc",
		// which is the id that rddl and rdDL file names carry.
		return strCookie.substring(strCookie.indexOf('=') + 1, strCookie.indexOf('.'));
	}

	@Test
	public void sharedFileGoesOutByteForByteByGetAndPostFromTheWebAppsFolder() throws Exception {
		byte[] aData = new byte[256];
		// Every byte value from 0 to 255 appears once, so any character translation on the way out
		// would change the body.
		for( int i = 0; i < aData.length; i++ ) {
			aData[i] = (byte)i;
		}
		Files.write(new File(fDownloadDir, "report.pdf").toPath(), aData);
		for( String strMethod : new String[] { "GET", "POST" } ) {
			HttpURLConnection conn = request("report.pdf", null, strMethod);
			assertEquals(200, conn.getResponseCode());
			assertEquals("application/pdf", conn.getContentType());
			assertEquals(aData.length, conn.getContentLength());
			assertArrayEquals(aData, IOUtils.toByteArray(conn.getInputStream()));
		}
	}

	@Test
	public void textFilesGoOutWithoutTheirByteOrderMark() throws Exception {
		// On disk this is 3 mark bytes plus 8 content bytes, 11 in all; the expected length of 8
		// shows that only the mark is dropped.
		write(fDownloadDir, "data.csv", "\u00ef\u00bb\u00bfa,b\r\n1,2");
		HttpURLConnection conn = request("data.csv", null, "GET");
		assertEquals(8, conn.getContentLength());
		assertEquals("a,b\r\n1,2", body(conn));

		// No byte order mark here, and the single byte E9 must come back unchanged.
		write(fDownloadDir, "data.xml", "<a>\u00e9</a>");
		conn = request("data.xml", null, "GET");
		assertTrue(conn.getContentType().startsWith("text/xml"));
		assertEquals("<a>\u00e9</a>", body(conn));
	}

	@Test
	public void sessionReportIsServedToItThenDeletedWithItsImages() throws Exception {
		String strCookie = newSession();
		String strSessionID = sessionId(strCookie);
		File fReport = write(fDownloadDir, "rddl" + strSessionID + "-" + kRandom32 + ".pdf", "report");
		File fOwnImage = write(fDownloadDir, "rdDL" + strSessionID + "-x.png", "png");
		// An image named for a different session id, which must survive the cleanup.
		File fOtherImage = write(fDownloadDir, "rdDLnode0other-x.png", "png");

		HttpURLConnection conn = request(fReport.getName(), strCookie, "GET");
		assertEquals(200, conn.getResponseCode());
		assertEquals("report", body(conn));
		// the servlet deletes after the response is complete
		for( int i = 0; i < 50 && (fReport.exists() || fOwnImage.exists()); i++ ) {
			Thread.sleep(100);
		}
		assertFalse(fReport.exists());
		assertFalse(fOwnImage.exists());
		assertTrue(fOtherImage.exists());
	}

	@Test
	public void otherSessionsReportWrongLengthAndPathOutsideAreRefused() throws Exception {
		String strCookie = newSession();
		// A second newSession yields another session's id, so this report belongs to someone else
		// and must be refused and left in place.
		File fOthers = write(fDownloadDir, "rddl" + sessionId(newSession()) + "-" + kRandom32 + ".pdf", "theirs");
		assertEquals(403, request(fOthers.getName(), strCookie, "GET").getResponseCode());
		assertTrue(fOthers.exists());

		// "short" stands where the 32-character random part belongs.
		File fShort = write(fDownloadDir, "rddl" + sessionId(strCookie) + "-short.pdf", "short");
		assertEquals(403, request(fShort.getName(), strCookie, "GET").getResponseCode());

		File fOutside = write(tmp.getRoot(), "outside.pdf", "secret");
		// The link lies inside rdDownload but points to a file above the web-app folder.
		Files.createSymbolicLink(new File(fDownloadDir, "link.pdf").toPath(), fOutside.toPath());
		assertEquals(403, request("link.pdf", null, "GET").getResponseCode());
	}

	@Test
	public void appPathComesFromTheInitParameterOrElseTheWebAppsRealPath() throws Exception {
		// requests at the same time each find the web app's folder
		write(fDownloadDir, "here.pdf", "here");
		// 2000 requests spread over 32 threads run at once, and every one must find the file.
		ExecutorService pool = Executors.newFixedThreadPool(32);
		Callable<String> fetch = () -> body(request("here.pdf", null, "GET"));
		for( Future<String> futureBody : pool.invokeAll(Collections.nCopies(2000, fetch)) ) {
			assertEquals("here", futureBody.get());
		}
		pool.shutdown();

		File fOtherDownloadDir = tmp.newFolder("elsewhere", "rdDownload");
		write(fOtherDownloadDir, "only-there.pdf", "there");
		// The parameter names the folder that contains rdDownload, just as the web-app folder
		// does, so afterwards only the file under elsewhere is served.
		context.getServletHandler().getServlet("rdDownloadSec").setInitParameter("paramFilePathToApp", fOtherDownloadDir.getParent());
		assertEquals("there", body(request("only-there.pdf", null, "GET")));
	}
}
