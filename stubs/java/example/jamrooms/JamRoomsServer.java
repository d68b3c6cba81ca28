/*
 * Replacement of the jam rooms server (https://jamrooms.example/api/v1/*.php and /imgs/) and of
 * graph.facebook.com's profile pictures, neither of which can be had here. It runs in-process on
 * 127.0.0.1 on a free port, keeps its state in memory, and is seeded from stubs/jamrooms.tsv;
 * its pictures are the placeholders in stubs/imgs. start() points the app's hosts at it without
 * touching Constants: http:// through the JVM's HTTP proxy setting, https:// through a URL
 * stream handler that reopens the URL on this server.
 */
package example.jamrooms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class JamRoomsServer {
    private static final String DIR = "stubs/";
    private static final double NEARBY_KM = 10;

    static class Room {
        String id, station, name, pricing, hours, address, email, contact1, contact2, description;
        double lattitude, longitude;
    }

    static class User {
        String email, name, instrument, phone, photoUrl, token = "";
        Set<String> favourites = new LinkedHashSet<>();
    }

    /** One per user and room: that user's latest rating and comment. */
    static class Review {
        String roomId, email, comment = "";
        float rating;
        long time;
    }

    private final Map<String, String> stations = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Review> reviews = new ArrayList<>();
    private final List<String[]> feedback = new ArrayList<>();
    private long clock;
    private HttpServer server;

    /** Starts a server seeded from stubs/jamrooms.tsv and points the app's hosts at it. */
    public static JamRoomsServer start() throws IOException {
        final JamRoomsServer jamRoomsServer = new JamRoomsServer();
        jamRoomsServer.load();
        jamRoomsServer.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        jamRoomsServer.server.createContext("/", jamRoomsServer::handle);
        jamRoomsServer.server.start();

        // From here on, plain-http requests that use the JVM's default proxy settings reach this
        // server whatever their host, and it answers by path alone, unlike the real hosts.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(jamRoomsServer.server.getAddress().getPort()));
        // The factory can be set once per JVM; it reads the port of the server running now.
        if (System.getProperty("jamrooms.https") == null) {
            System.setProperty("jamrooms.https", "installed");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    // Unlike a real https connection, no TLS is made: any https URL, whatever its
                    // host, is reopened over plain http on this server with its path and query
                    // kept; other protocols get null and so keep the JVM's default handlers.
                    return !"https".equals(protocol) ? null : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            return new URL("http://127.0.0.1:" + System.getProperty("http.proxyPort") + url.getFile()).openConnection();
                        }
                    };
                }
            });
        }
        return jamRoomsServer;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String[]> getFeedback() {
        return new ArrayList<>(feedback);
    }

    private void load() throws IOException {
        for (String line : Files.readAllLines(new File(DIR + "jamrooms.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("station")) {
                stations.put(f[1], f[2]);
            } else if (line.startsWith("room")) {
                Room room = new Room();
                room.id = f[1];
                room.station = f[2];
                room.name = f[3];
                room.lattitude = Double.parseDouble(f[4]);
                room.longitude = Double.parseDouble(f[5]);
                room.pricing = f[6];
                room.hours = f[7];
                room.address = f[8];
                room.email = f[9];
                room.contact1 = f[10];
                room.contact2 = f[11].equals("-") ? "" : f[11];
                room.description = f[12];
                rooms.put(room.id, room);
            } else if (line.startsWith("user")) {
                addUser(f[1], f[2], f[3], f[4], f[5]);
            } else if (line.startsWith("review")) {
                review(f[1], f[2]).rating = Float.parseFloat(f[3]);
                review(f[1], f[2]).comment = f[4];
            } else if (line.startsWith("favourite")) {
                users.get(f[1]).favourites.add(f[2]);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/json";
        try {
            synchronized (this) {
                if (path.startsWith("/api/v1/")) {
                    JSONObject answer = api(path.substring("/api/v1/".length()), query(exchange.getRequestURI().getRawQuery()));
                    body = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.matches("/imgs/+[^/]+/main\\.jpg") && rooms.containsKey(path.split("/+")[2])) {
                    body = Files.readAllBytes(new File(DIR + "imgs/room.png").toPath());
                    type = "image/png";
                } else if (path.matches("/\\d+/picture")) {
                    body = Files.readAllBytes(new File(DIR + "imgs/user.png").toPath());
                    type = "image/png";
                }
            }
        } catch (JSONException e) {
            body = null;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    /** The answer to one API call, or null for an unknown endpoint. */
    private JSONObject api(String endpoint, Map<String, String> q) throws JSONException {
        JSONObject answer = new JSONObject();
        User user = users.get(q.get("user_email"));
        Room room = rooms.get(q.containsKey("code") ? q.get("code") : q.get("jam_room_id"));
        switch (endpoint) {
            case "railway_stations.php":
                List<Map.Entry<String, String>> byName = new ArrayList<>(stations.entrySet());
                Collections.sort(byName, new Comparator<Map.Entry<String, String>>() {
                    @Override
                    public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
                        return a.getValue().compareToIgnoreCase(b.getValue());
                    }
                });
                JSONArray stationArray = new JSONArray();
                for (Map.Entry<String, String> station : byName) {
                    stationArray.put(new JSONObject().put("rs_name", station.getValue()).put("rs_code", station.getKey()));
                }
                return answer.put("railway_stations", stationArray);
            case "jam_rooms_for_station.php":
            case "jam_rooms_by_name.php":
            case "favourites.php":
                JSONArray roomArray = new JSONArray();
                String name = q.containsKey("name") ? q.get("name").toLowerCase(Locale.ROOT) : null;
                for (Room each : rooms.values()) {
                    if (endpoint.startsWith("jam_rooms_for") ? each.station.equals(q.get("station_code"))
                            : name != null ? each.name.toLowerCase(Locale.ROOT).contains(name)
                            : user != null && user.favourites.contains(each.id)) {
                        roomArray.put(summary(each));
                    }
                }
                return answer.put("jam_rooms", roomArray);
            case "nearby_jam_rooms.php":
                final Map<Room, Double> distances = new HashMap<>();
                for (Room each : rooms.values()) {
                    double km = distanceInKm(Double.parseDouble(q.get("lattitude")), Double.parseDouble(q.get("longitude")), each);
                    if (km <= NEARBY_KM) {
                        distances.put(each, km);
                    }
                }
                List<Room> nearest = new ArrayList<>(distances.keySet());
                Collections.sort(nearest, new Comparator<Room>() {
                    @Override
                    public int compare(Room a, Room b) {
                        return Double.compare(distances.get(a), distances.get(b));
                    }
                });
                JSONArray nearbyArray = new JSONArray();
                for (Room each : nearest) {
                    nearbyArray.put(summary(each).put("jr_distance_in_km", distances.get(each)).put("rs_name", stations.get(each.station)));
                }
                return answer.put("jam_rooms", nearbyArray);
            case "jam_room_details.php":
                if (room == null) {
                    return answer.put("error", "No such jam room");
                }
                return summary(room).put("jr_description_small", room.description).put("jr_hours_open", room.hours)
                        .put("jr_contact1", room.contact1).put("jr_contact2", room.contact2).put("jr_email", room.email)
                        .put("jr_address", room.address).put("jr_is_favourite", user != null && user.favourites.contains(room.id))
                        .put("jr_lattitude", room.lattitude).put("jr_longitude", room.longitude);
            case "add_rating.php":
            case "add_review.php":
                if (room == null || user == null) {
                    return answer.put("success", false);
                }
                Review review = review(room.id, user.email);
                if (q.containsKey("rating_obtained")) {
                    review.rating = Float.parseFloat(q.get("rating_obtained"));
                } else {
                    review.comment = q.get("comment");
                }
                return answer.put("success", true);
            case "reviews_limited.php":
            case "reviews_all.php":
                List<Review> newestFirst = new ArrayList<>();
                for (Review each : reviews) {
                    if (room != null && each.roomId.equals(room.id)) {
                        newestFirst.add(each);
                    }
                }
                Collections.sort(newestFirst, new Comparator<Review>() {
                    @Override
                    public int compare(Review a, Review b) {
                        return Long.compare(b.time, a.time);
                    }
                });
                JSONArray reviewArray = new JSONArray();
                for (Review each : newestFirst.subList(0, endpoint.startsWith("reviews_all") ? newestFirst.size() : Math.min(3, newestFirst.size()))) {
                    User reviewer = users.get(each.email);
                    reviewArray.put(new JSONObject().put("user_name", reviewer.name).put("rv_comment", each.comment)
                            .put("rv_rating_obtained", String.valueOf(each.rating)).put("user_photo_url", reviewer.photoUrl));
                }
                return answer.put("reviews", reviewArray);
            case "check_email.php":
                return answer.put("user_exists", user != null);
            case "add_user.php":
                if (user != null) {
                    return answer.put("success", false);
                }
                addUser(q.get("user_email"), q.get("user_name"), q.get("user_instrument"), q.get("user_phone"), q.get("user_photo_url"));
                return answer.put("success", true);
            case "login.php":
            case "edit_profile.php":
                if (user == null) {
                    return answer.put("error", "No user with that e-mail");
                }
                if (endpoint.equals("login.php")) {
                    user.token = q.get("gcm_registration_id");
                } else {
                    user.instrument = q.get("user_instrument");
                    user.phone = q.get("user_phone");
                }
                return answer.put("user_name", user.name).put("user_email", user.email).put("user_phone", user.phone)
                        .put("user_instrument", user.instrument).put("user_photo_url", user.photoUrl)
                        .put("gcm_registration_id", user.token);
            case "logout.php":
                for (User each : users.values()) {
                    if (each.token.equals(q.get("gcm_registration_id"))) {
                        each.token = "";
                    }
                }
                return answer.put("success", true);
            case "add_favourite.php":
            case "remove_favourite.php":
                if (room == null || user == null) {
                    return answer.put("success", false);
                }
                if (endpoint.startsWith("add")) {
                    user.favourites.add(room.id);
                } else {
                    user.favourites.remove(room.id);
                }
                return answer.put("success", true);
            case "receive_feedback.php":
                feedback.add(new String[]{q.get("user_email"), q.get("user_name"), q.get("user_feedback")});
                return answer.put("success", true);
            default:
                return null;
        }
    }

    private void addUser(String email, String name, String instrument, String phone, String photoUrl) {
        User user = new User();
        user.email = email;
        user.name = name;
        user.instrument = instrument;
        user.phone = phone;
        user.photoUrl = photoUrl;
        users.put(email, user);
    }

    /** The user's review of the room, made if there is none, and marked as the newest. */
    private Review review(String roomId, String email) {
        Review found = null;
        for (Review each : reviews) {
            if (each.roomId.equals(roomId) && each.email.equals(email)) {
                found = each;
            }
        }
        if (found == null) {
            found = new Review();
            found.roomId = roomId;
            found.email = email;
            reviews.add(found);
        }
        found.time = ++clock;
        return found;
    }

    private JSONObject summary(Room room) throws JSONException {
        float sum = 0;
        int count = 0;
        for (Review each : reviews) {
            if (each.roomId.equals(room.id) && each.rating > 0) {
                sum += each.rating;
                count++;
            }
        }
        String rating = count == 0 ? "0" : String.format(Locale.US, "%.1f", sum / count);
        return new JSONObject().put("jr_id", room.id).put("jr_name", room.name).put("jr_pricing", room.pricing).put("jr_rating", rating);
    }

    /** Great-circle distance on a sphere of the Earth's mean radius. */
    private static double distanceInKm(double lattitude, double longitude, Room room) {
        double dLat = Math.toRadians(room.lattitude - lattitude);
        double dLng = Math.toRadians(room.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lattitude))
                * Math.cos(Math.toRadians(room.lattitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
