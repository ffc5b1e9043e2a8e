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
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Passes every HttpClient call to an Apache httpclient 4.5 client built with the builder's
 * defaults, so requests follow redirects and ask for compressed responses that are unpacked on
 * arrival; the Android class turns redirects off and leaves gzip to the caller.
 */
public final class AndroidHttpClient implements HttpClient {
	private static final int TIMEOUT_MS = 60 * 1000;

	private final CloseableHttpClient mClient;

	private AndroidHttpClient(CloseableHttpClient client) {
		mClient = client;
	}

	/**
	 * A thread-safe client on a pool of connections. HTTPS goes through the JVM's default
	 * SSLSocketFactory (javax.net.ssl.trustStore and keyStore): httpclient's own
	 * SSLConnectionSocketFactory can't load beside the older org.apache.http.conn.ssl classes that
	 * the Android platform jar holds.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(TIMEOUT_MS)
				.setSocketTimeout(TIMEOUT_MS)
				.build();
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new TlsSocketFactory())
				.build();
		return new AndroidHttpClient(HttpClientBuilder.create()
				.useSystemProperties()
				.setConnectionManager(new PoolingHttpClientConnectionManager(registry))
				.setUserAgent(userAgent)
				.setDefaultRequestConfig(config)
				.build());
	}

	/** TLS over a connected socket, with the host name checked against the server's certificate. */
	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
		private final HostnameVerifier mVerifier = new DefaultHostnameVerifier();

		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			Socket s = socket != null ? socket : createSocket(context);
			if (local != null)
				s.bind(local);
			s.connect(remote, timeout);
			return createLayeredSocket(s, host.getHostName(), remote.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			ssl.startHandshake();
			if (!mVerifier.verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("certificate does not match " + target);
			}
			return ssl;
		}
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
