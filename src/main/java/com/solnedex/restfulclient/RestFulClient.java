/*
 * Wraps Apache HttpClient to send GET and POST requests to the server address held in
 * RestFulClientParameters, and decodes response bodies through pluggable RawInputHandler
 * strategies. The constructor builds one caching, pooled client with timeouts and HTTP/1.1. For
 * https it registers either the stock SSL factory or the nested FakeSocketFactory, whose TLS
 * context uses EasyX509TrustManager. Each public request method builds an HttpGet or HttpPost and
 * passes it to requestCore, which adds headers and gzip acceptance, runs the retry loop, reports
 * each failure to the optional delegate and fills a GenericResponse. GET methods turn a stored
 * failure into a RestFulException; POST methods return it inside the GenericResponse.
 */
package com.solnedex.restfulclient;

import android.net.Uri;
import android.net.http.AndroidHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apacheriversip.http.impl.client.cache.CacheConfig;
import org.apacheriversip.http.impl.client.cache.CachingHttpClient;

public class RestFulClient {
		
	private HttpClient client;
	/**
	 * These params are also attached to each GET, so per-request settings match the client's
	 * timeouts and protocol version.
	 */
	private HttpParams httpParams;	
	RestFulClientParameters clientParams;
	private RestFulClientDelegate delegate;	
	private static final ProtocolVersion PROTOCOL_VERSION = new ProtocolVersion("HTTP", 1, 1);	
	
	public static final String RESPONSE_ERROR_FORMAT = "RestFulClient - Fatal Error";
	
	public RestFulClient(RestFulClientParameters clientParams){
		this.clientParams = clientParams;
		httpParams = new BasicHttpParams();		
		// The connect timeout bounds opening the socket, and the socket timeout set next bounds
		// each wait for data; both are in milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, clientParams.getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(httpParams, clientParams.getConnectionSocketTimeout());
		
		HttpProtocolParams.setVersion(httpParams, PROTOCOL_VERSION);
		
		CacheConfig cacheConfig = new CacheConfig();
		// The caching layer stores no response larger than 2097152 bytes.
		cacheConfig.setMaxObjectSizeBytes(2097152) ;
		cacheConfig.setOverrideMaxAge(60);
		
		
		// With trustAll set, https goes through FakeSocketFactory; if constructing it throws, the
		// trace is printed and only http is registered.
		if(clientParams.trustAll()){		
			SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory
	                .getSocketFactory(), 80));
	        try{
	        	registry.register(new Scheme("https", new FakeSocketFactory(), 443));	        	
	        }
	        catch (Exception e)
			{
				e.printStackTrace();
			}
	        
