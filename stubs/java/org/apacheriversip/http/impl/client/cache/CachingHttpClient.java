// Stand-in for the app maker's renamed copy of Apache's httpclient-cache client
// (org.apacheriversip.http.impl.client.cache.CachingHttpClient), which is not served: a working
// replacement, Apache httpclient-cache 4.1's CachingHttpClient (it runs beside httpclient 4.0.3)
// over a backend whose answers, where the config sets overrideMaxAge, say they are fresh for that
// many seconds. So GET answers are kept that long, within the object size and entry count set,
// and served again without a request; everything else passes through.
package org.apacheriversip.http.impl.client.cache;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class CachingHttpClient extends org.apache.http.impl.client.cache.CachingHttpClient {
	public CachingHttpClient(HttpClient backend, CacheConfig config) {
		super(config.getOverrideMaxAge() > 0 ? new MaxAgeOverride(backend, config.getOverrideMaxAge()) : backend,
				config);
	}

	/**
	 * The backend as Apache's cache sees it: each answer gets "Cache-Control: max-age=N" (the cache
	 * itself keeps only GET answers). The cache calls only getParams, getConnectionManager and
	 * execute(HttpHost, HttpRequest, HttpContext).
	 */
	private static class MaxAgeOverride implements HttpClient {
		private final HttpClient backend;
		private final int maxAge;

		MaxAgeOverride(HttpClient backend, int maxAge) {
			this.backend = backend;
			this.maxAge = maxAge;
		}

		@Override
		public HttpParams getParams() {
			return backend.getParams();
		}

		@Override
		public ClientConnectionManager getConnectionManager() {
			return backend.getConnectionManager();
		}

		@Override
		public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
			HttpResponse response = backend.execute(target, request, context);
			response.setHeader("Cache-Control", "max-age=" + maxAge);
			return response;
		}

		@Override
		public HttpResponse execute(HttpUriRequest request) {
			// This and the other execute forms throw here, unlike a working HttpClient. Only the
			// three methods the cache calls are passed through.
			throw new UnsupportedOperationException();
		}

		@Override
		public HttpResponse execute(HttpUriRequest request, HttpContext context) {
			throw new UnsupportedOperationException();
		}

		@Override
		public HttpResponse execute(HttpHost target, HttpRequest request) {
			throw new UnsupportedOperationException();
		}

		@Override
		public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) {
			throw new UnsupportedOperationException();
		}

		@Override
		public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler,
				HttpContext context) {
			throw new UnsupportedOperationException();
		}

		@Override
		public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler) {
			throw new UnsupportedOperationException();
		}

		@Override
		public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
				HttpContext context) {
			throw new UnsupportedOperationException();
		}
	}
}
