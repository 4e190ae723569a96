/*
 * Stands in for the sites goodfon.ru, badfon.ru, wallbase.cc and deviantart.com, which cannot be reached here.
 * One HTTP server on port 80 of the loopback address named in stubs/hosts plays all their hosts (the JVM of the
 * app gets -Djdk.net.hosts.file=stubs/hosts). Every answer is computed from stubs/sites.tsv and the request, as
 * the app's request code (LinksDownloaderGoodfonApi, AuthManager, LoginTask, the AddFav threads, the uploaders)
 * and parsers (LinksDownloaderBadfon, ImageParserBadfon, ImageParserGoodfon,
 * ImageParserGoodfonApi) expect. Run on its own: java stubs/server/SitesStub.java (from the project folder);
 * from tests: SitesStub.start(). The system property stubs.dir overrides the folder "stubs".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public final class SitesStub {

	/** Set (to "address:port") once a server runs in this JVM, whatever class loader started it. */
	private static final String RUNNING = "stubs.SitesStub.running";
	/** The folder that keeps favourites and uploads: fav/SITE/USER (a sid a line), upload/SITE/USER/N/. */
	private static final String STATE = "stubs.SitesStub.state";
	private static final int PAGE_SIZE = 10;
	/** LinksDownloaderBadfon.BADFON_TITLES from index 2: the category names. */
	private static final List<String> CATEGORIES = List.of("hi-tech", "abstraction", "aviation", "anime", "city",
			"girls", "food", "painting", "animals", "games", "interior", "space", "cats", "macro", "cars", "minimalism",
			"men", "music", "mood", "new-year", "weapon", "landscapes", "holidays", "nature", "miscellanea", "rendering",
			"situations", "dog", "sports", "style", "textures", "fantasy", "films", "flowers", "erotic");
	private static final Pattern IMG_HOST = Pattern.compile("(img[1-3])\\.(goodfon|badfon)\\.ru");
	private static final Pattern IMAGE = Pattern.compile("/image/(\\d+)-(\\d+)x(\\d+)\\.jpg");
	private static final Pattern PREVIEW = Pattern.compile("/wallpaper/previews/(\\d+)-([sw])\\.jpg");
	private static final Pattern BADFON_INDEX = Pattern.compile("/(?:catalog/([^/]+)/)?(?:(vote|down|rand)/)?index-(\\d+)\\.html");
	private static final Pattern BADFON_PAGE = Pattern.compile("/wallpaper/(\\d+)\\.html");
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern PART_FILE = Pattern.compile("filename=\"([^\"]*)\"");

	record Wall(String id, String site, String server, String category, String color, int width, int height,
			int votes, int downloads, String date, boolean nsfw, String title, List<String> tags) {
	}

	record Comment(String id, String wall, String parent, String user, String date, String time, int mark,
			String text) {
	}

	record Reply(int status, String type, byte[] body, String cookie) {
	}

	private final List<Wall> walls = new ArrayList<>();
	private final List<Comment> comments = new ArrayList<>();
	/** "site/user" to password. */
	private final Map<String, String> passwords = new HashMap<>();
	/** "site/cookie value" to user. */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	private SitesStub(final Path data) throws IOException {
		for (final String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			final String[] f = line.split("\t");
			switch (f[0]) {
			case "W" -> {
				final String[] size = f[6].split("x");
				if (!CATEGORIES.contains(f[4]) || !f[3].matches("img[1-3]") || !f[5].matches("[0-9a-f]{6}")) {
					throw new IOException("bad wallpaper: " + line);
				}
				walls.add(new Wall(f[1], f[2], f[3], f[4], f[5], Integer.parseInt(size[0]), Integer.parseInt(size[1]),
						Integer.parseInt(f[7]), Integer.parseInt(f[8]), f[9], "1".equals(f[10]), f[11], List.of(f[12].split(","))));
			}
			case "C" -> comments.add(new Comment(f[1], f[2], f[3], f[4], f[5], f[6], Integer.parseInt(f[7]), f[8]));
			case "U" -> passwords.put(f[1] + "/" + f[2], f[3]);
			default -> throw new IOException("bad line: " + line);
			}
		}
	}

	public static void main(final String[] args) throws IOException {
		System.out.println("sites' stand-in listening on " + start());
	}

	/**
	 * Starts the server once per JVM (later calls, also from other class loaders such as Robolectric's, return at
	 * once). Returns "address:port". Its dispatcher thread is no daemon: a program that starts it ends with System.exit.
	 */
	public static String start() throws IOException {
		synchronized (HttpServer.class) {
			if (System.getProperty(RUNNING) == null) {
				System.setProperty("java.awt.headless", "true");
				final Path dir = Path.of(System.getProperty("stubs.dir", "stubs"));
				final SitesStub stub = new SitesStub(dir.resolve("sites.tsv"));
				final String address = Files.readAllLines(dir.resolve("hosts")).stream()
						.filter(l -> !l.isBlank() && !l.startsWith("#")).findFirst().orElseThrow().split("\\s+")[0];
				final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 80), 0);
				server.createContext("/", stub::handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					final Thread t = new Thread(r, "sites-stub");
					t.setDaemon(true);
					return t;
				}));
				System.setProperty(STATE, Files.createTempDirectory("sites-stub").toString());
				server.start();
				System.setProperty(RUNNING, address + ":80");
			}
			return System.getProperty(RUNNING);
		}
	}

	/** The sids added to favourites by that user of that site (goodfon also holds badfon's), oldest first. */
	public static List<String> favourites(final String site, final String user) throws IOException {
		final Path file = stateDir().resolve(Path.of("fav", site, user));
		return Files.exists(file) ? Files.readAllLines(file) : List.of();
	}

	/** The upload folders of that user of that site, oldest first: each holds fields.txt (name=value) and the file. */
	public static List<Path> uploads(final String site, final String user) throws IOException {
		final Path dir = stateDir().resolve(Path.of("upload", site, user));
		if (!Files.isDirectory(dir)) {
			return List.of();
		}
		try (Stream<Path> s = Files.list(dir)) {
			return s.sorted(Comparator.comparingInt(p -> Integer.parseInt(p.getFileName().toString()))).toList();
		}
	}

	private static Path stateDir() {
		return Path.of(System.getProperty(STATE));
	}

	private void handle(final HttpExchange ex) throws IOException {
		Reply reply;
		try {
			final String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
			reply = route(host, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), ex);
		} catch (final Exception e) {
			e.printStackTrace();
			reply = text(500, e.toString());
		}
		ex.getResponseHeaders().set("Content-Type", reply.type());
		if (reply.cookie() != null) {
			ex.getResponseHeaders().add("Set-Cookie", reply.cookie() + "; Path=/");
		}
		ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
		ex.getResponseBody().write(reply.body());
		ex.close();
	}

	private Reply route(final String host, final String path, final Map<String, String> q, final HttpExchange ex)
			throws IOException {
		final Matcher img = IMG_HOST.matcher(host);
		if (img.matches()) {
			return image(img.group(2), img.group(1), path);
		}
		switch (host) {
		case "m.goodfon.ru":
			if (path.equals("/json/wallpapers/")) {
				if (!q.getOrDefault("catalog", "").isEmpty() && !CATEGORIES.contains(q.get("catalog"))) {
					return text(404, "no such catalog");
				}
				return goodfonList(q, w -> q.getOrDefault("catalog", "").isEmpty() || w.category().equals(q.get("catalog")));
			}
			if (path.equals("/json/search/findWall/")) {
				final String text = q.getOrDefault("q", "").trim().toLowerCase();
				return text.isEmpty() ? text(400, "empty query") : goodfonList(q, w -> matches(w, text));
			}
			break;
		case "api.goodfon.ru":
			if (path.equals("/Auth/Token/")) {
				if (q.getOrDefault("uid", "").isEmpty()) {
					return text(400, "no uid");
				}
				final String token = UUID.randomUUID().toString().replace("-", "");
				tokens.add(token);
				return json("{\"token\":\"" + token + "\"}");
			}
			if (path.equals("/Comments/Tree/")) {
				if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("X-Auth-Token")))) {
					return text(401, "unauthorized");
				}
				final Wall w = wall(q.get("id"), "goodfon");
				return w == null ? text(404, "no such wallpaper") : json(commentsJson(w.id(), "-"));
			}
			break;
		case "www.goodfon.ru", "goodfon.ru":
			if (path.equals("/wallpaper.php")) {
				final Wall w = wall(q.get("id"), "goodfon");
				return w == null ? text(404, "no such wallpaper") : html(goodfonPage(w));
			}
			return account("goodfon", "sessionid", "/login/", "/fav/add/", "/upload/", List.of("title", "tags", "category"), path, q, ex);
		case "www.badfon.ru", "badfon.ru":
			return badfon(path);
		case "wallbase.cc":
			return account("wallbase", "wallbase_session", "/user/login", "/user/fav/add/", "/user/upload", List.of("tags", "purity"), path, q, ex);
		case "www.deviantart.com", "deviantart.com":
			return account("deviantart", "userinfo", "/users/login", "/fav/add/", null, List.of(), path, q, ex);
		default:
		}
		return text(404, "not found");
	}

	// ---- lists

	private Reply goodfonList(final Map<String, String> q, final Predicate<Wall> filter) {
		final String sort = q.getOrDefault("sort", "");
		if (order(sort) == null || !q.getOrDefault("nsfw", "0").matches("[01]") || !q.getOrDefault("page", "1").matches("\\d+")) {
			return text(400, "bad parameters");
		}
		final boolean nsfw = "1".equals(q.get("nsfw"));
		final List<Wall> all = select("goodfon", sort, w -> (nsfw || !w.nsfw()) && filter.test(w));
		final int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
		final String items = page(all, page).stream().map(w -> "{\"id\":" + js(w.id()) + ",\"server\":" + js(w.server())
				+ ",\"width\":" + w.width() + ",\"height\":" + w.height() + ",\"title\":" + js(w.title()) + ",\"tags\":"
				+ w.tags().stream().map(SitesStub::js).collect(Collectors.joining(",", "[", "]")) + ",\"category\":"
				+ js(w.category()) + ",\"color\":" + js(w.color()) + ",\"votes\":" + w.votes() + ",\"downloads\":"
				+ w.downloads() + ",\"date\":" + js(w.date()) + "}").collect(Collectors.joining(","));
		return json("{\"page\":" + page + ",\"pages\":" + pages(all) + ",\"items\":[" + items + "]}");
	}

	/** A word of the title or a tag equals the text (case-insensitive), or the colour equals it. */
	private static boolean matches(final Wall w, final String text) {
		return w.color().equals(text) || w.tags().stream().anyMatch(t -> t.equalsIgnoreCase(text))
				|| Arrays.stream(w.title().toLowerCase().split("[^\\p{L}\\p{N}]+")).anyMatch(text::equals);
	}

	private List<Wall> select(final String site, final String sort, final Predicate<Wall> filter) {
		return walls.stream().filter(w -> w.site().equals(site) && filter.test(w)).sorted(order(sort)).toList();
	}

	/** The order of a sort name: "" newest first, vote, down (downloads), rand (a fixed shuffle); null if unknown. */
	private static Comparator<Wall> order(final String sort) {
		return switch (sort) {
		case "" -> Comparator.comparing(Wall::date).thenComparing(Wall::id).reversed();
		case "vote" -> Comparator.comparingInt(Wall::votes).reversed().thenComparing(Wall::id);
		case "down" -> Comparator.comparingInt(Wall::downloads).reversed().thenComparing(Wall::id);
		case "rand" -> Comparator.comparingInt(w -> Integer.reverse(w.id().hashCode() * 0x9E3779B9));
		default -> null;
		};
	}

	private static List<Wall> page(final List<Wall> all, final int page) {
		final int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
		return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
	}

	private static int pages(final List<Wall> all) {
		return (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	// ---- badfon's pages: the index puts all items on one line (LinksDownloaderBadfon reads only that line)

	private Reply badfon(final String path) {
		final Matcher page = BADFON_PAGE.matcher(path);
		if (page.matches()) {
			final Wall w = wall(page.group(1), "badfon");
			return w == null ? text(404, "no such wallpaper") : html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
					+ h(w.title()) + "</title></head><body>\n<h1>" + h(w.title()) + "</h1>\n<script>\n" + sizeLine(w)
					+ "\n</script>\n</body></html>\n");
		}
		final Matcher index = BADFON_INDEX.matcher(path);
		if (!index.matches() || index.group(1) != null && !CATEGORIES.contains(index.group(1))) {
			return text(404, "not found");
		}
		final String category = index.group(1);
		final List<Wall> all = select("badfon", index.group(2) == null ? "" : index.group(2),
				w -> !w.nsfw() && (category == null || w.category().equals(category)));
		final int n = Math.max(1, Integer.parseInt(index.group(3)));
		final String items = page(all, n).stream().map(w -> "<div class=\"wallpaper\"><div class=\"w\"> <a href=\"wallpaper/"
				+ w.id() + ".html\" title=\"" + h(w.category() + ", " + String.join(", ", w.tags())) + "\" target=\"_blank\"> <img src=\"http://"
				+ w.server() + ".badfon.ru/wallpaper/previews/" + w.id() + "-s.jpg\" width=\"300\" height=\"188\" alt=\""
				+ h(w.title()) + "\" border=\"0\" /> </a></div></div>").collect(Collectors.joining());
		return html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>badfon.ru</title></head><body>\n<div id=\"content\">"
				+ items + "</div>\n<div class=\"pages\">page " + n + " of " + pages(all) + "</div>\n</body></html>\n");
	}

	/** The script line with the real size that ImageParserBadfon and ImageParserGoodfon read. */
	private static String sizeLine(final Wall w) {
		return "if (width>" + w.width() + " || height>" + w.height() + ") {\n}";
	}

	// ---- goodfon's wallpaper page and comments

	private String goodfonPage(final Wall w) {
		final StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
				.append(h(w.title())).append("</title></head><body>\n<h1>").append(h(w.title())).append("</h1>\n<img src=\"http://")
				.append(w.server()).append(".goodfon.ru/image/").append(w.id()).append("-600x375.jpg\">\n<script>\n")
				.append(sizeLine(w)).append("\n</script>\n<div class=\"tags\"><i class=\"icon i-tag\"></i>")
				.append(w.tags().stream().map(t -> " <a href=\"/search.php?q=" + h(t) + "\">" + h(t) + "</a>").collect(Collectors.joining(",")))
				.append("</div>\n<div class=\"comments\">\n");
		commentsHtml(b, w.id(), "-");
		return b.append("</div>\n</body></html>\n").toString();
	}

	/** Each comment is followed by its children's margin div (ImageParserGoodfon's FIND_CHILD needs it, empty or not). */
	private void commentsHtml(final StringBuilder b, final String wall, final String parent) {
		for (final Comment c : children(wall, parent)) {
			final String[] d = c.date().split("-");
			final String date = d[2] + "." + d[1] + "." + d[0] + ", " + c.time();
			b.append("<div style=\"margin-bottom:10px;\" class=\"onecomment\" id=\"c").append(c.id())
					.append("\">\n <span style=\"font-size: 11px;\">\n")
					.append(c.user().equals("-") ? date : "<a href=\"/users/" + h(c.user()) + "/\">" + h(c.user()) + "</a>, " + date)
					.append("\n </span>\n<span class=\"vote\" style=\"width:13px;height:15px;\" id=\"vote").append(c.id()).append("\">")
					.append(c.mark() > 0 ? "+" : "").append(c.mark()).append("</span>\n<br>\n").append(h(c.text()))
					.append("\n</div>\n<div style=\"margin-left:25px;\">\n");
			commentsHtml(b, wall, c.id());
			b.append("</div>\n");
		}
	}

	private String commentsJson(final String wall, final String parent) {
		return children(wall, parent).stream().map(c -> "{\"id\":" + js(c.id()) + ",\"user\":"
				+ (c.user().equals("-") ? "null" : js(c.user())) + ",\"create_date\":" + js(c.date() + " " + c.time())
				+ ",\"body\":" + js(c.text()) + ",\"mark\":\"" + c.mark() + "\",\"child\":" + commentsJson(wall, c.id()) + "}")
				.collect(Collectors.joining(",", "[", "]"));
	}

	private List<Comment> children(final String wall, final String parent) {
		return comments.stream().filter(c -> c.wall().equals(wall) && c.parent().equals(parent)).toList();
	}

	// ---- images: a JPEG of the asked size clipped to the real size, the wallpaper's colour with a round mark

	private Reply image(final String site, final String server, final String path) throws IOException {
		final Matcher m = IMAGE.matcher(path);
		final Matcher p = PREVIEW.matcher(path);
		final boolean preview = site.equals("badfon") && p.matches();
		final Wall w = m.matches() ? wall(m.group(1), site) : preview ? wall(p.group(1), site) : null;
		if (w == null || !w.server().equals(server)) {
			return text(404, "no such image");
		}
		final boolean small = preview && p.group(2).equals("s");
		final int width = Math.min(w.width(), preview ? small ? 300 : 600 : Integer.parseInt(m.group(2)));
		final int height = Math.min(w.height(), preview ? small ? 188 : 375 : Integer.parseInt(m.group(3)));
		if (width < 1 || height < 1) {
			return text(400, "bad size");
		}
		// The real image hosts send the wallpaper's picture, but this stub only draws one: a fill
		// in the listed colour with a mark, so a test can check the size and which wallpaper it
		// got, not what the picture shows.
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		final Color color = new Color(Integer.parseInt(w.color(), 16));
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		final boolean light = color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114 > 128_000;
		g.setColor(light ? Color.BLACK : Color.WHITE);
		final int d = Math.max(1, Math.min(width, height) / 3);
		// the mark's place tells wallpapers of one colour apart
		g.fillOval(width * (1 + Integer.parseInt(w.id()) % 4) / 5 - d / 2, (height - d) / 2, d, d);
		g.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return new Reply(200, "image/jpeg", out.toByteArray(), null);
	}

	// ---- login, favourites and upload

	private Reply account(final String site, final String cookie, final String loginPath, final String favPath,
			final String uploadPath, final List<String> fields, final String path, final Map<String, String> q,
			final HttpExchange ex) throws IOException {
		final boolean post = ex.getRequestMethod().equals("POST");
		if (path.equals(loginPath) && post) {
			final Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			final String user = form.getOrDefault("username", "");
			if (!form.getOrDefault("password", "").equals(passwords.get(site + "/" + user))) {
				return text(403, "wrong user name or password");
			}
			final String session = UUID.randomUUID().toString().replace("-", "");
			sessions.put(site + "/" + session, user);
			return new Reply(200, "text/plain; charset=utf-8", "ok".getBytes(StandardCharsets.UTF_8), cookie + "=" + session);
		}
		final boolean fav = path.equals(favPath) && !post;
		final boolean upload = path.equals(uploadPath) && post;
		if (!fav && !upload) {
			return text(404, "not found");
		}
		final String user = sessions.get(site + "/" + cookies(ex).get(cookie));
		if (user == null) {
			return text(403, "not logged in");
		}
		if (fav) {
			final String id = q.getOrDefault("id", "");
			if (id.isEmpty() || site.equals("goodfon") && wall(id, "goodfon") == null && wall(id, "badfon") == null) {
				return id.isEmpty() ? text(400, "no id") : text(404, "no such wallpaper");
			}
			final Path file = stateDir().resolve(Path.of("fav", site, user));
			Files.createDirectories(file.getParent());
			Files.writeString(file, id + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return text(200, "ok");
		}
		final Map<String, String> parts = new HashMap<>();
		final String file = multipart(ex, parts);
		if (file == null || parts.getOrDefault("file", "").isEmpty()
				|| fields.stream().anyMatch(f -> parts.getOrDefault(f, "").isBlank())) {
			return text(400, "a field is missing");
		}
		synchronized (this) {
			final Path dir = stateDir().resolve(Path.of("upload", site, user, String.valueOf(uploads(site, user).size() + 1)));
			Files.createDirectories(dir);
			Files.write(dir.resolve(file), parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
			Files.writeString(dir.resolve("fields.txt"), fields.stream().map(f -> f + "="
					+ new String(parts.get(f).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) + "\n").collect(Collectors.joining()));
		}
		return text(200, "ok");
	}

	/** Reads a multipart/form-data body into parts (name to bytes as ISO-8859-1); returns the file part's name. */
	private static String multipart(final HttpExchange ex, final Map<String, String> parts) throws IOException {
		final Matcher b = BOUNDARY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (!b.find()) {
			return null;
		}
		String file = null;
		final String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (final String part : body.split(Pattern.quote("--" + b.group(1)))) {
			final int split = part.indexOf("\r\n\r\n");
			final Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
			if (name.find()) {
				parts.put(name.group(1), part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0)));
				final Matcher f = PART_FILE.matcher(part.substring(0, split));
				if (name.group(1).equals("file") && f.find()) {
					file = Path.of(f.group(1).isBlank() ? "file" : f.group(1).replace('\\', '/')).getFileName().toString();
				}
			}
		}
		return file;
	}

	private static Map<String, String> cookies(final HttpExchange ex) {
		final Map<String, String> result = new HashMap<>();
		for (final String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (final String pair : header.split(";")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim().replace("\"", ""));
				}
			}
		}
		return result;
	}

	// ---- small helpers

	private Wall wall(final String id, final String site) {
		return walls.stream().filter(w -> w.id().equals(id) && w.site().equals(site)).findFirst().orElse(null);
	}

	private static Map<String, String> query(final String raw) {
		final Map<String, String> result = new HashMap<>();
		for (final String pair : raw == null ? new String[0] : raw.split("&")) {
			final int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static Reply text(final int status, final String text) {
		return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null);
	}

	private static Reply html(final String html) {
		return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
	}

	private static Reply json(final String json) {
		return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), null);
	}

	private static String h(final String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String js(final String s) {
		final StringJoiner j = new StringJoiner("", "\"", "\"");
		s.chars().forEach(c -> j.add(c == '"' || c == '\\' ? "\\" + (char) c : c < 0x20 ? String.format("\\u%04x", c) : String.valueOf((char) c)));
		return j.toString();
	}
}
