// Stand-in of the matching server that MatchesController calls, for running under Robolectric:
// the real service can't be had here. It answers the same GET on 127.0.0.1 from the profiles in
// the database stand-in: every user but the asking one, filtered by minAge, maxAge, sect,
// ethnicity and locations, paged by start and lim, as {"users": [profile maps with their "id"]}.
// A test points the app at it with the "matching_server_url" preference in "com.priralia":
//     prefs.edit().putString("matching_server_url", MatchingServer.start()).apply()
package com.priralia.stubs;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class MatchingServer {

    private static final String PATH = "/matching";
    private static final int MAX_LIMIT = 100;
    /**
     * The formats the app writes and reads a date of birth in, tried in the app's order.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm'Z'", "MMM dd, yyyy", "dd MMM yyyy"};

    private static HttpServer server;

    private MatchingServer() {
    }

    /**
     * Starts the server on a free port of 127.0.0.1, if not already running, and returns the URL
     * to put under "matching_server_url".
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = LocalServer.start("MatchingServer", PATH, MatchingServer::handle);
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public static synchronized void stop() {
        if (server != null) {
            LocalServer.stop(server);
            server = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String user = params.get("user");
        int start = Math.max(0, parseInt(params.get("start"), 0));
        int limit = Math.max(0, Math.min(MAX_LIMIT, parseInt(params.get("lim"), 25)));

        List<Map<String, Object>> matches = new ArrayList<>();
        Map<String, Object> profiles = FirebaseDatabase.readNow("userProfiles");
        if (profiles != null) {
            // Sorted by uid, so pages follow one another without repeats or gaps.
            for (Map.Entry<String, Object> entry : new TreeMap<>(profiles).entrySet()) {
                if (entry.getKey().equals(user) || !(entry.getValue() instanceof Map)) {
                    continue;
                }
                Map<String, Object> profile = new HashMap<>((Map<String, Object>) entry.getValue());
                if (matchesFilters(profile, params)) {
                    profile.put("id", entry.getKey());
                    matches.add(profile);
                }
            }
        }
        int from = Math.min(start, matches.size());
        int to = Math.min(from + limit, matches.size());
        Map<String, Object> answer = Collections.singletonMap("users", matches.subList(from, to));

        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean matchesFilters(Map<String, Object> profile, Map<String, String> params) {
        String minAge = params.get("minAge");
        String maxAge = params.get("maxAge");
        if (minAge != null || maxAge != null) {
            Integer age = ageOf(profile);
            if (age == null
                    || (minAge != null && age < Double.parseDouble(minAge))
                    || (maxAge != null && age > Double.parseDouble(maxAge))) {
                return false;
            }
        }
        String sect = params.get("sect");
        if (sect != null && !sect.equals(profile.get("religion"))) {
            return false;
        }
        String ethnicity = params.get("ethnicity");
        if (ethnicity != null && !ethnicity.equals(profile.get("ethnicity"))) {
            return false;
        }
        String locations = params.get("locations");
        if (locations != null) {
            Set<String> wanted = new HashSet<>(Arrays.asList(locations.split(",")));
            Object location = profile.get("location");
            if (!(location instanceof String)) {
                return false;
            }
            // A typed place such as "Lahore, Pakistan" matches by itself or by its last part.
            String place = ((String) location).trim();
            String lastPart = place.substring(place.lastIndexOf(',') + 1).trim();
            if (!wanted.contains(place) && !wanted.contains(lastPart)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The profile's "age" if it has one, else the whole years since its "dateOfBirth", else null.
     */
    private static Integer ageOf(Map<String, Object> profile) {
        Object age = profile.get("age");
        if (age instanceof Number) {
            return ((Number) age).intValue();
        }
        Object dateOfBirth = profile.get("dateOfBirth");
        if (!(dateOfBirth instanceof String)) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                LocalDate birthDate = new SimpleDateFormat(format, Locale.US).parse((String) dateOfBirth)
                        .toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                return Period.between(birthDate, LocalDate.now()).getYears();
            } catch (ParseException e) {
                // Try the next format.
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