	        // Layering matches the other branch: pooled thread-safe connection manager, then the
	        // retry handler, then caching outermost.
	        client = new CachingHttpClient(makeClientRetry(new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, registry), httpParams)), cacheConfig);			
		}
		else
		{
			SchemeRegistry schemeRegistry = new SchemeRegistry();
		    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));	    	
		    client = new CachingHttpClient(makeClientRetry(new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams)), cacheConfig);				
		}				
	}
	
	
	private DefaultHttpClient makeClientRetry(DefaultHttpClient defaultHttpClient)
	{
		// Allows up to 3 retries inside the client, even for requests already sent, within each
		// attempt of requestCore's own loop.
		defaultHttpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true) );
		return defaultHttpClient;
	}
	
	/**
	 * Sets the delegate notified of request errors (can be null)
	 * @param delegate
	 */
	public void setDelegate(RestFulClientDelegate delegate){
		this.delegate = delegate;
	}
	
	/**
	 * Runs once per failed attempt; anything the delegate throws is printed and swallowed, so the
	 * retry loop continues.
	 */
	private void reportRetry(Exception ex){
		if (this.delegate != null)
		{			
			try{
				delegate.onError(ex);
			}
			catch (Exception e)
			{
				e.printStackTrace();				
			}
		}
	}
	
	Uri.Builder t;
		
	public String getResponse(String request) throws RestFulException
	{
		    
		return getResponse(request, ConvertToStringInputHandler.instance);		
	}
	
	/**
	 * Unlike getResponse, the string is used as a full URI without the server address prefix, and
	 * the body comes back as raw bytes.
	 */
	public byte[] getResponseData(String request) throws RestFulException
	{
		HttpGet get = new HttpGet(URI.create(request));
		get.setParams(httpParams);
		GenericResponse<byte[]> response = requestCore(get, CopyToBytesInputHandler.instance);
		
		if(response.e != null)
		{
			throw new RestFulException(response.e);
		}
		
		return response.response;				
			
	}
	
	public <T> T getResponse(String request, RawInputHandler<T> inputHandler) throws RestFulException{
		   // The path is joined to the server address by plain concatenation, so the caller
		   // supplies any slash; URI.create throws IllegalArgumentException on malformed input
		   // before anything is sent.
		   HttpGet get = new HttpGet(URI.create(clientParams.getServerAddress() + request));	    		    
		   get.setParams(httpParams);
		   
		   GenericResponse<T> response = requestCore(get, inputHandler);
		   
		   // Only the final attempt's failure survives; non-2xx statuses are not failures, so an
		   // error body is returned as the result.
		   if(response.e != null)
		   {
			   throw new RestFulException(response.e);
		   }
		   
		   return response.response;	    		    
	}
	
	private <T> GenericResponse<T> requestCore(HttpUriRequest request, RawInputHandler<T> inputHandler){
		GenericResponse<T> genericResponse = new GenericResponse<T>();
		
		Map<String, String> headers = clientParams.getHeaders();
		// Client-wide headers are set after any the caller added, and setHeader replaces by name,
		// so they win a clash.
		populateHeaders(request, headers);
		
		// Asks for gzip; getUngzippedContent below unwraps the body when the server compresses it.
		AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
		
		int attempt = 0;
		
		// With retryAttempts 3 and two failures then a success, the delegate is called twice and e
		// ends null. With 0, the loop never runs, leaving response null, e null and status 0.
		while(attempt < clientParams.getRetryAttempts())
		{
			InputStream is = null;
			try {					
				HttpResponse response = client.execute(request);
				
				// The status is recorded before the body is read, so a read failure still leaves
				// the last response's status.
				genericResponse.statusCode = response.getStatusLine().getStatusCode();
																
				// An answer without a body, such as a 204, is read as an empty body.
				is  = response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : AndroidHttpClient.getUngzippedContent(response.getEntity());				
				genericResponse.response =  inputHandler.acceptRawInput(is);
				genericResponse.e = null;		
				break;				
				
			}
			catch (Exception e){
				// Each failure replaces the previous one.
				genericResponse.e = e;
				// Closing the body releases its pooled connection, which a failed read leaves held.
				if (is != null) try { is.close(); } catch (IOException x) { }
				reportRetry(e);
			}
			attempt++;
		}		
		
		return genericResponse;
	}
	
	
	
	private void populateHeaders(HttpUriRequest request, Map<String, String> headers)
	{
		if(headers != null)
		{
			for (Map.Entry<String, String> entry : headers.entrySet())
			{
				request.setHeader(entry.getKey(), entry.getValue());
			}	
		}
	}
	
	
	public GenericResponse<String> postResponse(String url, Map<String, String> headers)
	{
		return postResponse(url, null, ConvertToStringInputHandler.instance,  headers);		
	}
	
	public GenericResponse<String> postResponse(String url, String jsonPostBody){
		return postResponse(url, jsonPostBody, ConvertToStringInputHandler.instance, null);		
	}
	
	public <T> GenericResponse<T> postResponse(String url,  String jsonPostBody,  RawInputHandler<T> inputHandler, Map<String, String> headers){
		
		GenericResponse<T> response;				
		
		try {
			HttpPost post = new HttpPost(URI.create(clientParams.getServerAddress() + url));
			
			// A null body sends the POST without an entity; JSON text is encoded as UTF-8.
			if(jsonPostBody != null){
				HttpEntity body = new StringEntity(jsonPostBody, "UTF-8");
				post.setEntity(body);
			}
			
			
			// Setting this before the caller's headers lets a caller-supplied Content-type replace
			// it, and client-wide headers then replace both.
			post.setHeader("Content-type", "application/json");			
						
			populateHeaders(post, headers);
			
			response = requestCore(post, inputHandler);
		}
		catch (Exception e) 
		{
			// Failures while building the request, such as a malformed URI, never reach
			// requestCore, so the delegate is not told and statusCode stays 0.
			response = new GenericResponse<T>();
			response.e = e;					
		} 
		
		return response;	

	}
		
	/**
	 * Follows the postResponse flow but always sends the body as text/plain and adds only the
	 * client-wide headers.
	 */
	public GenericResponse<String> postSimpleText(String url, String simpleBody)
	{

		GenericResponse<String> response;				

		try
		{
			HttpPost post = new HttpPost(URI.create(clientParams.getServerAddress() + url));
			
			HttpEntity body = new StringEntity(simpleBody, "UTF-8");
			post.setEntity(body);
			post.setHeader("Content-type", "text/plain");			
						
			response = requestCore(post, ConvertToStringInputHandler.instance);
		}
		catch (Exception e) 
		{
			response = new GenericResponse<String>();
			response.e = e;					
		} 
		
		return response;		
	}
	
	
