/*
 * Stand-in for the maker's app server, written for this project: the API host's
 * GetConfigXML.api (an app code to its app) and the log host's LogActions.api (usage logs), which
 * can't be had. It serves both over HTTPS on the JDK's HTTP server, with the self-signed
 * certificate for localhost that the build makes with keytool (target/localhost.p12).
 *
 * GetConfigXML.api?applicationcode=CODE answers with the file CODE.xml of the folder it is given,
 * as escaped text in <api_result><value><result>, the shape DownloadAppHandler reads: either an
 * <rfapp id=".." appkey=".." appurl=".."/> that points at the app, or the app's RFML itself. An
 * unknown code gets an <api_result> without a result. LogActions.api appends each posted log
 * XML to LogActions.log in the same folder.
 *
 * Run it in its own JVM (Robolectric's Conscrypt provider breaks the JDK's server-side TLS):
 * java -cp target/classes com.dalrilio.appserver.AppServer PORT FOLDER   (PORT 0: any free one)
 */
package com.dalrilio.appserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AppServer {
	private static File sFolder;

	public static void main(String[] args) throws Exception {
		sFolder = new File(args[1]);
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("target/localhost.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/v2/Application/GetConfigXML.api", AppServer::getConfigXML);
		server.createContext("/v2/Application/LogActions.api", AppServer::logActions);
		server.start();
		System.out.println("app server stand-in on localhost:" + server.getAddress().getPort() + " answering from " + sFolder);
	}

	private static void getConfigXML(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String code = query == null ? "" : query.replaceAll("^(?:.*&)?applicationcode=([^&]*).*$", "$1");
		File app = new File(sFolder, code + ".xml");
		String result;
		if (code.matches("[0-9A-Za-z_-]+") && app.isFile()) {
			String text = new String(Files.readAllBytes(app.toPath()), StandardCharsets.UTF_8);
			result = "<value><result>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</result></value>";
		}
		else
			result = "<error>unknown application code " + code.replaceAll("[^0-9A-Za-z_-]", "") + "</error>";
		answer(exchange, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><api_result>" + result + "</api_result>");
	}

	private static void logActions(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		synchronized (AppServer.class) {
			try (OutputStream out = new FileOutputStream(new File(sFolder, "LogActions.log"), true)) {
				out.write(body);
			}
		}
		answer(exchange, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><api_result><value>OK</value></api_result>");
	}

	private static void answer(HttpExchange exchange, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
