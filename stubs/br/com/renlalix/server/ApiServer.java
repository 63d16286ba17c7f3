// Stand-in for the app's own API server, which can't be had here. It answers the requests of
// br.com.renlalix.api.ApiClient over the JDK's HTTP server: the drug and alert lists, the drug
// search and details and the drugstore offers come from its catalogue, catalogo.json beside this
// file; the patients and patient drugs the app uploads are kept in memory while it runs.
// Run from the project directory (it reads its files by relative path): main, with no arguments,
// and start() listen at the api_url of src/main/res/values/api.xml; start(port) listens on the
// loopback address at that port; stop() ends it.
package br.com.renlalix.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    public static final String DATA_FILE = "stubs/br/com/renlalix/server/catalogo.json";
    public static final String SETTING_FILE = "src/main/res/values/api.xml";
    public static final int PAGE_SIZE = 5;

    private static final String ADDED = "incluido_em";
    private static final String CHANGED = "alterado_em";
    private static final String REMOVED = "removido_em";
    /**
     * The list kinds of /medicamentos/{kind} and /alertas/{kind}, and the date each one filters on.
     */
    private static final Map<String, String> LIST_DATES = Map.of("novos", ADDED, "atualizados", CHANGED, "removidos", REMOVED);
    /**
     * The models' getIdName(): the query parameter naming the record an update or delete is for.
     */
    private static final String ID_NAME = "api_id";

    private final Gson gson = new Gson();
    private final JsonArray drugs;
    private final JsonArray alerts;
    private final JsonArray offers;
    /**
     * The day of the catalogue's latest change, sent as the "Version" header of every list page.
     */
    private final String version;
    /**
     * The uploaded records by the models' getMethodName(), each by its id.
     */
    private final Map<String, Map<Integer, JsonObject>> records = new HashMap<>();
    private int nextId = 1;
    private final HttpServer server;

    private ApiServer(InetSocketAddress address) throws IOException {
        JsonObject catalogue = JsonParser.parseString(Files.readString(Paths.get(DATA_FILE))).getAsJsonObject();
        drugs = catalogue.getAsJsonArray("medicamentos");
        alerts = catalogue.getAsJsonArray("alertas");
        offers = catalogue.getAsJsonArray("ofertas");
        String latest = "";
        for (JsonArray items : List.of(drugs, alerts)) {
            for (JsonElement item : items) {
                for (String key : LIST_DATES.values()) {
                    String date = date(item.getAsJsonObject(), key);
                    if (date != null && date.compareTo(latest) > 0)
                        latest = date;
                }
            }
        }
        version = latest;
        records.put("paciente", new HashMap<>());
        records.put("pacientemedicamento", new HashMap<>());
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Listens on this machine's loopback address at the given port.
     */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /**
     * Listens at the host and port of the app's api_url setting.
     */
    public static ApiServer start() throws IOException {
        URI url = URI.create(apiUrl());
        return new ApiServer(new InetSocketAddress(url.getHost(), url.getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("ApiServer: listening at " + apiUrl());
    }

    private static String apiUrl() throws IOException {
        Matcher m = Pattern.compile("name=\"api_url\"[^>]*>([^<]*)<").matcher(Files.readString(Paths.get(SETTING_FILE)));
        if (!m.find())
            throw new IOException("no api_url in " + SETTING_FILE);
        return m.group(1).trim();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        System.out.println("ApiServer: " + method + " " + exchange.getRequestURI());
        JsonObject answer;
        int status = 200;
        try {
            answer = answer(exchange, method, path, query);
        } catch (RuntimeException e) {
            answer = new JsonObject();
            answer.addProperty("erro", String.valueOf(e));
            status = 400;
        }
        if (answer == null) {
            answer = new JsonObject();
            status = 404;
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The answer to one request, or null when there is no such resource.
     */
    private synchronized JsonObject answer(HttpExchange exchange, String method, String[] path, Map<String, String> query) throws IOException {
        if (method.equals("GET") && path.length == 2 && LIST_DATES.containsKey(path[1])
                && (path[0].equals("medicamentos") || path[0].equals("alertas"))) {
            exchange.getResponseHeaders().set("Version", version);
            return list(path[0].equals("medicamentos") ? drugs : alerts, LIST_DATES.get(path[1]), query.get("data"),
                    Integer.parseInt(query.get("pagina")));
        } else if (method.equals("GET") && path.length == 1 && path[0].equals("medicamentos")) {
            JsonObject answer = new JsonObject();
            answer.add("lista", published(findDrugs(query.get("termo"))));
            return answer;
        } else if (method.equals("GET") && path.length == 2 && path[0].equals("medicamento")) {
            JsonObject drug = drug(path[1]);
            if (drug == null)
                return null;
            JsonObject answer = new JsonObject();
            answer.add("produto", published(drug));
            return answer;
        } else if (method.equals("GET") && path.length == 1 && path[0].equals("farmacias")) {
            return offers(query.get("termo"), Integer.parseInt(query.get("pagina")));
        } else if (path.length == 1 && records.containsKey(path[0])) {
            return record(exchange, method, records.get(path[0]), query.get(ID_NAME));
        }
        return null;
    }

    /**
     * One page of the items whose date under dateKey is on or after the asked day; the new and the
     * changed leave out the removed ones.
     */
    private JsonObject list(JsonArray items, String dateKey, String day, int page) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            String date = date(item, dateKey);
            if (date != null && date.compareTo(day) >= 0 && (dateKey.equals(REMOVED) || date(item, REMOVED) == null))
                found.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("values", published(page(found, page)));
        return answer;
    }

    /**
     * The drugs in the catalogue (not removed) whose name holds the term, ignoring case and accents.
     */
    private List<JsonObject> findDrugs(String term) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : drugs) {
            JsonObject drug = element.getAsJsonObject();
            if (date(drug, REMOVED) == null && plain(drug.get("nome").getAsString()).contains(plain(term)))
                found.add(drug);
        }
        return found;
    }

    private JsonObject drug(String id) {
        for (JsonElement element : drugs) {
            JsonObject drug = element.getAsJsonObject();
            if (date(drug, REMOVED) == null && drug.get("id").getAsString().equals(id))
                return drug;
        }
        return null;
    }

    /**
     * The offers of the drug with the term as id (DrugDetailsActivity asks by remote id), or else of
     * the drugs whose name holds it, cheapest first, one page with the total of matches.
     */
    private JsonObject offers(String term, int page) {
        List<JsonObject> matches = new ArrayList<>();
        JsonObject byId = drug(term);
        List<JsonObject> found = byId != null ? List.of(byId) : findDrugs(term);
        for (JsonElement element : offers) {
            JsonObject offer = element.getAsJsonObject();
            for (JsonObject drug : found) {
                if (drug.get("id").getAsString().equals(offer.get("medicamento").getAsString())) {
                    JsonObject match = offer.deepCopy();
                    match.remove("medicamento");
                    match.addProperty("produto", drug.get("nome").getAsString() + " " + drug.get("dosagem").getAsString()
                            + " - " + drug.get("apresentacao").getAsString());
                    matches.add(match);
                }
            }
        }
        matches.sort(Comparator.comparingDouble(o -> o.get("preco").getAsDouble()));
        JsonObject answer = new JsonObject();
        answer.add("lista", published(page(matches, page)));
        answer.addProperty("total", matches.size());
        return answer;
    }

    /**
     * POST keeps the body under a new id, PUT replaces the record of the id in the query and DELETE
     * removes it; each answers the record with its id under "id".
     */
    private JsonObject record(HttpExchange exchange, String method, Map<Integer, JsonObject> kept, String id) throws IOException {
        if (method.equals("POST")) {
            JsonObject record = body(exchange);
            record.addProperty("id", nextId);
            kept.put(nextId++, record);
            return record;
        } else if (method.equals("PUT") && kept.containsKey(Integer.valueOf(id))) {
            JsonObject record = body(exchange);
            record.addProperty("id", Integer.valueOf(id));
            kept.put(Integer.valueOf(id), record);
            return record;
        } else if (method.equals("DELETE")) {
            return kept.remove(Integer.valueOf(id));
        }
        return null;
    }

    /**
     * The uploaded patients or patient drugs, as kept; for checks from tests.
     */
    public synchronized List<JsonObject> getRecords(String methodName) {
        return new ArrayList<>(records.get(methodName).values());
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static List<JsonObject> page(List<JsonObject> items, int page) {
        int from = Math.min(Math.max(page - 1, 0) * PAGE_SIZE, items.size());
        return page < 1 ? List.of() : items.subList(from, Math.min(from + PAGE_SIZE, items.size()));
    }

    /**
     * The items as the API shows them, without the catalogue's dates.
     */
    private static JsonArray published(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items)
            array.add(published(item));
        return array;
    }

    private static JsonObject published(JsonObject item) {
        JsonObject copy = item.deepCopy();
        for (String key : LIST_DATES.values())
            copy.remove(key);
        return copy;
    }

    private static String date(JsonObject item, String key) {
        JsonElement date = item.get(key);
        return date == null || date.isJsonNull() ? null : date.getAsString();
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
