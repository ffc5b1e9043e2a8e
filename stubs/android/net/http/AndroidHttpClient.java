/*
 * Plain stand-in for android.net.http.AndroidHttpClient, written for this project. The class was
 * removed from Android (API 23) and is not served by any package registry apart from a whole old
 * platform jar, so this one hands every call on to Apache httpclient 4.5.
 */
package android.net.http;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

public final class AndroidHttpClient implements HttpClient {
	private static final int TIMEOUT_MS = 60 * 1000;

	private final CloseableHttpClient mClient;

	private AndroidHttpClient(CloseableHttpClient client) {
		mClient = client;
	}

	/**
	 * A thread-safe client. Given no connection manager, the builder makes a
	 * PoolingHttpClientConnectionManager, and useSystemProperties() sets it up from the system
	 * properties (javax.net.ssl.trustStore and keyStore, proxies, http.maxConnections).
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(TIMEOUT_MS)
				.setSocketTimeout(TIMEOUT_MS)
				.build();
		return new AndroidHttpClient(HttpClientBuilder.create()
				.useSystemProperties()
				.setUserAgent(userAgent)
				.setDefaultRequestConfig(config)
				.build());
	}

	/**
	 * Closes the connections; a failure to close them is ignored.
	 */
	public void close() {
		try {
			mClient.close();
		} catch (IOException e) {
		}
	}

	@Deprecated
	public HttpParams getParams() {
		return mClient.getParams();
	}

	@Deprecated
	public ClientConnectionManager getConnectionManager() {
		return mClient.getConnectionManager();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		return mClient.execute(request, context);
	}

	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
		return mClient.execute(target, request);
	}

	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
		return mClient.execute(target, request, context);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
		return mClient.execute(request, handler);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException {
		return mClient.execute(request, handler, context);
	}

	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler) throws IOException {
		return mClient.execute(target, request, handler);
	}

	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException {
		return mClient.execute(target, request, handler, context);
	}
}
