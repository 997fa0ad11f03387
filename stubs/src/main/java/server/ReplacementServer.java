/*
 * Replacement of the app's servers (the real ones cannot be had): one JDK HTTP server answering every host,
 * dispatching on the path. Data is held in memory, seeded from the class-path file server-data.json.
 *   /lezhi/...            the app API (plain JSON, header accessToken, form-encoded POST bodies)
 *   /bookmark/*.action    bookmark push messages and resources (gzip JSON, header authorize)
 *   /hudee/*.action       push registration (gzip JSON)
 *   /cover/list           cover stories
 *   /share/stats.json     share statistics (kept in shareStats)
 *   /images/<name>.png    small solid-colour PNGs with Content-Length
 *   /files/<name>         a download (the DianJin AppDownloader's APKs): 64 KiB of bytes made from the name, kept in files
 *   /articles/<id>.html   the original page of an article (its url)
 *   /weibo/...            the Weibo API the weibo4j stand-in talks to (its users are the app's users)
 * Tests: ReplacementServer s = ReplacementServer.start(80); ... read s.likes, s.comments ...; s.stop();
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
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
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class ReplacementServer implements HttpHandler {
	/** Date format of bookmark messages (createdAt, lastTime). */
	public static final String BOOKMARK_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	static final long TOKEN_LIFE_SECONDS = 30L * 24 * 3600;

	public static class User {
		public long id;
		public String uid, login, password, name;
	}

	public static class Article {
		public long id;
		public int category;
		public String title, summary, content, from, thumbnail;
		public long createAt;
		public List<Long> related = new ArrayList<Long>();
	}

	public static class Topic {
		public int id;
		public String title;
		public List<Long> articles = new ArrayList<Long>();
	}

	public static class Like {
		public long userId, articleId, time;
		public String feedback;
	}

	public static class Comment {
		public long id, userId, articleId, cid, createdAt;
		public String text;
	}

	/** One entry of a user's news feed (a like or a comment). */
	public static class Feed {
		public long fid, userId, articleId, createdAt;
		public String text;
	}

	/** A bookmark pushed to a user; its resource is the article. */
	public static class Bookmark {
		public long id, userId, articleId, createdAt;
		public boolean read, deleted;
	}

	/** A post on the Weibo stand-in. */
	public static class Status {
		public long id, userId, createdAt;
		public String text;
		public int pictureBytes;
	}

	// stores (guard: synchronized on the server)
	public final Map<Long, User> users = new LinkedHashMap<Long, User>();
	public final Map<Long, Article> articles = new LinkedHashMap<Long, Article>();
	public final List<Topic> topics = new ArrayList<Topic>();
	/** who follows whom: user id -> ids followed */
	public final Map<Long, Set<Long>> following = new HashMap<Long, Set<Long>>();
	public final List<Like> likes = new ArrayList<Like>();
	/** read marks: user id -> article ids */
	public final Map<Long, Set<Long>> reads = new HashMap<Long, Set<Long>>();
	/** the feedback sent with read marks: "userId:articleId" -> feedback */
	final Map<String, String> readFeedbacks = new HashMap<String, String>();
	public final List<Comment> comments = new ArrayList<Comment>();
	public final List<Feed> feeds = new ArrayList<Feed>();
	public final List<Bookmark> bookmarks = new ArrayList<Bookmark>();
	public final List<Status> statuses = new ArrayList<Status>();
	/** each share statistic received: its query parameters */
	public final List<Map<String, String>> shareStats = new ArrayList<Map<String, String>>();
	/** push registrations: "sinaminiblog::uid" -> client id */
	public final Map<String, String> registrations = new HashMap<String, String>();
	/** access token -> user id (Weibo tokens are the app's tokens) */
	public final Map<String, Long> tokens = new HashMap<String, Long>();
	final Map<String, Long> refreshTokens = new HashMap<String, Long>();
	final Map<String, Long> codes = new HashMap<String, Long>();
	final Map<Long, Long> lastRecFetch = new HashMap<Long, Long>();
	final Map<Long, Long> lastSeenMessage = new HashMap<Long, Long>();
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	JSONObject covers;
	long nextId = 100000;

	private HttpServer http;
	private ExecutorService executor;

	public ReplacementServer() throws IOException {
		InputStream in = ReplacementServer.class.getResourceAsStream("/server-data.json");
		if (in == null) {
			throw new IOException("server-data.json not on the class path");
		}
		seed(JSON.parseObject(new String(readAll(in), "UTF-8")));
	}

	/** Starts a server on the port of the address that "localhost" names (the hosts file decides) and returns it. */
	public static ReplacementServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		ReplacementServer s = new ReplacementServer();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 50);
		s.http.createContext("/", s);
		s.executor = Executors.newCachedThreadPool();
		s.http.setExecutor(s.executor);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("server.port", 80);
		start(port);
		System.out.println("ReplacementServer listening on port " + port);
	}

	// ---------------------------------------------------------------- seed

	private void seed(JSONObject d) {
		for (Object o : d.getJSONArray("users")) {
			JSONObject j = (JSONObject) o;
			User u = new User();
			u.id = j.getLongValue("id");
			u.uid = j.getString("uid");
			u.login = j.getString("login");
			u.password = j.getString("password");
			u.name = j.getString("name");
			users.put(u.id, u);
			if (j.containsKey("token")) {
				tokens.put(j.getString("token"), u.id);
			}
		}
		for (Object o : d.getJSONArray("follows")) {
			JSONArray f = (JSONArray) o;
			followSet(f.getLongValue(0)).add(f.getLongValue(1));
		}
		for (Object o : d.getJSONArray("articles")) {
			JSONObject j = (JSONObject) o;
			Article a = new Article();
			a.id = j.getLongValue("id");
			a.category = j.getIntValue("category");
			a.title = j.getString("title");
			a.summary = j.getString("summary");
			a.content = j.getString("content");
			a.from = j.getString("from");
			a.thumbnail = j.getString("thumbnail");
			a.createAt = time(j.getString("time"));
			for (Object r : j.getJSONArray("related")) {
				a.related.add(((Number) r).longValue());
			}
			articles.put(a.id, a);
		}
		for (Object o : d.getJSONArray("topics")) {
			JSONObject j = (JSONObject) o;
			Topic t = new Topic();
			t.id = j.getIntValue("id");
			t.title = j.getString("title");
			for (Object r : j.getJSONArray("articles")) {
				t.articles.add(((Number) r).longValue());
			}
			topics.add(t);
		}
		// likes and comments also make the feed, in time order
		List<Object[]> events = new ArrayList<Object[]>();
		for (Object o : d.getJSONArray("likes")) {
			JSONObject j = (JSONObject) o;
			Like l = new Like();
			l.userId = j.getLongValue("user");
			l.articleId = j.getLongValue("article");
			l.time = time(j.getString("time"));
			likes.add(l);
			events.add(new Object[] { l.time, l.userId, l.articleId, likeText(articles.get(l.articleId)) });
		}
		for (Object o : d.getJSONArray("reads")) {
			JSONObject j = (JSONObject) o;
			readSet(j.getLongValue("user")).add(j.getLongValue("article"));
		}
		for (Object o : d.getJSONArray("comments")) {
			JSONObject j = (JSONObject) o;
			Comment c = new Comment();
			c.id = j.getLongValue("id");
			c.userId = j.getLongValue("user");
			c.articleId = j.getLongValue("article");
			c.cid = j.getLongValue("cid");
			c.text = j.getString("text");
			c.createdAt = time(j.getString("time"));
			comments.add(c);
			events.add(new Object[] { c.createdAt, c.userId, c.articleId, c.text });
		}
		Collections.sort(events, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return ((Long) a[0]).compareTo((Long) b[0]);
			}
		});
		for (Object[] e : events) {
			addFeed((Long) e[1], (Long) e[2], (String) e[3], (Long) e[0]);
		}
		for (Object o : d.getJSONArray("bookmarks")) {
			JSONObject j = (JSONObject) o;
			Bookmark b = new Bookmark();
			b.id = j.getLongValue("id");
			b.userId = j.getLongValue("user");
			b.articleId = j.getLongValue("article");
			b.createdAt = time(j.getString("time"));
			b.read = j.getBooleanValue("read");
			bookmarks.add(b);
		}
		covers = d.getJSONObject("covers");
	}

	static long time(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(s, e);
		}
	}

	Set<Long> followSet(long userId) {
		Set<Long> s = following.get(userId);
		if (s == null) {
			s = new LinkedHashSet<Long>();
			following.put(userId, s);
		}
		return s;
	}

	Set<Long> readSet(long userId) {
		Set<Long> s = reads.get(userId);
		if (s == null) {
			s = new LinkedHashSet<Long>();
			reads.put(userId, s);
		}
		return s;
	}

	void addFeed(long userId, long articleId, String text, long at) {
		Feed f = new Feed();
		f.fid = feeds.size() + 1;
		f.userId = userId;
		f.articleId = articleId;
		f.text = text;
		f.createdAt = at;
		feeds.add(f);
	}

	static String likeText(Article a) {
		return "喜欢了《" + (a == null ? "" : a.title) + "》";
	}

	// ---------------------------------------------------------------- queries tests may use

	public synchronized boolean isLiked(long userId, long articleId) {
		return findLike(userId, articleId) != null;
	}

	public synchronized boolean isRead(long userId, long articleId) {
		return readSet(userId).contains(articleId);
	}

	/** The feedback sent with the user's last read mark of the article, or null. */
	public synchronized String readFeedback(long userId, long articleId) {
		return readFeedbacks.get(userId + ":" + articleId);
	}

	public synchronized boolean isFollowing(long userId, long otherId) {
		return followSet(userId).contains(otherId);
	}

	public synchronized User userByLogin(String login) {
		for (User u : users.values()) {
			if (u.login.equals(login)) {
				return u;
			}
		}
		return null;
	}

	public synchronized Bookmark bookmark(long id) {
		for (Bookmark b : bookmarks) {
			if (b.id == id) {
				return b;
			}
		}
		return null;
	}

	Like findLike(long userId, long articleId) {
		for (Like l : likes) {
			if (l.userId == userId && l.articleId == articleId) {
				return l;
			}
		}
		return null;
	}

	User userByUid(String uid) {
		for (User u : users.values()) {
			if (u.uid.equals(uid)) {
				return u;
			}
		}
		return null;
	}

	User userByName(String name) {
		for (User u : users.values()) {
			if (u.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- HTTP plumbing

	/** One request: path, merged query and form parameters, and the asking user. */
	static class Req {
		HttpExchange ex;
		String method, path;
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		User viewer;

		String get(String k) {
			List<String> v = params.get(k);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		List<String> all(String k) {
			List<String> v = params.get(k);
			return v == null ? new ArrayList<String>() : v;
		}

		long getLong(String k, long def) {
			try {
				return Long.parseLong(get(k).trim());
			} catch (Exception e) {
				return def;
			}
		}

		int getInt(String k, int def) {
			return (int) getLong(k, def);
		}
	}

	/** An answer: status, type, body, gzip or not, extra headers. */
	static class Res {
		int code = 200;
		String type = "application/json; charset=UTF-8";
		byte[] body;
		boolean gzip;
		Map<String, String> headers = new HashMap<String, String>();

		static Res json(int code, Object o) {
			Res r = new Res();
			r.code = code;
			r.body = utf8(JSON.toJSONString(o));
			return r;
		}

		static Res json(Object o) {
			return json(200, o);
		}

		static Res text(int code, String type, String s) {
			Res r = new Res();
			r.code = code;
			r.type = type;
			r.body = utf8(s);
			return r;
		}

		static Res status(int code) {
			return text(code, "text/plain; charset=UTF-8", code == 404 ? "not found" : code == 401 ? "unauthorized" : "error " + code);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Res res;
		try {
			Req req = new Req();
			req.ex = ex;
			req.method = ex.getRequestMethod();
			req.path = ex.getRequestURI().getRawPath();
			parseParams(ex.getRequestURI().getRawQuery(), req.params);
			byte[] body = readAll(ex.getRequestBody());
			if (body.length > 0) {
				parseParams(new String(body, "UTF-8"), req.params);
			}
			res = dispatch(req);
		} catch (Exception e) {
			e.printStackTrace();
			res = Res.status(500);
		}
		for (Map.Entry<String, String> h : res.headers.entrySet()) {
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		byte[] body = res.body == null ? new byte[0] : res.body;
		if (res.gzip) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(body);
			gz.close();
			body = bos.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		if (res.type != null) {
			ex.getResponseHeaders().set("Content-Type", res.type);
		}
		ex.sendResponseHeaders(res.code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	Res dispatch(Req r) throws IOException {
		String p = r.path;
		if (p.startsWith("/lezhi/")) {
			synchronized (this) {
				r.viewer = userOfToken(r.ex.getRequestHeaders().getFirst("accessToken"));
				return app(r, p.substring("/lezhi/".length()));
			}
		}
		if (p.startsWith("/bookmark/") || p.startsWith("/hudee/")) {
			synchronized (this) {
				Res res = bookmark(r, p.substring(p.indexOf('/', 1) + 1));
				res.gzip = true;
				return res;
			}
		}
		if (p.startsWith("/weibo/")) {
			synchronized (this) {
				return weibo(r, p.substring("/weibo/".length()));
			}
		}
		if (p.equals("/cover/list")) {
			synchronized (this) {
				return Res.json(covers);
			}
		}
		if (p.equals("/share/stats.json")) {
			Map<String, String> stat = new LinkedHashMap<String, String>();
			for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
				stat.put(e.getKey(), e.getValue().get(0));
			}
			synchronized (this) {
				shareStats.add(stat);
			}
			JSONObject o = new JSONObject();
			o.put("result", "ok");
			return Res.json(o);
		}
		if (p.startsWith("/images/") && p.endsWith(".png")) {
			Res res = new Res();
			res.type = "image/png";
			res.body = image(p.substring("/images/".length(), p.length() - 4));
			return res;
		}
		if (p.startsWith("/files/")) {
			Res res = new Res();
			res.type = "application/vnd.android.package-archive";
			res.body = file(p.substring("/files/".length()));
			return res;
		}
		if (p.startsWith("/articles/") && p.endsWith(".html")) {
			synchronized (this) {
				Article a = articles.get(parseLong(p.substring("/articles/".length(), p.length() - 5)));
				if (a == null) {
					return Res.status(404);
				}
				return Res.text(200, "text/html; charset=UTF-8", "<html><head><meta charset=\"utf-8\"/><title>" + a.title
						+ "</title></head><body><h1>" + a.title + "</h1><p>" + a.from + "</p>" + a.content + "</body></html>");
			}
		}
		return Res.status(404);
	}

	User userOfToken(String token) {
		Long id = token == null ? null : tokens.get(token);
		return id == null ? null : users.get(id);
	}

	static void parseParams(String q, Map<String, List<String>> into) {
		if (q == null || q.length() == 0) {
			return;
		}
		for (String pair : q.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int i = pair.indexOf('=');
			String k = decode(i < 0 ? pair : pair.substring(0, i));
			String v = i < 0 ? "" : decode(pair.substring(i + 1));
			List<String> l = into.get(k);
			if (l == null) {
				l = new ArrayList<String>();
				into.put(k, l);
			}
			l.add(v);
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return -1;
		}
	}

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}

	static <T> List<T> page(List<T> all, int count, int page) {
		if (count <= 0) {
			count = 20;
		}
		if (page < 1) {
			page = 1;
		}
		int from = (page - 1) * count;
		if (from >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + count)));
	}

	// ---------------------------------------------------------------- the app API (/lezhi/)

	Res app(Req r, String p) {
		if (p.endsWith("/") && !p.equals("articles/article/")) {
			p = p.substring(0, p.length() - 1);
		}
		if (p.equals("user/login2")) {
			User u = userOfToken(r.get("accessToken"));
			if (u == null || !u.uid.equals(r.get("uid"))) {
				return Res.status(401);
			}
			return Res.text(200, "text/plain; charset=UTF-8", String.valueOf(u.id));
		}
		if (p.equals("articles/article") || p.equals("articles/article/")) {
			Article a = articles.get(r.getLong(p.endsWith("/") ? "Id" : "id", -1));
			return a == null ? Res.status(404) : Res.json(articleJson(a, r.viewer, true));
		}
		if (p.equals("articles/articleList")) {
			JSONArray arr = new JSONArray();
			for (String id : r.all("id")) {
				Article a = articles.get(parseLong(id));
				if (a != null) {
					arr.add(articleJson(a, r.viewer, true));
				}
			}
			return Res.json(arr);
		}
		if (p.equals("articles/recList")) {
			// 个人推荐：需要登录
			if (r.viewer == null) {
				return Res.status(401);
			}
			final Set<Long> read = readSet(r.viewer.id);
			List<Article> list = new ArrayList<Article>(articles.values());
			// 未读的在前，新的在前
			Collections.sort(list, new Comparator<Article>() {
				public int compare(Article a, Article b) {
					boolean ra = read.contains(a.id), rb = read.contains(b.id);
					if (ra != rb) {
						return ra ? 1 : -1;
					}
					return Long.compare(b.createAt, a.createAt);
				}
			});
			lastRecFetch.put(r.viewer.id, System.currentTimeMillis());
			return articleList(page(list, r.getInt("count", 20), r.getInt("page", 1)), r.viewer);
		}
		if (p.equals("articles/popList")) {
			int cid = r.getInt("cid", -1);
			List<Article> list = new ArrayList<Article>();
			for (Article a : articles.values()) {
				if (a.category == cid) {
					list.add(a);
				}
			}
			Collections.sort(list, new Comparator<Article>() {
				public int compare(Article a, Article b) {
					int c = likeCount(b.id) - likeCount(a.id);
					return c != 0 ? c : Long.compare(b.createAt, a.createAt);
				}
			});
			return articleList(page(list, r.getInt("count", 20), r.getInt("page", 1)), r.viewer);
		}
		if (p.equals("articles/trend")) {
			List<Topic> list = new ArrayList<Topic>(topics);
			Collections.sort(list, new Comparator<Topic>() {
				public int compare(Topic a, Topic b) {
					return b.articles.size() - a.articles.size();
				}
			});
			JSONArray arr = new JSONArray();
			for (Topic t : page(list, r.getInt("count", 20), r.getInt("page", 1))) {
				JSONObject o = new JSONObject();
				o.put("id", t.id);
				o.put("title", t.title);
				o.put("count", t.articles.size());
				arr.add(o);
			}
			return Res.json(arr);
		}
		if (p.equals("articles/trendArticles")) {
			int id = r.getInt("trendid", -1);
			List<Article> list = new ArrayList<Article>();
			for (Topic t : topics) {
				if (t.id == id) {
					for (Long aid : t.articles) {
						if (articles.containsKey(aid)) {
							list.add(articles.get(aid));
						}
					}
				}
			}
			return articleList(page(list, r.getInt("count", 20), r.getInt("page", 1)), r.viewer);
		}
		if (p.equals("articles/likeList")) {
			long uid = r.getLong("id", -1);
			List<Article> list = new ArrayList<Article>();
			for (int i = likes.size() - 1; i >= 0; i--) {
				Like l = likes.get(i);
				if (l.userId == uid && articles.containsKey(l.articleId)) {
					list.add(articles.get(l.articleId));
				}
			}
			return articleList(page(list, r.getInt("count", 20), r.getInt("page", 1)), r.viewer);
		}
		if (p.equals("articles/likeUsers")) {
			long aid = r.getLong("id", -1);
			JSONArray arr = new JSONArray();
			for (Like l : likes) {
				if (l.articleId == aid && users.containsKey(l.userId)) {
					JSONObject o = userJson(users.get(l.userId));
					o.put("following", r.viewer != null && followSet(r.viewer.id).contains(l.userId));
					arr.add(o);
				}
			}
			return Res.json(arr);
		}
		if (p.equals("user/following") || p.equals("user/follower")) {
			long uid = r.getLong("id", -1);
			JSONArray arr = new JSONArray();
			if (p.equals("user/following")) {
				for (Long id : followSet(uid)) {
					if (users.containsKey(id)) {
						arr.add(userJson(users.get(id)));
					}
				}
			} else {
				for (User u : users.values()) {
					if (followSet(u.id).contains(uid)) {
						arr.add(userJson(u));
					}
				}
			}
			return Res.json(arr);
		}
		if (p.equals("user/profile")) {
			User u = users.get(r.getLong("id", -1));
			if (u == null) {
				return Res.status(404);
			}
			JSONObject o = userJson(u);
			o.put("friendsCount", followSet(u.id).size());
			o.put("followersCount", followers(u.id));
			int liked = 0, posts = 0;
			for (Like l : likes) {
				if (l.userId == u.id) {
					liked++;
				}
			}
			for (Feed f : feeds) {
				if (f.userId == u.id) {
					posts++;
				}
			}
			o.put("likeCount", liked);
			o.put("followersSize", posts);
			o.put("following", r.viewer != null && followSet(r.viewer.id).contains(u.id));
			return Res.json(o);
		}
		if (p.equals("feed/user")) {
			long uid = r.getLong("id", -1);
			long maxId = r.getLong("maxId", Long.MAX_VALUE);
			List<Feed> list = new ArrayList<Feed>();
			for (int i = feeds.size() - 1; i >= 0; i--) {
				Feed f = feeds.get(i);
				if (f.userId == uid && f.fid <= maxId) {
					list.add(f);
				}
			}
			JSONArray arr = new JSONArray();
			for (Feed f : page(list, r.getInt("count", 20), r.getInt("page", 1))) {
				Article a = articles.get(f.articleId);
				JSONObject o = a == null ? new JSONObject() : articleJson(a, r.viewer, false);
				o.put("fid", f.fid);
				o.put("text", f.text);
				o.put("createdAt", f.createdAt);
				o.put("sourceId", f.articleId);
				arr.add(o);
			}
			return Res.json(arr);
		}
		if (p.equals("feed/timeline")) {
			if (r.viewer == null) {
				return Res.status(401);
			}
			Set<Long> followed = followSet(r.viewer.id);
			List<Feed> list = new ArrayList<Feed>();
			for (int i = feeds.size() - 1; i >= 0; i--) {
				if (followed.contains(feeds.get(i).userId)) {
					list.add(feeds.get(i));
				}
			}
			// 同一用户相邻的动态合为一组
			JSONArray arr = new JSONArray();
			JSONObject group = null;
			long groupUser = -1;
			for (Feed f : page(list, r.getInt("count", 20), r.getInt("page", 1))) {
				if (group == null || groupUser != f.userId) {
					group = new JSONObject();
					group.put("user", userJson(users.get(f.userId)));
					group.put("createdAt", f.createdAt);
					group.put("content", new JSONArray());
					groupUser = f.userId;
					arr.add(group);
				}
				JSONObject c = new JSONObject();
				c.put("fid", f.fid);
				c.put("text", f.text);
				c.put("sourceId", f.articleId);
				group.getJSONArray("content").add(c);
			}
			return Res.json(arr);
		}
		if (p.equals("comments/timeline")) {
			long aid = r.getLong("sourceId", -1);
			long since = r.getLong("sinceId", 0), max = r.getLong("maxId", 0);
			List<Comment> list = new ArrayList<Comment>();
			for (int i = comments.size() - 1; i >= 0; i--) {
				Comment c = comments.get(i);
				if (c.articleId == aid && c.id > since && (max == 0 || c.id <= max)) {
					list.add(c);
				}
			}
			JSONArray arr = new JSONArray();
			for (Comment c : page(list, r.getInt("count", 20), r.getInt("page", 1))) {
				arr.add(commentJson(c));
			}
			return Res.json(arr);
		}
		if (p.equals("notification/timeline") || p.equals("notification/count")) {
			if (r.viewer == null) {
				return Res.status(401);
			}
			// 别人回复我的评论，或评论我动态里的文章；新的在前。形如 comments/timeline 的条目
			Set<Long> mine = new LinkedHashSet<Long>();
			for (Feed f : feeds) {
				if (f.userId == r.viewer.id) {
					mine.add(f.articleId);
				}
			}
			List<Comment> list = new ArrayList<Comment>();
			for (int i = comments.size() - 1; i >= 0; i--) {
				Comment c = comments.get(i);
				Comment parent = commentById(c.cid);
				if (c.userId != r.viewer.id && (mine.contains(c.articleId) || parent != null && parent.userId == r.viewer.id)) {
					list.add(c);
				}
			}
			long newest = 0;
			// notification/count 数的是这些条目中比上次列出（看过）的更新的
			Long seen = lastSeenMessage.get(r.viewer.id);
			int count = 0;
			for (Comment c : list) {
				newest = Math.max(newest, c.id);
				count += seen == null || c.id > seen ? 1 : 0;
			}
			if (p.equals("notification/count")) {
				Long fetched = lastRecFetch.get(r.viewer.id);
				boolean recNew = false;
				for (Article a : articles.values()) {
					recNew |= fetched == null || a.createAt > fetched;
				}
				JSONObject o = new JSONObject();
				o.put("menNewCount", count);
				o.put("recNew", recNew);
				return Res.json(o);
			}
			lastSeenMessage.put(r.viewer.id, Math.max(newest, seen == null ? 0 : seen));
			JSONArray arr = new JSONArray();
			for (Comment c : page(list, r.getInt("count", 20), r.getInt("page", 1))) {
				arr.add(commentJson(c));
			}
			return Res.json(arr);
		}
		// the rest change data: only for a known user
		if (r.viewer == null) {
			return Res.status(401);
		}
		if (p.equals("articles/markasread") || p.equals("articles/markasunread")) {
			boolean read = p.equals("articles/markasread");
			JSONArray arr = new JSONArray();
			for (String s : r.all("id")) {
				long id = parseLong(s);
				if (articles.containsKey(id)) {
					if (read) {
						readSet(r.viewer.id).add(id);
						readFeedbacks.put(r.viewer.id + ":" + id, r.get("feedback"));
					} else {
						readSet(r.viewer.id).remove(id);
					}
					JSONObject o = new JSONObject();
					o.put("id", id);
					o.put("read", read);
					arr.add(o);
				}
			}
			return Res.json(arr);
		}
		if (p.equals("articles/like") || p.equals("articles/dislike")) {
			boolean like = p.equals("articles/like");
			JSONObject o = new JSONObject();
			for (String s : r.all("id")) {
				long id = parseLong(s);
				Article a = articles.get(id);
				if (a == null) {
					continue;
				}
				Like l = findLike(r.viewer.id, id);
				if (like && l == null) {
					l = new Like();
					l.userId = r.viewer.id;
					l.articleId = id;
					l.time = System.currentTimeMillis();
					l.feedback = r.get("feedback");
					likes.add(l);
					addFeed(r.viewer.id, id, likeText(a), l.time);
				} else if (!like && l != null) {
					likes.remove(l);
				}
				o.put("like", like);
			}
			return o.isEmpty() ? Res.status(404) : Res.json(o);
		}
		if (p.equals("comments/create")) {
			Article a = articles.get(r.getLong("id", -1));
			String text = r.get("comment");
			if (a == null || text == null || text.trim().length() == 0) {
				return Res.status(400);
			}
			Comment c = new Comment();
			c.id = nextId++;
			c.userId = r.viewer.id;
			c.articleId = a.id;
			c.cid = r.getLong("cid", 0);
			c.text = text;
			c.createdAt = System.currentTimeMillis();
			comments.add(c);
			addFeed(c.userId, a.id, text, c.createdAt);
			return Res.json(commentJson(c));
		}
		if (p.equals("friendships/create") || p.equals("friendships/destroy")) {
			User u = users.get(r.getLong("id", -1));
			if (u == null) {
				return Res.status(404);
			}
			boolean follow = p.equals("friendships/create") && u.id != r.viewer.id;
			if (follow) {
				followSet(r.viewer.id).add(u.id);
			} else {
				followSet(r.viewer.id).remove(u.id);
			}
			JSONObject o = new JSONObject();
			o.put("following", follow);
			return Res.json(o);
		}
		return Res.status(404);
	}

	Comment commentById(long id) {
		for (Comment c : comments) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	int likeCount(long articleId) {
		int n = 0;
		for (Like l : likes) {
			if (l.articleId == articleId) {
				n++;
			}
		}
		return n;
	}

	int followers(long userId) {
		int n = 0;
		for (User u : users.values()) {
			if (followSet(u.id).contains(userId)) {
				n++;
			}
		}
		return n;
	}

	static String articleUrl(Article a) {
		return "http://localhost/articles/" + a.id + ".html";
	}

	JSONObject articleJson(Article a, User viewer, boolean withRelated) {
		JSONObject o = new JSONObject();
		o.put("id", a.id);
		o.put("title", a.title);
		o.put("summary", a.summary);
		o.put("content", a.content);
		o.put("url", articleUrl(a));
		o.put("from", a.from);
		o.put("fromIcon", "http://localhost/images/from" + a.category + ".png");
		o.put("thumbnail", a.thumbnail);
		o.put("category", a.category);
		o.put("createAt", a.createAt);
		o.put("feedback", "lezhi:" + a.id);
		o.put("like", viewer != null && findLike(viewer.id, a.id) != null);
		o.put("read", viewer != null && readSet(viewer.id).contains(a.id));
		o.put("likeCount", likeCount(a.id));
		int n = 0;
		for (Comment c : comments) {
			if (c.articleId == a.id) {
				n++;
			}
		}
		o.put("commentCount", n);
		if (withRelated) {
			JSONArray rel = new JSONArray();
			for (Long id : a.related) {
				if (articles.containsKey(id)) {
					rel.add(articleJson(articles.get(id), viewer, false));
				}
			}
			o.put("related", rel);
		}
		return o;
	}

	Res articleList(List<Article> list, User viewer) {
		JSONArray arr = new JSONArray();
		for (Article a : list) {
			arr.add(articleJson(a, viewer, true));
		}
		return Res.json(arr);
	}

	static JSONObject userJson(User u) {
		JSONObject o = new JSONObject();
		o.put("id", u.id);
		o.put("name", u.name);
		o.put("profileImageUrl", "http://localhost/images/user" + u.id + ".png");
		return o;
	}

	JSONObject commentJson(Comment c) {
		JSONObject o = new JSONObject();
		o.put("id", c.id);
		o.put("text", c.text);
		o.put("createdAt", c.createdAt);
		o.put("sourceId", c.articleId);
		o.put("cid", c.cid);
		o.put("user", userJson(users.get(c.userId)));
		return o;
	}

	// ---------------------------------------------------------------- bookmark and push API (gzip)

	Res bookmark(Req r, String p) throws IOException {
		if (p.equals("register.action") || p.equals("unregister.action")) {
			String userId = r.get("userId");
			boolean ok = false;
			try {
				User u = userOfToken(new String(Base64.getMimeDecoder().decode(r.get("accessToken")), "UTF-8"));
				ok = u != null && ("sinaminiblog::" + u.uid).equals(userId);
			} catch (Exception e) {
				ok = false;
			}
			JSONObject o = new JSONObject();
			if (p.equals("register.action")) {
				if (ok) {
					registrations.put(userId, r.get("clientId"));
				}
				o.put("bind", ok);
			} else {
				o.put("unbind", ok && registrations.remove(userId) != null);
			}
			return Res.json(o);
		}
		if (p.equals("pushList.action")) {
			User u = userOfAuthorize(r.ex.getRequestHeaders().getFirst("authorize"));
			if (u == null || !("sinaminiblog::" + u.uid).equals(r.get("userId"))) {
				return Res.status(401);
			}
			long since = bookmarkTime(r.get("lastTime"));
			List<Bookmark> list = new ArrayList<Bookmark>();
			for (Bookmark b : bookmarks) {
				if (b.userId == u.id && !b.deleted && b.createdAt > since && articles.containsKey(b.articleId)) {
					list.add(b);
				}
			}
			Collections.sort(list, new Comparator<Bookmark>() {
				public int compare(Bookmark a, Bookmark b) {
					return Long.compare(a.createdAt, b.createdAt);
				}
			});
			SimpleDateFormat f = new SimpleDateFormat(BOOKMARK_DATE_FORMAT);
			JSONArray arr = new JSONArray();
			for (Bookmark b : list) {
				Article a = articles.get(b.articleId);
				JSONObject o = new JSONObject();
				o.put("id", b.id);
				o.put("resourceType", 1);
				o.put("resourceId", String.valueOf(a.id));
				o.put("title", a.title);
				o.put("summary", a.summary);
				o.put("source", articleUrl(a));
				o.put("createdAt", f.format(new Date(b.createdAt)));
				o.put("isRead", b.read ? "y" : "n");
				o.put("isFavor", "n");
				arr.add(o);
			}
			return Res.json(arr);
		}
		User me = userOfAuthorize(r.ex.getRequestHeaders().getFirst("authorize"));
		if (p.equals("get.action")) {
			if (me == null) {
				return Res.status(401);
			}
			String source = r.get("source");
			for (Article a : articles.values()) {
				if (articleUrl(a).equals(source)) {
					JSONObject o = articleJson(a, null, false);
					o.put("resourceId", String.valueOf(a.id));
					o.put("source", source);
					return Res.json(o);
				}
			}
			return Res.status(404);
		}
		if (p.equals("read.action") || p.equals("unread.action") || p.equals("del.action")) {
			Bookmark b = bookmark(r.getLong("id", -1));
			// each comes with the owner's authorize header
			boolean ok = b != null && me != null && me.id == b.userId;
			if (ok) {
				if (p.equals("del.action")) {
					b.deleted = true;
				} else {
					b.read = p.equals("read.action");
				}
			}
			JSONObject o = new JSONObject();
			o.put("result", ok);
			return Res.json(o);
		}
		return Res.status(404);
	}

	/** authorize: base64("sinaminiblog::<uid>/<client>:<token>") */
	User userOfAuthorize(String header) {
		try {
			String s = new String(Base64.getMimeDecoder().decode(header), "UTF-8");
			User u = userOfToken(s.substring(s.indexOf(':', s.indexOf("/")) + 1));
			return u != null && s.startsWith("sinaminiblog::" + u.uid + "/") ? u : null;
		} catch (Exception e) {
			return null;
		}
	}

	static long bookmarkTime(String s) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		for (String fmt : new String[] { BOOKMARK_DATE_FORMAT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			try {
				return new SimpleDateFormat(fmt).parse(s).getTime();
			} catch (ParseException e) {
				// next format
			}
		}
		return Math.max(0, parseLong(s));
	}

	// ---------------------------------------------------------------- images

	byte[] image(String name) throws IOException {
		synchronized (images) {
			byte[] png = images.get(name);
			if (png == null) {
				int h = name.hashCode();
				BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
				int rgb = new Color(64 + (h & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + ((h >> 16) & 0x7f)).getRGB();
				for (int y = 0; y < img.getHeight(); y++) {
					for (int x = 0; x < img.getWidth(); x++) {
						img.setRGB(x, y, rgb);
					}
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ImageIO.write(img, "png", bos);
				png = bos.toByteArray();
				images.put(name, png);
			}
			return png;
		}
	}

	// ---------------------------------------------------------------- files

	/** Files served under /files/, by name, made on their first request. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();

	byte[] file(String name) {
		synchronized (files) {
			byte[] data = files.get(name);
			if (data == null) {
				data = new byte[64 * 1024];
				new java.util.Random(name.hashCode()).nextBytes(data);
				files.put(name, data);
			}
			return data;
		}
	}

	// ---------------------------------------------------------------- Weibo (/weibo/)

	Res weibo(Req r, String p) throws IOException {
		if (p.equals("oauth2/authorize")) {
			return authorizePage(r);
		}
		if (p.equals("oauth2/access_token")) {
			// Neither client_id nor client_secret is read here, and neither is redirect_uri for a
			// code grant, though Weibo requires them on this call. Any grant that matches the
			// stores gives a token.
			String grant = r.get("grant_type");
			User u = null;
			if ("password".equals(grant)) {
				u = userByLogin(String.valueOf(r.get("username")));
				if (u == null || !u.password.equals(r.get("password"))) {
					return weiboError(400, 21302, "username or password error", p);
				}
			} else if ("authorization_code".equals(grant)) {
				Long id = codes.remove(String.valueOf(r.get("code")));
				u = id == null ? null : users.get(id);
			} else if ("refresh_token".equals(grant)) {
				Long id = refreshTokens.get(String.valueOf(r.get("refresh_token")));
				u = id == null ? null : users.get(id);
			}
			if (u == null) {
				return weiboError(400, 21325, "invalid_grant", p);
			}
			return Res.json(issueToken(u));
		}
		User me = null;
		String auth = r.ex.getRequestHeaders().getFirst("Authorization");
		// Only the Authorization header is read. An access_token request parameter, which Weibo
		// also accepts, gets invalid_access_token here.
		if (auth != null && auth.startsWith("OAuth2 ")) {
			me = userOfToken(auth.substring("OAuth2 ".length()).trim());
		}
		if (me == null) {
			return weiboError(401, 21332, "invalid_access_token", p);
		}
		if (p.equals("account/get_uid.json")) {
			JSONObject o = new JSONObject();
			o.put("uid", Long.parseLong(me.uid));
			return Res.json(o);
		}
		if (p.equals("users/show.json")) {
			User u = r.get("uid") != null ? userByUid(r.get("uid")) : userByName(String.valueOf(r.get("screen_name")));
			return u == null ? weiboError(400, 20003, "User does not exists", p) : Res.json(weiboUser(u, me));
		}
		if (p.equals("friendships/friends/bilateral.json") || p.equals("friendships/followers.json")) {
			User u = userByUid(String.valueOf(r.get("uid")));
			if (u == null) {
				return weiboError(400, 20003, "User does not exists", p);
			}
			boolean bilateral = p.equals("friendships/friends/bilateral.json");
			List<User> list = new ArrayList<User>();
			for (User other : users.values()) {
				if (followSet(other.id).contains(u.id) && (!bilateral || followSet(u.id).contains(other.id))) {
					list.add(other);
				}
			}
			int count = r.getInt("count", 50);
			int start = bilateral ? (r.getInt("page", 1) - 1) * count : r.getInt("cursor", 0);
			start = Math.max(0, start);
			JSONArray arr = new JSONArray();
			for (int i = start; i < list.size() && i < start + count; i++) {
				arr.add(weiboUser(list.get(i), me));
			}
			JSONObject o = new JSONObject();
			o.put("users", arr);
			o.put("total_number", list.size());
			o.put("previous_cursor", Math.max(0, start - count));
			o.put("next_cursor", start + count < list.size() ? start + count : 0);
			return Res.json(o);
		}
		if (p.equals("friendships/create.json")) {
			User u = r.get("uid") != null ? userByUid(r.get("uid")) : userByName(String.valueOf(r.get("screen_name")));
			if (u == null) {
				return weiboError(400, 20003, "User does not exists", p);
			}
			if (u.id == me.id) {
				return weiboError(400, 20504, "Can not follow yourself", p);
			}
			if (!followSet(me.id).add(u.id)) {
				return weiboError(400, 20506, "Already followed", p);
			}
			return Res.json(weiboUser(u, me));
		}
		if (p.equals("statuses/update.json") || p.equals("statuses/upload.json")) {
			String text = r.get("status");
			boolean upload = p.equals("statuses/upload.json");
			if (upload && text != null) {
				text = decode(text); // upload 的 status 须先 URL 编码
			}
			if (text == null || text.trim().length() == 0) {
				return weiboError(400, 20008, "content is null", p);
			}
			if (text.length() > 140) {
				return weiboError(400, 20012, "Text too long", p);
			}
			Status s = new Status();
			s.id = 3400000000000000L + nextId++;
			s.userId = me.id;
			s.text = text;
			s.createdAt = System.currentTimeMillis();
			if (upload) {
				// pic is read as base64 text from a form field, and only its decoded length is
				// kept. Weibo's upload.json takes the picture as a multipart/form-data file part,
				// which the form parsing in handle does not split.
				if (r.get("pic") == null) {
					return weiboError(400, 20001, "pic is null", p);
				}
				s.pictureBytes = Base64.getMimeDecoder().decode(r.get("pic")).length;
			}
			statuses.add(s);
			return Res.json(statusJson(s, me));
		}
		return weiboError(404, 10014, "not found", p);
	}

	Res authorizePage(Req r) throws IOException {
		String redirect = r.get("redirect_uri");
		String state = r.get("state");
		// client_id only has to be present, and any redirect_uri is taken. Weibo rejects unknown
		// app keys and redirect URIs that differ from the app's registered callback.
		if (r.get("client_id") == null || redirect == null) {
			return weiboError(400, 21323, "invalid_request", "oauth2/authorize");
		}
		String error = "";
		if (r.get("username") != null) {
			User u = userByLogin(r.get("username"));
			if (u != null && u.password.equals(r.get("password"))) {
				Res res = Res.status(302);
				res.body = null;
				String stateArg = state == null ? "" : "&state=" + URLEncoder.encode(state, "UTF-8");
				if ("token".equals(r.get("response_type"))) {
					JSONObject t = issueToken(u);
					res.headers.put("Location", redirect + "#access_token=" + t.getString("access_token") + "&expires_in="
							+ t.getString("expires_in") + "&uid=" + u.uid + stateArg);
				} else {
					String code = UUID.randomUUID().toString().replace("-", "");
					codes.put(code, u.id);
					res.headers.put("Location", redirect + "?code=" + code + stateArg);
				}
				return res;
			}
			error = "<p>用户名或密码错误</p>";
		}
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"/><title>授权</title></head><body>");
		sb.append(error).append("<form method=\"post\" action=\"authorize\">");
		for (String k : new String[] { "client_id", "redirect_uri", "response_type", "state" }) {
			if (r.get(k) != null) {
				sb.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(html(r.get(k))).append("\"/>");
			}
		}
		sb.append("<input name=\"username\"/><input name=\"password\" type=\"password\"/>");
		sb.append("<input type=\"submit\" value=\"授权\"/></form></body></html>");
		return Res.text(200, "text/html; charset=UTF-8", sb.toString());
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	JSONObject issueToken(User u) {
		String token = "wb" + UUID.randomUUID().toString().replace("-", "");
		String refresh = "rf" + UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.id);
		refreshTokens.put(refresh, u.id);
		JSONObject o = new JSONObject();
		o.put("access_token", token);
		// expires_in is only reported. Entries in tokens are never dropped or checked for age, so
		// a token keeps working after that many seconds, unlike a Weibo token.
		o.put("expires_in", String.valueOf(TOKEN_LIFE_SECONDS));
		o.put("refresh_token", refresh);
		o.put("uid", u.uid);
		return o;
	}

	static Res weiboError(int status, int code, String error, String request) {
		JSONObject o = new JSONObject();
		o.put("error", error);
		o.put("error_code", code);
		o.put("request", "/" + request);
		return Res.json(status, o);
	}

	static String weiboDate(long t) {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(t));
	}

	JSONObject weiboUser(User u, User me) {
		JSONObject o = new JSONObject();
		o.put("id", Long.parseLong(u.uid));
		o.put("idstr", u.uid);
		o.put("screen_name", u.name);
		o.put("name", u.name);
		o.put("profile_image_url", "http://localhost/images/user" + u.id + ".png");
		o.put("followers_count", followers(u.id));
		o.put("friends_count", followSet(u.id).size());
		int n = 0;
		for (Status s : statuses) {
			if (s.userId == u.id) {
				n++;
			}
		}
		o.put("statuses_count", n);
		o.put("following", followSet(me.id).contains(u.id));
		o.put("follow_me", followSet(u.id).contains(me.id));
		// Every user gets the same fixed created_at, where Weibo gives each account's own creation
		// time.
		o.put("created_at", weiboDate(time("2010-01-01 00:00")));
		return o;
	}

	JSONObject statusJson(Status s, User me) {
		JSONObject o = new JSONObject();
		o.put("id", s.id);
		o.put("idstr", String.valueOf(s.id));
		o.put("mid", String.valueOf(s.id));
		o.put("text", s.text);
		o.put("created_at", weiboDate(s.createdAt));
		o.put("user", weiboUser(users.get(s.userId), me));
		return o;
	}
}
