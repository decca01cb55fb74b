// Stand-in for the car-wash operator's backend (all the app's https://*.example hosts), used by the tests and the start launcher.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One HTTPS server on 127.0.0.1:443 for every host name (the JVM's hosts file points them here).
 * Endpoints are routed by path, /ws/mobile/NAME.php, whatever the host. Answers are computed from
 * the sample data (classpath washlink-backend/NAME.json) and from what earlier requests stored.
 * A request that cannot be served answers {"error": true, "errorMessage": ...}: with HTTP 404 for
 * look-ups (the app takes their answer as content without reading "error", so its Volley error
 * listener is its failure path), with HTTP 200 for actions.
 */
public final class BackendServer {
    private static final String RUNNING = "washlink.backend";

    private interface Endpoint {
        Object answer(JSONObject request) throws JSONException;
    }

    private static final class Refused extends RuntimeException {
        Refused(String message) { super(message); }
    }

    private final Map<String, Object> data = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, String> customers = new HashMap<>();
    private final Map<String, List<JSONObject>> requests = new HashMap<>();
    private HttpsServer server;

    private BackendServer() {}

    /** Starts the server once per JVM; later calls (from any class loader) get the same one. */
    public static synchronized BackendServer start() {
        synchronized (System.getProperties()) {
            Object running = System.getProperties().get(RUNNING);
            if (running instanceof BackendServer) return (BackendServer) running;
            if (running != null) {
                throw new IllegalStateException("The backend stand-in already runs in this JVM, started from another class loader ("
                        + running.getClass().getClassLoader() + "); load package backend through one class loader only");
            }
            BackendServer backend = new BackendServer();
            backend.listen();
            System.getProperties().put(RUNNING, backend);
            return backend;
        }
    }

    /** Reloads the sample data and forgets devices, customers and recorded requests. */
    public synchronized void reset() {
        data.clear();
        devices.clear();
        customers.clear();
        requests.clear();
    }

    /** The live sample data file NAME.json (a JSON object); edits last until reset(). */
    public synchronized JSONObject data(String name) {
        return as(JSONObject.class, name);
    }

    /** The live sample data file NAME.json (a JSON array); edits last until reset(). */
    public synchronized JSONArray array(String name) {
        return as(JSONArray.class, name);
    }

    /** Every request received for /ws/mobile/ENDPOINT.php, oldest first. */
    public synchronized List<JSONObject> requests(String endpoint) {
        return new ArrayList<>(requests.getOrDefault(endpoint, List.of()));
    }

