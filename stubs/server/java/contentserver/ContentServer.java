/*
 * Serves the app's HTTP calls on the loopback address: exchange records each request for recorded
 * and clearRecorded, then route dispatches by path to generated PNGs, HTML pages, the Twitter
 * OAuth and REST handlers, social registration, or the content GETs and fixed 204 POST answers.
 * Content answers are maps built from the loaded data, with times counted back from the start
 * moment, and Jackson writes them out before "{server}" is replaced. One counter numbers request
 * tokens, verifiers, access tokens, social keys and status ids. A Twitter token can be registered
 * only after the OAuth flow here has issued it, and any thrown exception becomes a 500 with its
 * text.
 */
package contentserver;

// Stand-in for the app's content server, its static and social hosts, and the Twitter endpoints
// twitter4j calls. Every answer is computed from stubs/server/data/riversip-data.json (times in it
// are minutes before the server started; "{server}" in it is replaced by this server's url).
// Paths arrive as the app forms them: <host path>/<API path>, the social host's path starting with
// "social/"; the Twitter stand-in lives under /twitter/.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class ContentServer {

	public static class Recorded {
		public final String method;
		public final String path;
		public final Map<String, String> headers;
		public final String body;

		Recorded(String method, String path, Map<String, String> headers, String body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + " " + headers + " " + body;
		}
	}

	private static class Response {
		final int status;
		final String type;
		final byte[] body;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static final String CLUSTER_NOT_FOUND = "Error - cluster was not found";
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern THUMB_SIZE = Pattern.compile("_(\\d+)_(\\d+)\\.");

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode data;
	private final long started = System.currentTimeMillis();
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final List<Recorded> recorded = Collections.synchronizedList(new ArrayList<Recorded>());
	private final AtomicLong counter = new AtomicLong(1);
	/** serverKey -> {networkName, userName}, and networkName + accessToken -> serverKey. */
	private final Map<String, String[]> socialUsers = new ConcurrentHashMap<String, String[]>();
	private final Map<String, String> socialKeys = new ConcurrentHashMap<String, String>();
	/** Twitter: request token -> callback, request token -> verifier, access tokens issued. */
	private final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	private final Set<String> accessTokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private ContentServer(int port) throws IOException {
		InputStream in = ContentServer.class.getResourceAsStream("/riversip-data.json");
		try {
			data = mapper.readTree(in);
		} finally {
			in.close();
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange(exchange);
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	public static ContentServer start(int port) {
		try {
			return new ContentServer(port);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.url());
		Thread.currentThread().join();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public List<Recorded> recorded(String pathContains) {
		List<Recorded> ret = new ArrayList<Recorded>();
		synchronized (recorded) {
			for (Recorded r : recorded)
				if (r.path.contains(pathContains))
					ret.add(r);
		}
		return ret;
	}

	public void clearRecorded() {
		recorded.clear();
	}

	/** Points twitter4j (its twitter4j.* system properties) at this server's Twitter stand-in. */
	public void pointTwitter4j() {
		String twitter = url() + "/twitter/";
		System.setProperty("twitter4j.oauth.requestTokenURL", twitter + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", twitter + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", twitter + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", twitter + "oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", twitter + "1.1/");
	}

	// === HTTP ===

	private void exchange(HttpExchange exchange) throws IOException {
		Response response;
		try {
			String method = exchange.getRequestMethod();
			String rawPath = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, String> headers = new LinkedHashMap<String, String>();
			for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet())
				headers.put(h.getKey().toLowerCase(Locale.US), join(h.getValue(), ","));
			String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
			recorded.add(new Recorded(method, query == null ? rawPath : rawPath + "?" + query, headers, body));
			response = route(method, rawPath, query, headers, body);
		} catch (Exception e) {
			e.printStackTrace();
			response = text(500, String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", response.type);
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(response.body);
		out.close();
	}

	private Response route(String method, String rawPath, String query, Map<String, String> headers, String body) throws Exception {
		List<String> seg = new ArrayList<String>();
		for (String s : rawPath.split("/"))
			if (s.length() > 0)
				seg.add(URLDecoder.decode(s, "UTF-8"));
		if (seg.isEmpty())
			return notFound(rawPath);
		String last = seg.get(seg.size() - 1);
		if (last.matches("(?i).*\\.(png|jpe?g|gif)"))
			return image(last);
		String first = seg.get(0);
		if (first.equals("twitter"))
			return twitter(method, seg.subList(1, seg.size()), query, headers, body);
		if (first.equals("news") || first.equals("watch"))
			return page(first, last);
		boolean social = first.equals("social");
		if (social)
			seg = seg.subList(1, seg.size());
		if (seg.size() < 2)
			return notFound(rawPath);
		// The first segment is the host's own path ("premier"); the API path follows it.
		String base = "{server}/" + (social ? "social/" : "") + seg.get(0) + "/";
		seg = seg.subList(1, seg.size());
		String path = join(seg, "/");
		if (social)
			return social(method, seg, path, body, headers, base);
		if (method.equals("POST"))
			return post(path);
		return get(seg, path, headers, base);
	}

	private Response get(List<String> seg, String path, Map<String, String> headers, String base) throws Exception {
		String first = seg.get(0);
		if (first.equals("config") && seg.size() == 3) {
			JsonNode config = data.get("configs").get("config/" + seg.get(1));
			String file = seg.get(2);
			String key = file.equals("ios_config.json") ? "config" : file.equals("sections.json") ? "sections" :
				file.equals("upconversion.json") ? "upconversion" : null;
			if (config == null || key == null)
				return notFound(path);
			return json(config.get(key));
		}
		if (path.equals("api/hot_topics.json"))
			return json(data.get("hotTopics"));
		if (first.equals("api") && seg.size() == 4 && seg.get(1).equals("get_XHTML_Preview"))
			return preview(seg.get(2), seg.get(3), headers, base);
		if (!first.startsWith("api") || seg.size() < 4 || !data.get("subsystems").has(seg.get(1)))
			return notFound(path);

		String sub = seg.get(1);
		String op = seg.get(2);
		List<String> args = new ArrayList<String>(seg.subList(3, seg.size()));
		String lastArg = args.get(args.size() - 1);
		if (!lastArg.endsWith(".json"))
			return notFound(path);
		args.set(args.size() - 1, lastArg.substring(0, lastArg.length() - 5));

		if (op.equals("autocomplete"))
			return json(autocomplete(sub, args.get(0)));
		if (op.equals("search"))
			return json(search(sub, args.get(0)));
		if (op.equals("get_cluster"))
			return getCluster(sub, Long.parseLong(args.get(0)));
		if (op.equals("get_real_summary") && args.size() == 4) {
			List<String> topics = Collections.singletonList(args.get(1));
			return json(summary(clustersFiledUnder(sub, topics), Integer.parseInt(args.get(0)), Integer.parseInt(args.get(2)), Integer.parseInt(args.get(3)), topics));
		}
		if (op.equals("get_my_news") && args.size() >= 3) {
			List<String> topics = args.subList(3, args.size());
			return json(summary(clustersFiledUnder(sub, topics), Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)), Integer.parseInt(args.get(2)), topics));
		}
		if (op.equals("get_videos_summary") && (args.size() == 4 || (args.size() == 5 && first.equals("api5")))) {
			// api5 carries the viewer's country first; the videos here are the same everywhere.
			if (args.size() == 5)
				args = args.subList(1, 5);
			List<String> topics = Collections.singletonList(args.get(1));
			return json(summary(videosFiledUnder(topics), Integer.parseInt(args.get(0)), Integer.parseInt(args.get(2)), Integer.parseInt(args.get(3)), topics));
		}
		if (op.equals("get_notifications_summary") && args.size() == 2)
			return json(notifications(sub, Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1))));
		return notFound(path);
	}

	private Response post(String path) {
		if (path.equals("api/item_opened.do") || path.equals("api/item_shared.do") || path.equals("api/user_feedback.do")
				|| path.matches("api3/[^/]+/notify_android_device_token\\.do"))
			return text(204, "");
		return notFound(path);
	}

	private Response social(String method, List<String> seg, String path, String body, Map<String, String> headers, String base) throws Exception {
		if (!method.equals("POST"))
			return text(405, "POST only");
		if (path.equals("api/register.json")) {
			JsonNode req = mapper.readTree(body);
			String network = req.path("networkName").getTextValue();
			String token = req.path("accessToken").getTextValue();
			String secret = req.path("accessSecret").getTextValue();
			// A Twitter token its Twitter stand-in never issued (or no longer knows) is refused.
			if (isBlank(network) || isBlank(token) || isBlank(secret) || (network.equals("Twitter") && !accessTokens.contains(token)))
				return text(403, "Forbidden");
			String key = socialKeys.get(network + " " + token);
			if (key == null) {
				long n = counter.getAndIncrement();
				String userName = network.equals("Twitter") && accessTokens.contains(token) ?
					data.get("twitterUser").get("screenName").getTextValue() : network.equals("Facebook") ?
					data.get("facebookUser").get("name").getTextValue() : network.toLowerCase(Locale.US) + "-user-" + n;
				key = "sk-" + n + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
				socialUsers.put(key, new String[] { network, userName });
				socialKeys.put(network + " " + token, key);
			}
			Map<String, Object> ret = new LinkedHashMap<String, Object>();
			ret.put("userName", socialUsers.get(key)[1]);
			ret.put("serverKey", key);
			return json(ret);
		}
		// The body lists the registered users the request is made for; all must be known here.
		for (JsonNode user : mapper.readTree(body)) {
			String[] known = socialUsers.get(user.path("serverKey").getTextValue());
			if (known == null || !known[0].equals(user.path("networkName").getTextValue())
					|| !known[1].equals(user.path("userName").getTextValue()))
				return text(403, "Forbidden");
		}
		return get(seg, path, headers, base);
	}

	// === Content ===

	private boolean isAllTopics(String topic) {
		return contains(data.get("allTopics"), topic);
	}

	private boolean inScope(String sub, JsonNode cluster) {
		String scope = data.get("subsystems").get(sub).getTextValue();
		return scope.length() == 0 || contains(cluster.get("topics"), scope);
	}

	private List<JsonNode> clustersFiledUnder(String sub, Collection<String> topics) {
		List<JsonNode> ret = new ArrayList<JsonNode>();
		for (JsonNode c : data.get("clusters"))
			if (inScope(sub, c) && filedUnder(c, topics))
				ret.add(c);
		return ret;
	}

	private List<JsonNode> videosFiledUnder(Collection<String> topics) {
		List<JsonNode> ret = new ArrayList<JsonNode>();
		for (JsonNode v : data.get("videos"))
			if (filedUnder(v, topics))
				ret.add(v);
		return ret;
	}

	private boolean filedUnder(JsonNode node, Collection<String> topics) {
		for (String t : topics)
			if (isAllTopics(t) || contains(node.get("topics"), t))
				return true;
		return false;
	}

	/** Minutes since the newest article of a cluster (or since a video) was published. */
	private static int age(JsonNode node) {
		if (!node.has("articles"))
			return node.get("min").getIntValue();
		int min = Integer.MAX_VALUE;
		for (JsonNode a : node.get("articles"))
			min = Math.min(min, a.get("min").getIntValue());
		return min;
	}

	/**
	 * 0 hours ("Latest"): everything, newest first; 24 or 168: what is newer than that, most
	 * prominent first. Then paged by offset and limit.
	 */
	private Map<String, Object> summary(List<JsonNode> nodes, final int hours, int offset, int limit, Collection<String> topics) {
		List<JsonNode> chosen = new ArrayList<JsonNode>();
		for (JsonNode n : nodes)
			if (hours == 0 || age(n) <= hours * 60)
				chosen.add(n);
		Collections.sort(chosen, new Comparator<JsonNode>() {
			@Override
			public int compare(JsonNode a, JsonNode b) {
				return hours == 0 ? Integer.compare(age(a), age(b)) :
					Double.compare(b.get("prominence").getDoubleValue(), a.get("prominence").getDoubleValue());
			}
		});
		List<Object> clusters = new ArrayList<Object>();
		for (int i = offset; i < Math.min(offset + limit, chosen.size()); i++) {
			JsonNode n = chosen.get(i);
			clusters.add(n.has("articles") ? cluster(n, 3, -1) : videoCluster(n));
		}
		Map<String, Object> ret = summaryObject(clusters, offset, chosen.size());
		ret.put("perspective", hours);
		Set<String> uris = new TreeSet<String>();
		for (String t : topics)
			if (contains(data.get("topicsUris"), t))
				uris.add(t);
		ret.put("topicsUris", uris);
		return ret;
	}

	private Map<String, Object> summaryObject(List<Object> clusters, int offset, int total) {
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		ret.put("creationDate", started);
		ret.put("startIdx", offset);
		ret.put("maxResults", total);
		ret.put("clusters", clusters);
		return ret;
	}

	/** The cluster with its first maxItems articles (all when negative), leadItem first when given. */
	private Map<String, Object> cluster(JsonNode c, int maxItems, long leadItem) {
		long id = c.get("id").getLongValue();
		List<JsonNode> articles = new ArrayList<JsonNode>();
		for (JsonNode a : c.get("articles"))
			if (a.get("id").getLongValue() == leadItem)
				articles.add(0, a);
			else
				articles.add(a);
		List<Object> items = new ArrayList<Object>();
		List<Map<String, Object>> quotes = new ArrayList<Map<String, Object>>();
		for (JsonNode a : articles) {
			if (maxItems < 0 || items.size() < maxItems)
				items.add(item(a, id));
			quotes.addAll(quotes(a));
		}
		newestFirst(quotes);
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		ret.put("clusterID", id);
		ret.put("prominence", c.get("prominence").getDoubleValue());
		ret.put("maxItemsCount", articles.size());
		ret.put("filedUnder", filedUnder(c));
		ret.put("relatedItems", items);
		ret.put("quotes", quotes);
		return ret;
	}

	private Map<String, Object> videoCluster(JsonNode v) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("itemID", v.get("id").getLongValue());
		item.put("clusterID", v.get("id").getLongValue());
		item.put("uri", v.get("url").getTextValue());
		item.put("title", v.get("title").getTextValue());
		item.put("associatedSource", v.get("source").getTextValue());
		item.put("previewText", "");
		item.put("thumbnailUrl", v.get("thumb").getTextValue());
		item.put("durationSeconds", v.get("seconds").getLongValue());
		item.put("publicationDate", time(v.get("min")));
		item.put("quotes", Collections.emptyList());
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		ret.put("clusterID", v.get("id").getLongValue());
		ret.put("prominence", v.get("prominence").getDoubleValue());
		ret.put("maxItemsCount", 1);
		ret.put("filedUnder", filedUnder(v));
		ret.put("relatedItems", Collections.singletonList(item));
		ret.put("quotes", Collections.emptyList());
		return ret;
	}

	/** The topics in data order; the last one is the cluster's best topic, as the app reads it. */
	private static List<Object> filedUnder(JsonNode node) {
		List<Object> ret = new ArrayList<Object>();
		int i = 0;
		for (JsonNode t : node.get("topics")) {
			Map<String, Object> pair = new LinkedHashMap<String, Object>();
			pair.put("_1", t.getTextValue());
			pair.put("_2", ++i);
			ret.add(pair);
		}
		return ret;
	}

	private Map<String, Object> item(JsonNode a, long clusterID) {
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		ret.put("itemID", a.get("id").getLongValue());
		ret.put("clusterID", clusterID);
		ret.put("uri", articleUrl(a));
		ret.put("title", a.get("title").getTextValue());
		ret.put("associatedSource", a.get("source").getTextValue());
		ret.put("previewText", a.get("text").getTextValue());
		ret.put("thumbnailUrl", a.get("thumb").getTextValue());
		ret.put("durationSeconds", 0);
		ret.put("publicationDate", time(a.get("min")));
		ret.put("quotes", newestFirst(quotes(a)));
		return ret;
	}

	private List<Map<String, Object>> quotes(JsonNode a) {
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		for (JsonNode q : a.path("quotes"))
			ret.add(quote(q, articleUrl(a)));
		return ret;
	}

	private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> quotes) {
		Collections.sort(quotes, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return ((Long) b.get("time")).compareTo((Long) a.get("time"));
			}
		});
		return quotes;
	}

	private Map<String, Object> quote(JsonNode q, String url) {
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		ret.put("sourceNetwork", q.get("net").getTextValue());
		ret.put("time", time(q.get("min")));
		ret.put("quotingMessage", q.get("text").getTextValue());
		ret.put("quotingUser", q.get("user").getTextValue());
		ret.put("quotingUserDisplayName", q.get("name").getTextValue());
		ret.put("url", url);
		ret.put("quoteAction", q.get("act").getTextValue());
		return ret;
	}

	private static String articleUrl(JsonNode a) {
		return "{server}/news/" + a.get("id").getLongValue() + ".html";
	}

	private long time(JsonNode minutesAgo) {
		return started - minutesAgo.getLongValue() * 60000L;
	}

	/** The cluster holding the item with this id (what the app asks with), or the cluster of this id. */
	private JsonNode findCluster(String sub, long id) {
		JsonNode byClusterId = null;
		for (JsonNode c : data.get("clusters")) {
			if (!inScope(sub, c))
				continue;
			for (JsonNode a : c.get("articles"))
				if (a.get("id").getLongValue() == id)
					return c;
			if (c.get("id").getLongValue() == id)
				byClusterId = c;
		}
		return byClusterId;
	}

	private JsonNode findArticle(long id) {
		for (JsonNode c : data.get("clusters"))
			for (JsonNode a : c.get("articles"))
				if (a.get("id").getLongValue() == id)
					return a;
		return null;
	}

	private Response getCluster(String sub, long id) throws IOException {
		JsonNode c = findCluster(sub, id);
		// The app compares the body with this text: a missing cluster is no error status.
		return c == null ? text(200, CLUSTER_NOT_FOUND) : json(cluster(c, -1, -1));
	}

	private Map<String, Object> search(String sub, String query) {
		String q = query.toLowerCase(Locale.US);
		List<JsonNode> hits = new ArrayList<JsonNode>();
		Map<JsonNode, Long> clusterOf = new HashMap<JsonNode, Long>();
		for (JsonNode c : data.get("clusters")) {
			if (!inScope(sub, c))
				continue;
			for (JsonNode a : c.get("articles"))
				if (a.get("title").getTextValue().toLowerCase(Locale.US).contains(q) || a.get("text").getTextValue().toLowerCase(Locale.US).contains(q)) {
					hits.add(a);
					clusterOf.put(a, c.get("id").getLongValue());
				}
		}
		Collections.sort(hits, new Comparator<JsonNode>() {
			@Override
			public int compare(JsonNode a, JsonNode b) {
				return Integer.compare(a.get("min").getIntValue(), b.get("min").getIntValue());
			}
		});
		List<Object> results = new ArrayList<Object>();
		for (JsonNode a : hits)
			results.add(item(a, clusterOf.get(a)));
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		ret.put("userQuery", query);
		ret.put("resultsCount", results.size());
		ret.put("results", results);
		return ret;
	}

	/** Topic names of the subsystem's clusters and the hot topics: those starting with q, then those containing it. */
	private List<String> autocomplete(String sub, String query) {
		String q = query.toLowerCase(Locale.US);
		Set<String> names = new TreeSet<String>();
		for (JsonNode c : data.get("clusters"))
			if (inScope(sub, c))
				for (JsonNode t : c.get("topics"))
					names.add(t.getTextValue());
		for (JsonNode t : data.get("hotTopics"))
			names.add(t.getTextValue());
		Set<String> ret = new LinkedHashSet<String>();
		for (String n : names)
			if (n.toLowerCase(Locale.US).startsWith(q))
				ret.add(n);
		for (String n : names)
			if (n.toLowerCase(Locale.US).contains(q))
				ret.add(n);
		return new ArrayList<String>(ret);
	}

	/** Each notified article leads its cluster; newest first. */
	private Map<String, Object> notifications(String sub, int offset, int limit) {
		List<long[]> found = new ArrayList<long[]>();
		for (JsonNode id : data.get("notifications")) {
			JsonNode c = findCluster(sub, id.getLongValue());
			if (c != null)
				found.add(new long[] { id.getLongValue(), findArticle(id.getLongValue()).get("min").getLongValue() });
		}
		Collections.sort(found, new Comparator<long[]>() {
			@Override
			public int compare(long[] a, long[] b) {
				return Long.compare(a[1], b[1]);
			}
		});
		List<Object> clusters = new ArrayList<Object>();
		for (int i = offset; i < Math.min(offset + limit, found.size()); i++)
			clusters.add(cluster(findCluster(sub, found.get(i)[0]), 3, found.get(i)[0]));
		return summaryObject(clusters, offset, found.size());
	}

	// === Pages and images ===

	private Response preview(String style, String file, Map<String, String> headers, String base) throws IOException {
		JsonNode a = file.endsWith(".htm") ? findArticle(Long.parseLong(file.substring(0, file.length() - 4))) : null;
		if (a == null)
			return notFound(file);
		String locale = headers.containsKey("x-riversip-locale") ? headers.get("x-riversip-locale") : "en";
		String thumb = a.get("thumb").getTextValue();
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html lang=\"").append(escape(locale)).append("\"><head><meta charset=\"utf-8\"><title>")
			.append(escape(a.get("title").getTextValue())).append("</title></head>\n<body class=\"").append(escape(style)).append("\">\n")
			.append("<p class=\"nav\"><a href=\"").append(base).append("api/left\">&lsaquo; Previous</a> | <a href=\"")
			.append(base).append("api/shareme\">Share</a> | <a href=\"").append(base).append("api/right\">Next &rsaquo;</a></p>\n")
			.append("<h1>").append(escape(a.get("title").getTextValue())).append("</h1>\n<p class=\"source\">")
			.append(escape(a.get("source").getTextValue())).append(", ").append(ago(a.get("min").getIntValue())).append("</p>\n");
		if (!thumb.equalsIgnoreCase("None"))
			html.append("<img src=\"").append(base).append("wimg/").append(escape(thumb)).append("\" alt=\"\">\n");
		html.append("<p>").append(escape(a.get("text").getTextValue())).append("</p>\n<p><a href=\"").append(articleUrl(a))
			.append("\">Read the full story at ").append(escape(a.get("source").getTextValue())).append("</a></p>\n</body></html>\n");
		return html(html.toString());
	}

	/** /news/<itemID>.html and /watch/<videoID>.html: the article or video itself. */
	private Response page(String kind, String file) throws IOException {
		long id = Long.parseLong(file.replaceAll("\\.html$", ""));
		JsonNode node = null;
		if (kind.equals("news"))
			node = findArticle(id);
		else
			for (JsonNode v : data.get("videos"))
				if (v.get("id").getLongValue() == id)
					node = v;
		if (node == null)
			return notFound(file);
		return html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(node.get("title").getTextValue())
			+ "</title></head>\n<body><h1>" + escape(node.get("title").getTextValue()) + "</h1>\n<p>"
			+ escape(node.get("source").getTextValue()) + ", " + ago(node.get("min").getIntValue()) + "</p>\n<p>"
			+ escape(node.has("text") ? node.get("text").getTextValue() : "") + "</p>\n</body></html>\n");
	}

	/** A solid-colour PNG, sized by a name_W_H.ext name (else 120x90), coloured by the name. */
	private static Response image(String name) throws IOException {
		Matcher m = THUMB_SIZE.matcher(name);
		int w = 120, h = 90;
		if (m.find()) {
			w = Math.max(1, Math.min(1024, Integer.parseInt(m.group(1))));
			h = Math.max(1, Math.min(1024, Integer.parseInt(m.group(2))));
		}
		int rgb = name.hashCode() & 0x7f7f7f | 0x404040;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(pixels);
		byte[] row = new byte[1 + w * 3];
		for (int x = 0; x < w; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		for (int y = 0; y < h; y++)
			z.write(row);
		z.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		pngChunk(png, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
			(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		pngChunk(png, "IDAT", pixels.toByteArray());
		pngChunk(png, "IEND", new byte[0]);
		return new Response(200, "image/png", png.toByteArray());
	}

	private static void pngChunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		int n = body.length;
		out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	// === Twitter stand-in (OAuth 1.0a as twitter4j calls it, statuses/update, users/show) ===

	private Response twitter(String method, List<String> seg, String query, Map<String, String> headers, String body) throws Exception {
		String path = join(seg, "/");
		Map<String, String> params = form(query);
		if ("application/x-www-form-urlencoded".equals(contentType(headers)))
			params.putAll(form(body));
		// Only the oauth_token value from the Authorization header is used: no signature,
		// timestamp, nonce or consumer key is checked anywhere below, whereas Twitter refuses a
		// request whose signature does not verify.
		Matcher m = OAUTH_PARAM.matcher(headers.containsKey("authorization") ? headers.get("authorization") : "");
		while (m.find())
			params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		JsonNode me = data.get("twitterUser");

		if (path.equals("oauth/request_token")) {
			String token = "rt" + counter.getAndIncrement();
			requestTokens.put(token, params.containsKey("oauth_callback") ? params.get("oauth_callback") : "oob");
			return text(200, "oauth_token=" + token + "&oauth_token_secret=" + token + "secret&oauth_callback_confirmed=true");
		}
		if (path.equals("oauth/authorize") || path.equals("oauth/authenticate")) {
			String token = params.get("oauth_token");
			String callback = token == null ? null : requestTokens.get(token);
			if (callback == null)
				return text(401, "Unknown request token");
			String verifier = "v" + counter.getAndIncrement();
			verifiers.put(token, verifier);
			String link = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + encode(token) + "&oauth_verifier=" + encode(verifier);
			// Twitter's page asks the user to sign in before authorizing; this one only offers the
			// link. With the callback "oob" Twitter shows a PIN to type in, while here the token
			// and verifier are appended to "oob" like any other callback URL.
			return html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Authorize</title></head>\n<body><p>Let the app use your account @"
				+ escape(me.get("screenName").getTextValue()) + "?</p>\n<p><a id=\"allow\" href=\"" + escape(link) + "\">Authorize app</a></p>\n</body></html>\n");
		}
		if (path.equals("oauth/access_token")) {
			String token = params.get("oauth_token");
			String verifier = token == null ? null : verifiers.remove(token);
			if (verifier == null || !verifier.equals(params.get("oauth_verifier")))
				return text(401, "Invalid request token or verifier");
			requestTokens.remove(token);
			String access = me.get("id").getLongValue() + "-at" + counter.getAndIncrement();
			accessTokens.add(access);
			return text(200, "oauth_token=" + access + "&oauth_token_secret=" + access + "secret&user_id=" + me.get("id").getLongValue()
				+ "&screen_name=" + encode(me.get("screenName").getTextValue()));
		}
		if (!accessTokens.contains(params.get("oauth_token")))
			return new Response(401, "application/json; charset=utf-8", "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}".getBytes("UTF-8"));
		// Any status is accepted, including a missing, repeated or overlong one, though Twitter
		// rejects a duplicate (error 187) and text over its length limit; the id comes from the
		// counter shared with the tokens, so it is a small number, not a Twitter-style id.
		if (path.equals("1.1/statuses/update.json") && method.equals("POST")) {
			Map<String, Object> status = new LinkedHashMap<String, Object>();
			long id = counter.getAndIncrement();
			status.put("id", id);
			status.put("id_str", String.valueOf(id));
			status.put("created_at", twitterDate(System.currentTimeMillis()));
			status.put("text", params.get("status"));
			status.put("source", "web");
			status.put("truncated", false);
			status.put("favorited", false);
			status.put("retweeted", false);
			status.put("retweet_count", 0);
			status.put("user", twitterUser(me.get("screenName").getTextValue()));
			return json(status);
		}
		// An unknown screen name still gets a user, with an id taken from the name's hash, where
		// Twitter answers 404 with error 50.
		if (path.equals("1.1/users/show.json"))
			return json(twitterUser(params.containsKey("screen_name") ? params.get("screen_name") : me.get("screenName").getTextValue()));
		if (path.equals("1.1/account/verify_credentials.json"))
			return json(twitterUser(me.get("screenName").getTextValue()));
		// Twitter answers an unknown path with a JSON error (code 34); this gives a plain-text
		// 404.
		return notFound(path);
	}

	/** The signed-in user, or a user quoted in the data, by screen name. */
	private Map<String, Object> twitterUser(String screenName) {
		JsonNode me = data.get("twitterUser");
		String name = screenName;
		long id = Math.abs((long) screenName.hashCode());
		if (screenName.equals(me.get("screenName").getTextValue())) {
			name = me.get("name").getTextValue();
			id = me.get("id").getLongValue();
		} else
			for (JsonNode c : data.get("clusters"))
				for (JsonNode a : c.get("articles"))
					for (JsonNode q : a.path("quotes"))
						if (q.get("net").getTextValue().equals("Twitter") && q.get("user").getTextValue().equals(screenName))
							name = q.get("name").getTextValue();
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		ret.put("id", id);
		ret.put("id_str", String.valueOf(id));
		ret.put("name", name);
		ret.put("screen_name", screenName);
		ret.put("profile_image_url", "{server}/twitter/avatars/" + screenName + "_normal.png");
		ret.put("profile_image_url_https", "{server}/twitter/avatars/" + screenName + "_normal.png");
		ret.put("created_at", twitterDate(started - 400L * 24 * 3600 * 1000));
		// protected is always false and every count below is 0, unlike a real account's figures.
		ret.put("protected", false);
		ret.put("followers_count", 0);
		ret.put("friends_count", 0);
		ret.put("statuses_count", 0);
		return ret;
	}

	private static String twitterDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	// === Helpers ===

	private Response json(Object value) throws IOException {
		return new Response(200, "application/json; charset=utf-8", serverUrls(mapper.writeValueAsString(value)).getBytes("UTF-8"));
	}

	private Response html(String page) throws IOException {
		return new Response(200, "text/html; charset=utf-8", serverUrls(page).getBytes("UTF-8"));
	}

	private static Response text(int status, String text) {
		try {
			return new Response(status, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static Response notFound(String what) {
		return text(404, "Not found: " + what);
	}

	private String serverUrls(String text) {
		return text.replace("{server}", url());
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (encoded != null && encoded.length() > 0)
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					ret.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return ret;
	}

	private static String contentType(Map<String, String> headers) {
		String type = headers.get("content-type");
		return type == null ? null : type.split(";")[0].trim();
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String ago(int minutes) {
		return minutes < 60 ? minutes + " minutes ago" : minutes < 48 * 60 ? minutes / 60 + " hours ago" : minutes / (24 * 60) + " days ago";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean contains(JsonNode array, String value) {
		for (JsonNode n : array)
			if (n.getTextValue().equals(value))
				return true;
		return false;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static String join(List<String> parts, String separator) {
		StringBuilder b = new StringBuilder();
		for (String p : parts)
			b.append(b.length() > 0 ? separator : "").append(p);
		return b.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
