/*
 * Starts one embedded Jetty server that serves the web application from src/main/webapp and gives
 * tests helpers to reach it. bean looks up objects in the application's Spring context, sql runs
 * statements through its DataSource, and post sends a multipart request with Basic authentication
 * and wraps the reply in an Answer. start must run before any other helper, because webapp and
 * port are set only there. Later calls to start return at once, so every test class can call it in
 * @BeforeClass and share the same server. The file, zip and unzip helpers build upload payloads
 * and read archive replies.
 */
package com.alsabex.form;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Runs the web application as web.xml joins it (Spring context, Spring Security, Struts filter,
 * FormListener) in an embedded Jetty on the MariaDB stand-in, and posts to it over HTTP.
 */
public abstract class FormTestSupport {
	/**
	 * Shared by every subclass; it stays null until start runs, and the null check is what makes
	 * repeated start calls return early.
	 */
	private static Server server;
	private static WebAppContext webapp;
	private static int port;

	/**
	 * Synchronized so two test classes starting at the same moment cannot build two servers.
	 */
	protected static synchronized void start() throws Exception {
		if (server != null)
			return;
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Listens on loopback only; post connects to the same address.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		webapp = new WebAppContext("src/main/webapp", "/");
		// Classes on the test classpath win over the webapp's own, so the webapp and the test
		// share one copy of each class, which bean lookups by Class rely on.
		webapp.setParentLoaderPriority(true);
		// A webapp that fails to start makes server.start throw, so start fails instead of leaving
		// a server that answers with errors.
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		// Read after start, because the connector binds only then and no port was set on it.
		port = connector.getLocalPort();
	}

	/**
	 * Throws IllegalStateException when no root web application context exists, for example before
	 * start.
	 */
	protected static <T> T bean(Class<T> type) {
		return WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext()).getBean(type);
	}

	protected static void sql(String... statements) throws Exception {
		try (Connection conn = bean(DataSource.class).getConnection(); Statement st = conn.createStatement()) {
			for (String s : statements) {
				try {
					st.execute(s);
				} catch (Exception ex) {
					// A failure is ignored only for statements starting with upper-case DROP, so
					// cleanup can drop objects that may not exist. Any other failure is rethrown
					// and skips the remaining statements.
					if (!s.startsWith("DROP"))
						throw ex;
				}
			}
		}
	}

	/** An HTTP answer. */
	protected static class Answer {
		public int status;
		public String contentType;
		public byte[] body;

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public boolean isError() {
			// Exact match, so a content type carrying a charset suffix would not count as an
			// error.
			return "application/strong-form-exception".equals(contentType);
		}
	}

	/**
	 * Takes alternating key and value arguments. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException. A repeated
	 * key keeps its first position but takes the later value. Insertion order sets the order of
	 * the posted parts.
	 */
	protected static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2)
			map.put((String) keyValues[i], keyValues[i + 1]);
		return map;
	}

	/** POSTs the parameters as multipart parts; a File value becomes a file part. */
	protected static Answer post(String path, Map<String, Object> params) throws Exception {
		return post(path, params, "form:form");
	}

	protected static Answer post(String path, Map<String, Object> params, String user) throws Exception {
		// A random UUID serves as the boundary, so it is not expected to appear inside any part's
		// data.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// A null user sends no Authorization header at all.
		if (user != null)
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream os = conn.getOutputStream()) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				// Names and file names go into the header as given, without escaping.
				StringBuilder head = new StringBuilder("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey()).append('"');
				byte[] data;
				if (e.getValue() instanceof File) {
					head.append("; filename=\"").append(((File) e.getValue()).getName()).append("\"\r\nContent-Type: application/octet-stream");
					data = Files.readAllBytes(((File) e.getValue()).toPath());
				} else {
					// A null value is posted as the text null.
					data = String.valueOf(e.getValue()).getBytes(StandardCharsets.UTF_8);
				}
				// Each part is its header, a blank line, the data, then CRLF before the next
				// boundary.
				os.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
				os.write(data);
				os.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			os.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		Answer answer = new Answer();
		answer.status = conn.getResponseCode();
		answer.contentType = conn.getContentType();
		// getInputStream throws for status 400 and above, so the error stream is read instead;
		// when it is null the body is left empty.
		InputStream is = answer.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		answer.body = is == null ? new byte[0] : read(is);
		return answer;
	}

	/** formHandler.action with the given formAction. */
	protected static Answer form(String formAction, Object... keyValues) throws Exception {
		return post("formHandler.action?formAction=" + URLEncoder.encode(formAction, "UTF-8"), params(keyValues));
	}

	protected static byte[] read(InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		// Reading stops at end of stream (-1), and the stream is closed afterwards.
		while ((len = is.read(buffer)) > 0)
			baos.write(buffer, 0, len);
		is.close();
		return baos.toByteArray();
	}

	protected static File file(String name, byte[] content) throws Exception {
		// A fresh directory for each call lets the same name be used many times, and post sends
		// file.getName() as the filename.
		File dir = Files.createTempDirectory("form").toFile();
		File file = new File(dir, name);
		Files.write(file.toPath(), content);
		return file;
	}

	protected static File file(String name, String content) throws Exception {
		return file(name, content.getBytes(StandardCharsets.UTF_8));
	}

	protected static byte[] zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(baos)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				zos.putNextEntry(new ZipEntry(e.getKey()));
				zos.write(e.getValue());
				zos.closeEntry();
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Entries come back in archive order; a repeated entry name keeps only its last content.
	 */
	protected static Map<String, byte[]> unzip(byte[] data) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		try (ZipInputStream zis = new ZipInputStream(new java.io.ByteArrayInputStream(data))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int len;
				while ((len = zis.read(buffer)) > 0)
					baos.write(buffer, 0, len);
				entries.put(entry.getName(), baos.toByteArray());
			}
		}
		return entries;
	}
}
