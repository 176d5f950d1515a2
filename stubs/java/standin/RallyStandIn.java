/*
 * STAND-IN for the Rally (Agile Central) server, WSAPI v2.0: not Rally's code and not a copy of it.
 * A small HTTP server on localhost holding an in-memory store loaded from a JSON seed file, answering
 * the queries and updates that the scripts send through rally-rest-api. Every reply is computed from
 * the store and the request. Sign-in is not rebuilt: any API key is accepted.
 *
 * Start: java -cp "target/test-classes:target/dependency/*" standin.RallyStandIn 8088 stubs/rally-seed.json
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RallyStandIn {

	static final String BASE = "/slm/webservice/v2.0";
	static final Pattern REF = Pattern.compile("^(?:https?://[^/]+)?(?:/slm/webservice/v[0-9.]+)?/([a-z]+(?:/[a-z]+)?)/(\\d+)$");

	// Collections computed from the other side: owner type, collection, member type, member field
	static final String[][] INVERSE = {
		{"project", "Children", "project", "Parent"},
		{"testfolder", "Children", "testfolder", "Parent"},
		{"testfolder", "TestCases", "testcase", "TestFolder"},
		{"testset", "TestCases", "testcase", "TestSets"},
		{"testcase", "Results", "testcaseresult", "TestCase"},
		{"portfolioitem/initiative", "Children", "portfolioitem/feature", "Parent"},
		{"portfolioitem/feature", "UserStories", "hierarchicalrequirement", "Feature"},
		{"hierarchicalrequirement", "Children", "hierarchicalrequirement", "Parent"},
		{"hierarchicalrequirement", "TestCases", "testcase", "WorkProduct"},
		{"hierarchicalrequirement", "Defects", "defect", "Requirement"},
		{"hierarchicalrequirement", "Tasks", "task", "WorkProduct"},
	};

	final TreeMap<String, TreeMap<Long, JsonObject>> store = new TreeMap<String, TreeMap<Long, JsonObject>>();
	final TreeMap<String, String> typeNames = new TreeMap<String, String>();
	final String host;

	RallyStandIn(Reader seed, String host) {
		this.host = host;
		JsonObject root = new JsonParser().parse(seed).getAsJsonObject();
		for (Map.Entry<String, JsonElement> type : root.entrySet()) {
			TreeMap<Long, JsonObject> objects = new TreeMap<Long, JsonObject>();
			for (JsonElement element : type.getValue().getAsJsonArray()) {
				JsonObject object = element.getAsJsonObject();
				object.addProperty("_type", type.getKey());
				objects.put(object.get("ObjectID").getAsLong(), object);
			}
			store.put(type.getKey().toLowerCase(), objects);
			typeNames.put(type.getKey().toLowerCase(), type.getKey());
		}
	}

	/*
	 * To start the stand-in on a port of this machine (0 takes a free one)
	 */
	public static HttpServer start(int port, String seedFile) throws IOException {
		// send each reply at once, without waiting on the delayed acknowledgement of the last one
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		final RallyStandIn rally;
		try (Reader seed = new FileReader(seedFile, StandardCharsets.UTF_8)) {
			rally = new RallyStandIn(seed, "http://localhost:" + server.getAddress().getPort());
		}
		server.createContext(BASE, exchange -> rally.handle(exchange));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088,
				args.length > 1 ? args[1] : "stubs/rally-seed.json");
		System.out.println("Rally stand-in listening on http://localhost:" + server.getAddress().getPort());
	}

	void handle(HttpExchange exchange) throws IOException {
		JsonObject reply = new JsonObject();
		try {
			String path = exchange.getRequestURI().getPath().substring(BASE.length()).replaceAll("\\.js$", "");
			Map<String, String> params = new TreeMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
			}
			Set<String> fetch = new HashSet<String>();
			for (String field : params.getOrDefault("fetch", "true").split(",")) {
				fetch.add(field.trim().toLowerCase());
			}
			if (exchange.getRequestMethod().equals("POST")) {
				JsonObject body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
				reply.add("OperationResult", update(path, body, fetch));
			} else {
				reply.add("QueryResult", query(path, params, fetch));
			}
		} catch (RuntimeException e) {
			JsonObject result = result(e.getMessage() == null ? e.toString() : e.getMessage());
			reply.add(exchange.getRequestMethod().equals("POST") ? "OperationResult" : "QueryResult", result);
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static JsonObject result(String error) {
		JsonObject result = new JsonObject();
		JsonArray errors = new JsonArray();
		if (error != null) {
			errors.add(new JsonPrimitive(error));
		}
		result.add("Errors", errors);
		result.add("Warnings", new JsonArray());
		return result;
	}

	/*
	 * GET /<type> or GET /<type>/<id>/<collection>, with start, pagesize, fetch and query
	 */
	JsonObject query(String path, Map<String, String> params, Set<String> fetch) {
		String[] parts = path.substring(1).split("/");
		int n = parts.length;
		List<JsonObject> items;
		if (n >= 3 && parts[n - 2].matches("\\d+")) {
			JsonObject owner = resolve(path.substring(0, path.lastIndexOf('/')));
			if (owner == null) {
				throw new IllegalArgumentException("Cannot find object: " + path);
			}
			items = collection(owner, parts[n - 1]);
		} else {
			String type = path.substring(1).toLowerCase();
			if (!store.containsKey(type)) {
				throw new IllegalArgumentException("Could not parse: Unknown type " + path.substring(1));
			}
			items = new ArrayList<JsonObject>(store.get(type).values());
		}
		if (params.containsKey("query")) {
			Filter filter = Filter.parse(params.get("query"));
			items.removeIf(item -> !filter.matches(this, item));
		}
		int start = Integer.parseInt(params.getOrDefault("start", "1"));
		int pageSize = Integer.parseInt(params.getOrDefault("pagesize", "200"));
		JsonArray results = new JsonArray();
		for (int i = start - 1; i >= 0 && i < items.size() && i < start - 1 + pageSize; i++) {
			results.add(render(items.get(i), fetch, 0));
		}
		JsonObject result = result(null);
		result.addProperty("TotalResultCount", items.size());
		result.addProperty("StartIndex", start);
		result.addProperty("PageSize", pageSize);
		result.add("Results", results);
		return result;
	}

	/*
	 * POST /<type>/<id> with {"<type>": {fields}}: references are kept as relative refs, an empty one clears the field
	 */
	JsonObject update(String path, JsonObject body, Set<String> fetch) {
		JsonObject target = resolve(path);
		if (target == null) {
			throw new IllegalArgumentException("Cannot find object to update: " + path);
		}
		JsonObject changes = body.entrySet().iterator().next().getValue().getAsJsonObject();
		Map<String, JsonElement> values = new LinkedHashMap<String, JsonElement>();
		for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
			String name = change.getKey();
			for (Map.Entry<String, JsonElement> field : target.entrySet()) {
				name = field.getKey().equalsIgnoreCase(name) ? field.getKey() : name;
			}
			boolean reference = target.has(name) && isRef(target.get(name));
			values.put(name, toStored(change.getValue(), reference));
		}
		for (Map.Entry<String, JsonElement> value : values.entrySet()) {
			target.add(value.getKey(), value.getValue());
		}
		JsonObject result = result(null);
		result.add("Object", render(target, fetch, 0));
		return result;
	}

	JsonElement toStored(JsonElement value, boolean reference) {
		if (value.isJsonArray()) {
			JsonArray stored = new JsonArray();
			for (JsonElement element : value.getAsJsonArray()) {
				stored.add(toStored(element, true));
			}
			return stored;
		}
		if (value.isJsonObject() && value.getAsJsonObject().has("_ref")) {
			value = value.getAsJsonObject().get("_ref");
		}
		if (reference && value.isJsonPrimitive() && value.getAsString().isEmpty()) {
			return JsonNull.INSTANCE;
		}
		if (value.isJsonPrimitive() && (reference || value.getAsString().startsWith("/") || value.getAsString().startsWith("http"))) {
			Matcher matcher = REF.matcher(value.getAsString());
			if (!matcher.matches() || resolve(value.getAsString()) == null) {
				throw new IllegalArgumentException("Could not read: Cannot parse object reference from \"" + value.getAsString() + "\"");
			}
			return new JsonPrimitive("/" + matcher.group(1) + "/" + matcher.group(2));
		}
		return value;
	}

	boolean isRef(JsonElement value) {
		return value.isJsonPrimitive() && REF.matcher(value.getAsString()).matches();
	}

	JsonObject resolve(String ref) {
		Matcher matcher = REF.matcher(ref);
		if (!matcher.matches() || !store.containsKey(matcher.group(1))) {
			return null;
		}
		return store.get(matcher.group(1)).get(Long.parseLong(matcher.group(2)));
	}

	static String type(JsonObject object) {
		return object.has("_type") ? object.get("_type").getAsString() : "";
	}

	static String refOf(JsonObject object) {
		return object.has("ObjectID") ? "/" + type(object).toLowerCase() + "/" + object.get("ObjectID").getAsString() : null;
	}

	String[] inverse(JsonObject owner, String name) {
		for (String[] inverse : INVERSE) {
			if (inverse[0].equals(type(owner).toLowerCase()) && inverse[1].equalsIgnoreCase(name)) {
				return inverse;
			}
		}
		return null;
	}

	static JsonArray wrap(JsonElement value) {
		JsonArray array = new JsonArray();
		array.add(value);
		return array;
	}

	/*
	 * Members of a collection: computed from the members' side, or held on the owner
	 */
	List<JsonObject> collection(JsonObject owner, String name) {
		List<JsonObject> members = new ArrayList<JsonObject>();
		String[] inverse = inverse(owner, name);
		if (inverse != null) {
			String ref = refOf(owner);
			for (JsonObject member : store.get(inverse[2]).values()) {
				JsonElement value = member.get(inverse[3]);
				for (JsonElement element : value == null ? new JsonArray() : value.isJsonArray() ? value.getAsJsonArray() : wrap(value)) {
					if (element.isJsonPrimitive() && element.getAsString().equals(ref)) {
						members.add(member);
					}
				}
			}
			return members;
		}
		JsonElement value = get(owner, name);
		if (value == null || !value.isJsonArray()) {
			throw new IllegalArgumentException("Not a collection: " + name);
		}
		for (JsonElement element : value.getAsJsonArray()) {
			JsonObject member = element.isJsonObject() ? element.getAsJsonObject() : resolve(element.getAsString());
			if (member != null) {
				members.add(member);
			}
		}
		return members;
	}

	static boolean wants(Set<String> wanted, String name) {
		return wanted.contains("true") || wanted.contains(name.toLowerCase());
	}

	/*
	 * The fields of an object as Rally shows them: stored ones, collections, and the counts and
	 * last verdict computed from the data when they are wanted
	 */
	Map<String, JsonElement> view(JsonObject object, Set<String> wanted) {
		Map<String, JsonElement> fields = new LinkedHashMap<String, JsonElement>();
		for (Map.Entry<String, JsonElement> field : object.entrySet()) {
			if (!field.getKey().equals("_type")) {
				fields.put(field.getKey(), field.getValue());
			}
		}
		for (String[] inverse : INVERSE) {
			if (inverse[0].equals(type(object).toLowerCase())) {
				fields.put(inverse[1], new JsonArray());
			}
		}
		String children = fields.containsKey("UserStories") ? "UserStories" : "Children";
		if (fields.containsKey(children) && !fields.containsKey("DirectChildrenCount") && wants(wanted, "DirectChildrenCount")) {
			fields.put("DirectChildrenCount", new JsonPrimitive(collection(object, children).size()));
		}
		if (fields.containsKey("Results") && !fields.containsKey("LastVerdict") && (wants(wanted, "LastVerdict") || wants(wanted, "LastRun"))) {
			JsonObject last = null;
			for (JsonObject result : collection(object, "Results")) {
				if (last == null || result.get("Date").getAsString().compareTo(last.get("Date").getAsString()) > 0) {
					last = result;
				}
			}
			fields.put("LastVerdict", last == null ? JsonNull.INSTANCE : last.get("Verdict"));
			fields.put("LastRun", last == null ? JsonNull.INSTANCE : last.get("Date"));
		}
		return fields;
	}

	JsonElement get(JsonObject object, String name) {
		for (Map.Entry<String, JsonElement> field : view(object, Set.of(name.toLowerCase())).entrySet()) {
			if (field.getKey().equalsIgnoreCase(name)) {
				return field.getValue();
			}
		}
		return null;
	}

	JsonObject render(JsonObject object, Set<String> fetch, int level) {
		JsonObject out = new JsonObject();
		String ref = refOf(object);
		if (ref != null) {
			out.addProperty("_ref", host + BASE + ref);
		}
		JsonElement name = object.has("Name") ? object.get("Name") : object.get("FormattedID");
		out.add("_refObjectName", name == null ? JsonNull.INSTANCE : name);
		out.addProperty("_type", type(object));
		if (level < 0) {
			return out;
		}
		boolean all = fetch.contains("true");
		for (Map.Entry<String, JsonElement> field : view(object, fetch).entrySet()) {
			if (!wants(fetch, field.getKey())) {
				continue;
			}
			JsonElement value = field.getValue();
			if (value.isJsonArray() && ref != null) {
				JsonObject collection = new JsonObject();
				String[] inverse = inverse(object, field.getKey());
				collection.addProperty("_ref", host + BASE + ref + "/" + field.getKey());
				collection.addProperty("_type", inverse == null ? field.getKey() : typeNames.get(inverse[2]));
				collection.addProperty("Count", collection(object, field.getKey()).size());
				value = collection;
			} else if (isRef(value)) {
				JsonObject target = resolve(value.getAsString());
				value = target == null ? JsonNull.INSTANCE : render(target, fetch, all || level >= 2 ? -1 : level + 1);
			}
			out.add(field.getKey(), value);
		}
		return out;
	}

	/*
	 * A query filter as QueryFilter writes it: (Field op value), ((a) AND (b)), (a) OR (b)
	 */
	static class Filter {
		String field;
		String operator;
		String value;
		Filter left;
		Filter right;

		static int close(String text, int open) {
			int depth = 0;
			boolean quoted = false;
			for (int i = open; i < text.length(); i++) {
				char c = text.charAt(i);
				quoted = c == '"' ? !quoted : quoted;
				depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
				if (depth == 0) {
					return i;
				}
			}
			throw new IllegalArgumentException("Could not parse: unbalanced query " + text);
		}

		static Filter parse(String text) {
			text = text.trim();
			if (text.startsWith("(") && close(text, 0) == text.length() - 1) {
				text = text.substring(1, text.length() - 1).trim();
			}
			Filter filter = new Filter();
			if (text.startsWith("(")) {
				int end = close(text, 0);
				String[] rest = text.substring(end + 1).trim().split(" ", 2);
				filter.left = parse(text.substring(0, end + 1));
				filter.operator = rest[0].toUpperCase();
				filter.right = parse(rest[1]);
			} else {
				String[] parts = text.split(" ", 3);
				if (parts.length < 3) {
					throw new IllegalArgumentException("Could not parse: " + text);
				}
				filter.field = parts[0];
				filter.operator = parts[1];
				filter.value = parts[2].replaceAll("^\"(.*)\"$", "$1");
			}
			return filter;
		}

		boolean matches(RallyStandIn rally, JsonObject object) {
			if (left != null) {
				return operator.equals("AND") ? left.matches(rally, object) && right.matches(rally, object)
						: left.matches(rally, object) || right.matches(rally, object);
			}
			JsonElement current = object;
			for (String name : field.split("\\.")) {
				if (current != null && current.isJsonPrimitive() && rally.isRef(current)) {
					current = rally.resolve(current.getAsString());
				}
				current = current != null && current.isJsonObject() ? rally.get(current.getAsJsonObject(), name) : null;
			}
			String actual = current == null || current.isJsonNull() ? "null" : current.isJsonPrimitive() ? current.getAsString() : current.toString();
			// Only = and > are handled; other operators that Rally's WSAPI query syntax accepts,
			// such as != or contains, end the query with an error here.
			if (operator.equals("=")) {
				return actual.equals(value);
			} else if (operator.equals(">")) {
				// Compares as text, unlike Rally, which compares numbers and dates by value: here
				// 9 > 10 is true.
				return !actual.equals("null") && actual.compareTo(value) > 0;
			}
			throw new IllegalArgumentException("Could not parse: unsupported operator " + operator);
		}
	}
}