/**
 * Holds the outcome of one request: e is the last failure or null on success, response is the
 * decoded body, and statusCode is the last HTTP status, or 0 if none arrived.
 */
public static class GenericResponse<T>
{
	public Exception e;
	public T response;
	public int statusCode;	
}
	
	private static class ConvertToStringInputHandler implements RawInputHandler<String>
	{
		public static final ConvertToStringInputHandler instance = new ConvertToStringInputHandler();
		/**
		 * Appends the platform line separator after every line, the last one included. With
		 * separator \n, a body a\r\nb becomes a\nb\n, and an empty body gives an empty string.
		 */
		public String acceptRawInput(InputStream rawInput) throws Exception			           
		{
				    InputStreamReader reader = new InputStreamReader(rawInput, Charset.forName("UTF-8"));
				    BufferedReader buffer = new BufferedReader(reader);
				    
				    
				    StringBuilder b = new StringBuilder(4096);
				    String line = buffer.readLine(); 
				    String newLine = System.getProperty("line.separator");
				    
			        while (line != null)
			        {
			        		    
			            b.append(line);
			            b.append(newLine);
			            line = buffer.readLine();
			        }
			        		        
			        return b.toString();
		}		
	}
	
	/**
	 * Any exception this throws counts as a failed attempt and triggers another try.
	 */
	public static interface RawInputHandler<T>
	{
		public T acceptRawInput(InputStream rawInput) throws Exception;		
	}
	
	private static class CopyToBytesInputHandler implements RawInputHandler<byte[]>
	{
		public static final CopyToBytesInputHandler instance = new CopyToBytesInputHandler();
		
		public byte[] acceptRawInput(InputStream rawInput) throws Exception
		{
			byte[]buffer = new byte[4096];
			ByteArrayOutputStream result = new ByteArrayOutputStream(4096);
			
			int readLength = 0;
			// Loops until read returns -1; a read of 0 bytes writes nothing and tries again, and a
			// 10000-byte body needs at least three reads.
			while(readLength != -1)
			{
				readLength = rawInput.read(buffer);
				if(readLength > 0)
				{			
					result.write(buffer, 0, readLength);					
				}				
			}
			
			return result.toByteArray();						
		}		
	}
	
	
	
	/*
	 *  Custom socket factory for https connections that uses EasyX509TrustManager
	 */
	private static class FakeSocketFactory extends SSLSocketFactory
		{

		//define the SSL context		
		private SSLContext sslcontext = null;
		
		// インスタンス生成
		public FakeSocketFactory() throws Exception {
			// The parent gets a null KeyStore; the overridden createSocket methods take their
			// sockets from the context built below.
			super((KeyStore) null);				
		}		
		
		private static SSLContext createEasySSLContext() throws IOException
		{
			try
			{
				// Built on first call to getSSLContext and then reused for every socket.
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null,
						new TrustManager[]{new EasyX509TrustManager(null)}, null);
				return context;
			}
			catch(Exception e)
			{
				// Any setup failure becomes an IOException carrying only the message, so callers
				// see a connection error.
				throw new IOException(e.getMessage());
			}
		}
		
		private SSLContext getSSLContext() throws IOException
		{
			if(this.sslcontext == null)
				this.sslcontext = createEasySSLContext();
			return this.sslcontext;
		}
		
		
		@Override			
		public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
				throws IOException, UnknownHostException, ConnectTimeoutException
		{
				int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
				int soTimeout = HttpConnectionParams.getSoTimeout(params);				
				InetSocketAddress remoteAddress = new InetSocketAddress(host, port);				
				// Reuses the socket passed in, or makes an unconnected one from the TLS context; a
				// non-SSL socket fails the cast.
				SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
				
				// Binds locally only when an address or a positive port is given; a negative port
				// becomes 0, so the system picks one.
				if(localAddress != null || localPort > 0)
				{					
					if (localPort < 0)
					    localPort = 0;
					
					InetSocketAddress localSocketaddress = new InetSocketAddress(localAddress,  localPort);					
				    sslsock.bind(localSocketaddress);					
				}
										
				sslsock.connect(remoteAddress, connTimeout);								
				sslsock.setSoTimeout(soTimeout);					
				return verifyHostname(sslsock, host);											
		}
		
		/**
		 * Checks the host against the certificate with the inherited verifier, and closes the
		 * socket before rethrowing on a mismatch.
		 */
		private Socket verifyHostname(Socket socket, String host) throws IOException
		{
			if (getHostnameVerifier() != null)
			{
				try
				{
					getHostnameVerifier().verify(host, (SSLSocket) socket);
				}
				catch (IOException e)
				{
					try { socket.close(); } catch (IOException x) { }
					throw e;
				}
			}
			return socket;
		}
		
		
		// overriden methods to create sockets from the ssl context
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
		{
		 return verifyHostname(getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose), host);
		}
		@Override
		public Socket createSocket() throws IOException {
		 return getSSLContext().getSocketFactory().createSocket();
		}
		
		@Override
		public boolean isSecure(Socket socket) throws IllegalArgumentException
		{
			 // Every socket from this factory is reported as secure, whatever is passed in.
			 return true;
		}
		
	
	@Override
		public boolean equals( Object obj )
		{
			// All instances compare equal and share one hash code.
			return ( ( obj != null ) && obj.getClass().equals( FakeSocketFactory.class ) );
		}
		@Override
		public int hashCode()
		{
			return FakeSocketFactory.class.hashCode();
		}		
	}

	
	
	/** 
	 * Server certificate chains are checked by the default trust manager
	 *
	 */
	private static class EasyX509TrustManager implements X509TrustManager {
	    private X509TrustManager standardTrustManager = null;
	 
	    /**
	     * Constructor for EasyX509TrustManager.
	     */
	     public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
	         super();
	         // A null keystore makes the factory load the platform's default trust store; the
	         // first manager returned is cast to X509TrustManager.
	         TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	         factory.init(keystore);
	         TrustManager[] trustmanagers = factory.getTrustManagers();
	         // An empty result raises NoSuchAlgorithmException, which createEasySSLContext turns
	         // into an IOException.
	         if (trustmanagers.length == 0) {
	             throw new NoSuchAlgorithmException("no trust manager found");
	         }
	         this.standardTrustManager = (X509TrustManager)trustmanagers[0];
	     }
	    
	        public void checkClientTrusted(X509Certificate[] certificates,String authType) throws CertificateException 
	        {
	            this.standardTrustManager.checkClientTrusted(certificates, authType);
	        }
	      
	        public void checkServerTrusted(X509Certificate[] certificates,String authType) throws CertificateException 
	        {
	        	this.standardTrustManager.checkServerTrusted(certificates, authType);
	        }
	     
	        public X509Certificate[] getAcceptedIssuers() 
	        {
	        	 return this.standardTrustManager.getAcceptedIssuers();
	        }	 
	    }	
}
