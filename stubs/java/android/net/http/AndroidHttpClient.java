// Stand-in for android.net.http.AndroidHttpClient, which left the platform at API 23 and so is not
// in android-all 35: a working replacement, a thread-safe DefaultHttpClient of httpclient 4.0.3
// that sends the given user agent, with the platform class's gzip helpers.
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {
	private AndroidHttpClient(ClientConnectionManager connectionManager, HttpParams params) {
		super(connectionManager, params);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(params, userAgent);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// Unlike the platform class, which sets 60-second timeouts and turns redirects off, no
		// timeouts are set here and redirects stay on.
		return new AndroidHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
	}

	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	/** The entity's content, unwrapped when its Content-Encoding is gzip. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream content = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (content != null && encoding != null && encoding.getValue().contains("gzip")) {
			return new GZIPInputStream(content);
		}
		return content;
	}
}