    private void listen() {
        String keystore = System.getProperty("washlink.backend.keystore");
        if (keystore == null) throw new IllegalStateException("System property washlink.backend.keystore (PKCS12 file, password changeit) is not set");
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "washlink-backend");
                thread.setDaemon(true);
                return thread;
            }));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the backend stand-in on 127.0.0.1:443: " + e, e);
        }
        lookup("getappcontent", this::getAppContent);
        lookup("getmenuitems", this::getMenuItems);
        lookup("getpushnotificationhistory", this::getPushNotificationHistory);
        lookup("getnetworkappcontent", this::getNetworkAppContent);
        lookup("getnetworkapplocationdetail", this::getNetworkAppLocationDetail);
        action("createappuserdevice", this::createAppUserDevice);
        action("logaccess", this::logAccess);
        action("savedevicetokenplayerid", this::saveDeviceTokenPlayerId);
        action("savelocationid", this::saveLocationId);
        action("stripecreatecustomerid", this::stripeCreateCustomerId);
        action("processnfctag", this::processNfcTag);
        action("requestgeonotification", this::requestGeoNotification);
        action("senddebugmessage", this::sendDebugMessage);
        action("accountsignup", this::accountSignUp);
        action("accountsignin", this::accountSignIn);
        action("updatepushnotificationsetting", this::updatePushNotificationSetting);
        lookup("getdevices", this::getDevices);
        action("updatedevices", this::updateDevices);
        action("registerevent", this::registerEvent);
        lookup("getappointments", this::getAppointments);
        action("addappointment", this::addAppointment);
        action("editappointment", this::editAppointment);
        action("deleteappointment", this::deleteAppointment);
        server.createContext("/", this::image);
        // The server's dispatcher thread takes its daemon flag from the thread that starts it, so
        // a daemon starter keeps it from holding the JVM open; the hook stops it at exit.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
    }

    private void lookup(String name, Endpoint endpoint) {
        server.createContext("/ws/mobile/" + name + ".php", exchange -> serve(exchange, name, endpoint, 404));
    }

    private void action(String name, Endpoint endpoint) {
        server.createContext("/ws/mobile/" + name + ".php", exchange -> serve(exchange, name, endpoint, 200));
    }

    private void serve(HttpExchange exchange, String name, Endpoint endpoint, int refusedStatus) throws IOException {
        int status = 200;
        Object answer;
        try {
            JSONObject request = request(exchange);
            synchronized (this) {
                requests.computeIfAbsent(name, k -> new ArrayList<>()).add(request);
                try {
                    answer = endpoint.answer(request);
                } catch (Refused e) {
                    status = refusedStatus;
                    answer = error(e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = error("Backend stand-in failed: " + e);
        }
        send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The query parameters and the JSON body's fields in one object, plus _method, _token (the access-token header) and _host. */
    private static JSONObject request(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                request.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JSONObject fields = new JSONObject(body);
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                request.put(key, fields.get(key));
            }
        }
        request.put("_method", exchange.getRequestMethod());
        request.put("_token", String.valueOf(exchange.getRequestHeaders().getFirst("X-Beacon-Mobile-Access-Token")));
        request.put("_host", String.valueOf(exchange.getRequestHeaders().getFirst("Host")));
        return request;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- Endpoints -------------------------------------------------------------------------

    /** GET appid, email, deviceid, locationid: the operator's content, with the user's own values. */
    private Object getAppContent(JSONObject q) throws JSONException {
        JSONObject content = copy(app(q));
        String locationId = q.optString("locationid");
        if (!locationId.isEmpty()) location(locationId);
        JSONObject user = user(q.optString("email"));
        if (user != null) {
            for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (user.optJSONObject(key) != null && content.optJSONObject(key) != null) merge(content.getJSONObject(key), user.getJSONObject(key));
            }
            boolean member = contains(user.optJSONArray("subscriptionLocationIds"), locationId);
            content.getJSONObject("settings").put("activeSubscription", member ? "Y" : "N");
            JSONArray events = content.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                boolean registered = contains(user.optJSONArray("registeredEventIds"), events.getJSONObject(i).optString("id"));
                events.getJSONObject(i).put("registered", registered ? "Y" : "N");
            }
        } else {
            content.put("memberdeals", new JSONArray());
        }
        JSONObject device = devices.get(q.optString("deviceid"));
        if (device != null) content.getJSONObject("settings").put("enablePushNotifications", device.optString("enablePushNotifications", "Y"));
        return content;
    }

    /** POST appid, deviceid, firstname, lastname, email, birthday, phone, password, locationid: a new account, signed in on the device. */
    private Object accountSignUp(JSONObject q) throws JSONException {
        app(q);
        for (String key : new String[] {"firstname", "email", "password"}) {
            if (q.optString(key).trim().isEmpty()) throw new Refused(key + " is required");
        }
        String email = q.getString("email").trim();
        if (user(email) != null) throw new Refused("An account already exists for " + email + ". Please sign in.");
        JSONArray users = array("users");
        JSONObject user = new JSONObject().put("email", email).put("firstName", q.getString("firstname")).put("lastName", q.optString("lastname"))
                .put("birthday", q.optString("birthday")).put("phone", q.optString("phone")).put("password", q.getString("password"))
                .put("locationId", q.optString("locationid")).put("devices", new JSONArray())
                .put("referralcode", new JSONObject().put("referralCode", q.getString("firstname").trim().toUpperCase().replaceAll("[^A-Z]", "") + (1000 + users.length())).put("referralCount", "0"));
        users.put(user);
        return ok().put("accessToken", signIn(user, q.optString("deviceid")));
    }

    /** POST appid, deviceid, email, password, locationid: a new access token for a known account. */
    private Object accountSignIn(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null || !user.optString("password").equals(q.optString("password"))) {
            throw new Refused("The email address or password you entered is incorrect.");
        }
        return ok().put("accessToken", signIn(user, q.optString("deviceid"))).put("firstName", user.optString("firstName"));
    }

    /** POST appid, deviceid, enabled (Y/N): the device's push setting, reported by getappcontent. */
    private Object updatePushNotificationSetting(JSONObject q) throws JSONException {
        app(q);
        JSONObject device = device(q.optString("deviceid"));
        String enabled = q.optString("enabled");
        if (!enabled.equals("Y") && !enabled.equals("N")) throw new Refused("enabled must be Y or N");
        device.put("enablePushNotifications", enabled);
        return ok();
    }

    /** GET appid, email (access-token header): the account's devices. */
    private Object getDevices(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = signedIn(q);
        int limit = data("appcontent").getJSONObject("app").optInt("deviceInstallLimit");
        JSONArray list = new JSONArray();
        JSONArray all = user.getJSONArray("devices");
        for (int i = 0; i < all.length(); i++) list.put(copy(all.getJSONObject(i)).put("deviceInstallLimit", limit));
        return list;
    }

    /** POST appid, email, added, removed (comma-separated device ids, access-token header): activates the added devices and drops the removed ones. */
    private Object updateDevices(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = signedIn(q);
        JSONArray all = user.getJSONArray("devices");
        List<String> removed = List.of(q.optString("removed").split(","));
        List<String> added = List.of(q.optString("added").split(","));
        JSONArray kept = new JSONArray();
        int active = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject device = all.getJSONObject(i);
            if (removed.contains(device.optString("deviceId"))) continue;
            if (added.contains(device.optString("deviceId"))) device.put("active", "Y");
            if (device.optString("active").equals("Y")) active++;
            kept.put(device);
        }
        int limit = data("appcontent").getJSONObject("app").optInt("deviceInstallLimit");
        if (active > limit) throw new Refused("Only " + limit + " active devices are allowed per account.");
        user.put("devices", kept);
        return ok();
    }

    /** POST appid, email, eventid, locationid: registers the account for an event of the content. */
    private Object registerEvent(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Please sign in to register for events.");
        JSONArray events = data("appcontent").getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (event.optString("id").equals(q.optString("eventid"))) {
                if (!user.has("registeredEventIds")) user.put("registeredEventIds", new JSONArray());
                if (!contains(user.getJSONArray("registeredEventIds"), event.getString("id"))) user.getJSONArray("registeredEventIds").put(event.getString("id"));
                return ok().put("title", event.optString("title"));
            }
        }
        throw new Refused("Unknown event id [" + q.optString("eventid") + "]");
    }

    /** GET appid, email: the account's appointments, soonest first. */
    private Object getAppointments(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = list(user, "appointments");
        for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i));
        list.sort((a, b) -> Long.compare(a.optLong("appointmentDateTimeUTC"), b.optLong("appointmentDateTimeUTC")));
        return new JSONArray(list);
    }

    /** GET appid, email, appointmentdate, appointmenttime, appointmentdatetimeutc, transmitdatetimeutc, locationid. */
    private Object addAppointment(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        location(q.optString("locationid"));
        if (q.optString("appointmentdatetimeutc").isEmpty()) throw new Refused("appointmentdatetimeutc is required");
        if (!user.has("appointments")) user.put("appointments", new JSONArray());
        user.getJSONArray("appointments").put(new JSONObject().put("appointmentDate", q.optString("appointmentdate"))
                .put("appointmentTime", q.optString("appointmenttime")).put("appointmentDateTimeUTC", q.getString("appointmentdatetimeutc"))
                .put("transmitDateTimeUTC", q.optString("transmitdatetimeutc")).put("locationId", q.getString("locationid")));
        return ok();
    }

    /** GET as addappointment plus initialappointmentdatetimeutc: moves that appointment. */
    private Object editAppointment(JSONObject q) throws JSONException {
        deleteAppointment(new JSONObject().put("appid", q.optString("appid")).put("userid", q.optString("email"))
                .put("datetimeutc", q.optString("initialappointmentdatetimeutc")));
        return addAppointment(q);
    }

    /** GET appid, userid (the email), datetimeutc, locationid: removes that appointment. */
    private Object deleteAppointment(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("userid"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("userid") + "]");
        JSONArray all = list(user, "appointments");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("appointmentDateTimeUTC").equals(q.optString("datetimeutc"))) {
                all.remove(i);
                return ok();
            }
        }
        throw new Refused("No appointment at [" + q.optString("datetimeutc") + "]");
    }

    /** GET appid, locationid, email: the menu items for every location or listing this one. */
    private Object getMenuItems(JSONObject q) throws JSONException {
        app(q);
        String locationId = q.optString("locationid");
        if (!locationId.isEmpty()) location(locationId);
        JSONArray items = new JSONArray();
        JSONArray all = array("menuitems");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            JSONArray only = item.optJSONArray("locationIds");
            if (only == null || contains(only, locationId)) items.put(item);
        }
        return items;
    }

    /** GET appid, deviceid, email, locationid: messages sent to all, to the location or to the device. */
    private Object getPushNotificationHistory(JSONObject q) throws JSONException {
        app(q);
        String deviceId = q.optString("deviceid");
        String locationId = q.optString("locationid");
        if (!deviceId.isEmpty()) device(deviceId);
        if (!locationId.isEmpty()) location(locationId);
        JSONArray messages = new JSONArray();
        JSONArray all = array("pushhistory");
        for (int i = 0; i < all.length(); i++) {
            JSONObject message = all.getJSONObject(i);
            String toLocation = message.optString("locationId");
            String toDevice = message.optString("deviceId");
            if ((toLocation.isEmpty() || toLocation.equals(locationId)) && (toDevice.isEmpty() || toDevice.equals(deviceId))) messages.put(message);
        }
        return messages;
    }

    /** GET networkappid: the network's name and styles, and its locations as the operators list them. */
    private Object getNetworkAppContent(JSONObject q) throws JSONException {
        JSONObject network = network(q);
        JSONArray locations = new JSONArray();
        JSONArray all = network.getJSONArray("locations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            JSONObject location = operatorLocation(entry.optString("appId"), entry.optString("locationId"));
            if (location != null) locations.put(networkLocation(entry, location));
        }
        return new JSONObject().put("networkapp", network.getJSONObject("networkapp"))
                .put("styles", network.getJSONObject("styles")).put("locations", locations);
    }

    /** GET networkappid, appid, locationid: one network location with its programs and plans. */
    private Object getNetworkAppLocationDetail(JSONObject q) throws JSONException {
        JSONArray all = network(q).getJSONArray("locations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            JSONObject location = operatorLocation(entry.optString("appId"), entry.optString("locationId"));
            if (location != null && entry.optString("appId").equals(q.optString("appid")) && entry.optString("locationId").equals(q.optString("locationid"))) {
                JSONObject summary = networkLocation(entry, location).put("currencyCode", data("appcontent").getJSONObject("app").optString("currencyCode"));
                return new JSONObject().put("location", summary).put("singleusemenuitems", list(entry, "singleusemenuitems"))
                        .put("washclubmenuitems", list(entry, "washclubmenuitems"));
            }
        }
        throw new Refused("Unknown network location [" + q.optString("appid") + "/" + q.optString("locationid") + "]");
    }

    /** POST appid, ostype, osversion, appversion, devicemodel: registers a new device. */
    private Object createAppUserDevice(JSONObject q) throws JSONException {
        app(q);
        String deviceId = String.valueOf(1001 + devices.size());
        JSONObject device = new JSONObject().put("deviceId", deviceId).put("locationId", "").put("accessCount", 0);
        for (String key : new String[] {"ostype", "osversion", "appversion", "devicemodel"}) device.put(key, q.optString(key));
        devices.put(deviceId, device);
        return ok().put("deviceId", deviceId);
    }

    /** POST appid, deviceid, appversion, osversion: counts an app start of a known device. */
    private Object logAccess(JSONObject q) throws JSONException {
        app(q);
        JSONObject device = device(q.optString("deviceid"));
        device.put("appversion", q.optString("appversion")).put("osversion", q.optString("osversion"));
        device.put("accessCount", device.getInt("accessCount") + 1);
        return ok().put("deviceId", device.getString("deviceId")).put("locationId", device.getString("locationId"))
                .put("accessCount", device.getInt("accessCount"));
    }

    /** POST appid, deviceid, devicetoken, playerid: keeps the device's push ids. */
    private Object saveDeviceTokenPlayerId(JSONObject q) throws JSONException {
        app(q);
        JSONObject device = device(q.optString("deviceid"));
        if (q.optString("playerid").isEmpty()) throw new Refused("playerid is required");
        device.put("deviceToken", q.optString("devicetoken")).put("playerId", q.optString("playerid"));
        return ok();
    }

    /** POST locationid, deviceid: stores the device's preferred location. */
    private Object saveLocationId(JSONObject q) throws JSONException {
        JSONObject device = device(q.optString("deviceid"));
        JSONObject location = location(q.optString("locationid"));
        device.put("locationId", location.getString("locationId"));
        return ok().put("locationId", location.getString("locationId")).put("locationName", location.optString("locationName"));
    }

    /** POST appid, locationid, email: one Stripe customer per email and location, made once. */
    private Object stripeCreateCustomerId(JSONObject q) throws JSONException {
        app(q);
        JSONObject location = location(q.optString("locationid"));
        String email = q.optString("email").trim().toLowerCase();
        if (email.isEmpty()) throw new Refused("email is required");
        if (location.optString("stripeApiPublishableKey").isEmpty()) throw new Refused("Card payments are not set up at " + location.optString("locationName"));
        String key = email + "|" + location.getString("locationId");
        boolean created = !customers.containsKey(key);
        if (created) customers.put(key, "cus_sample" + (1001 + customers.size()));
        return ok().put("customerId", customers.get(key)).put("created", created);
    }

    /** POST appid, deviceid, locationid, nfcid: a tag read at the given (or the device's) location. */
    private Object processNfcTag(JSONObject q) throws JSONException {
        app(q);
        JSONObject device = device(q.optString("deviceid"));
        JSONObject location = deviceLocation(q, device);
        if (q.optString("nfcid").isEmpty()) throw new Refused("nfcid is required");
        return ok().put("nfcId", q.optString("nfcid")).put("locationId", location.getString("locationId"))
                .put("locationName", location.optString("locationName"));
    }

    /** POST appid, deviceid, locationid: sends the device a welcome message, kept in its push history, unless its push setting is off. */
    private Object requestGeoNotification(JSONObject q) throws JSONException {
        app(q);
        JSONObject device = device(q.optString("deviceid"));
        JSONObject location = deviceLocation(q, device);
        if (device.optString("enablePushNotifications").equals("N")) return ok().put("sent", false);
        JSONArray history = array("pushhistory");
        String text = "Welcome to " + location.optString("locationName") + "! Stop in for a wash today.";
        history.put(new JSONObject().put("id", String.valueOf(history.length() + 1)).put("message", text)
                .put("transmitDateTimeUTC", String.valueOf(System.currentTimeMillis()))
                .put("locationId", location.getString("locationId")).put("deviceId", device.getString("deviceId")));
        return ok().put("message", text);
    }

    /** POST debugmessage. */
    private Object sendDebugMessage(JSONObject q) throws JSONException {
        if (q.optString("debugmessage").isEmpty()) throw new Refused("debugmessage is required");
        return ok();
    }

    /** Any GET of a .png or .jpg path: a 64x64 PNG in one colour derived from the file name. */
    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String lower = path.toLowerCase();
        if (exchange.getRequestMethod().equals("GET") && (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg"))) {
            send(exchange, 200, "image/png", png(path.substring(path.lastIndexOf('/') + 1), 64));
        } else {
            send(exchange, 404, "application/json; charset=utf-8", error("No endpoint at " + path).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- Look-ups ----------------------------------------------------------------------------

    /** The operator's content if the request's appid is the operator's. */
    private JSONObject app(JSONObject q) throws JSONException {
        JSONObject content = data("appcontent");
        String appId = q.optString("appid");
        if (appId.isEmpty() || !appId.equals(content.getJSONObject("app").optString("appId"))) {
            throw new Refused("Unknown app id [" + appId + "]");
        }
        return content;
    }

    private JSONObject location(String locationId) throws JSONException {
        JSONObject location = operatorLocation(data("appcontent").getJSONObject("app").optString("appId"), locationId);
        if (location == null) throw new Refused("Unknown location id [" + locationId + "]");
        return location;
    }

    private JSONObject operatorLocation(String appId, String locationId) throws JSONException {
        JSONObject content = data("appcontent");
        if (!appId.equals(content.getJSONObject("app").optString("appId"))) return null;
        JSONArray locations = content.getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            if (locations.getJSONObject(i).optString("locationId").equals(locationId)) return locations.getJSONObject(i);
        }
        return null;
    }

    /** The request's locationid, or else the location the device stored. */
    private JSONObject deviceLocation(JSONObject q, JSONObject device) throws JSONException {
        String locationId = q.optString("locationid");
        return location(locationId.isEmpty() ? device.getString("locationId") : locationId);
    }

    private JSONObject device(String deviceId) {
        JSONObject device = devices.get(deviceId);
        if (device == null) throw new Refused("Unknown device id [" + deviceId + "]");
        return device;
    }

    private JSONObject user(String email) throws JSONException {
        JSONArray users = array("users");
        for (int i = 0; i < users.length(); i++) {
            if (!email.isEmpty() && users.getJSONObject(i).optString("email").equalsIgnoreCase(email.trim())) return users.getJSONObject(i);
        }
        return null;
    }

    /** The account of the request's email, if the access-token header is its current token. */
    private JSONObject signedIn(JSONObject q) throws JSONException {
        JSONObject user = user(q.optString("email"));
        if (user == null || user.optString("accessToken").isEmpty() || !user.optString("accessToken").equals(q.optString("_token"))) {
            throw new Refused("Your session has expired. Please sign in again.");
        }
        return user;
    }

    /** A new access token for the account; the device (if known) joins its device list, active. */
    private String signIn(JSONObject user, String deviceId) throws JSONException {
        String token = UUID.randomUUID().toString();
        user.put("accessToken", token);
        JSONObject device = devices.get(deviceId);
        if (!user.has("devices")) user.put("devices", new JSONArray());
        JSONArray list = user.getJSONArray("devices");
        for (int i = 0; device != null && i < list.length(); i++) {
            if (list.getJSONObject(i).optString("deviceId").equals(deviceId)) device = null;
        }
        if (device != null) {
            list.put(new JSONObject().put("deviceId", deviceId).put("osType", device.optString("ostype")).put("osVersion", device.optString("osversion"))
                    .put("appVersion", device.optString("appversion")).put("deviceModel", device.optString("devicemodel")).put("active", "Y")
                    .put("lastUpdatedDate", java.time.LocalDate.now().toString()));
        }
        return token;
    }

    private JSONObject network(JSONObject q) throws JSONException {
        JSONObject network = data("networkappcontent");
        String networkAppId = q.optString("networkappid");
        if (networkAppId.isEmpty() || !networkAppId.equals(network.getJSONObject("networkapp").optString("networkAppId"))) {
            throw new Refused("Unknown network app id [" + networkAppId + "]");
        }
        return network;
    }

    private static JSONObject networkLocation(JSONObject entry, JSONObject location) throws JSONException {
        JSONObject summary = new JSONObject().put("appId", entry.optString("appId"));
        for (String key : new String[] {"locationId", "imageUrl", "locationName", "address", "city", "state", "latitude", "longitude"}) {
            summary.put(key, location.optString(key));
        }
        return summary;
    }

    // ---- Helpers -----------------------------------------------------------------------------

    private <T> T as(Class<T> type, String name) {
        Object value = data.get(name);
        if (value == null) {
            String path = "washlink-backend/" + name + ".json";
            try (InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) throw new IllegalArgumentException("No sample data " + path + " on the class path");
                value = new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read sample data " + path + ": " + e, e);
            }
            data.put(name, value);
        }
        if (!type.isInstance(value)) throw new IllegalArgumentException(name + ".json is not a " + type.getSimpleName());
        return type.cast(value);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", true).put("errorMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static void merge(JSONObject target, JSONObject fields) throws JSONException {
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, fields.get(key));
        }
    }

    private static JSONArray list(JSONObject object, String key) {
        return object.optJSONArray(key) != null ? object.optJSONArray(key) : new JSONArray();
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optString(i).equals(value)) return true;
        }
        return false;
    }

    private static byte[] png(String name, int size) throws IOException {
        CRC32 hash = new CRC32();
        hash.update(name.getBytes(StandardCharsets.UTF_8));
        long rgb = hash.getValue();
        byte[] pixels = new byte[size * (1 + 3 * size)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int i = y * (1 + 3 * size) + 1 + 3 * x;
                pixels[i] = (byte) (rgb >> 16);
                pixels[i + 1] = (byte) (rgb >> 8);
                pixels[i + 2] = (byte) rgb;
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(pixels);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream fields = new DataOutputStream(header);
        fields.writeInt(size);
        fields.writeInt(size);
        fields.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] content) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(content);
        out.writeInt(content.length);
        out.write(name);
        out.write(content);
        out.writeInt((int) crc.getValue());
    }
}
