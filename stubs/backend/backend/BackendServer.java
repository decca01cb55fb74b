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
 * A request that cannot be served answers {"error": true, "errorMessage": ..., "responseMessage": ...}
 * (the activation screens read the reason as responseMessage, the others as errorMessage): with HTTP 404 for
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
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, JSONObject> transactions = new HashMap<>();
    private final List<JSONObject> realexPayments = new ArrayList<>();
    private boolean paying;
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

    /** Reloads the sample data and forgets devices, customers, tokens, transactions and recorded requests; billing declines again. */
    public synchronized void reset() {
        data.clear();
        devices.clear();
        customers.clear();
        requests.clear();
        tokens.clear();
        transactions.clear();
        realexPayments.clear();
        paying = false;
    }

    /** Realex hosted payments: each producer request, with "paid" and the consumer response once paid. */
    public synchronized List<JSONObject> realexPayments() {
        return new ArrayList<>(realexPayments);
    }

    /** Billing (card charges, pre-authorisations, Nayax purchases) declines unless a test sets it to pay. */
    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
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
        lookup("getcarwashservicespurchase", this::getCarWashServicesPurchase);
        lookup("getcarwashprogramspurchase", this::getCarWashProgramsPurchase);
        lookup("getcarwashextraspurchase", this::getCarWashExtrasPurchase);
        lookup("getlightshows", this::getLightShows);
        action("processcarwashmenulocationchange", this::processCarWashMenuLocationChange);
        lookup("stripegetcustomer", this::stripeGetCustomer);
        action("stripechargecustomer", this::stripeChargeCustomer);
        action("stripechargecustomerpreauthorize", this::stripeChargeCustomerPreauthorize);
        action("saveorderdetails", this::saveOrderDetails);
        action("validatecouponcode", this::validateCouponCode);
        action("processcouponcode", this::processCouponCode);
        action("validatereferralcode", this::validateReferralCode);
        action("processreferralcodepurchase", this::processReferralCodePurchase);
        action("getcarwashoutofservicestatus", this::getCarWashOutOfServiceStatus);
        action("updatebalance", this::updateBalance);
        action("getcarwashpostype", this::getCarWashPosType);
        action("getcarwashcode", this::getCarWashCode);
        lookup("getcarwashclaimtickets", this::getCarWashClaimTickets);
        lookup("getuservehicles", this::getUserVehicles);
        for (String pos : new String[] {"tunneldevice", "washddi/automaticwashactivation", "quest/automaticwashactivation", "iotdevice/automaticwashactivation"}) {
            endpoint("/ws/" + pos + "/processrequestpurchase.php", pos, q -> activateWash(q, "automatic", pos), 200);
        }
        for (String pos : new String[] {"washddi", "quest", "iotdevice"}) {
            endpoint("/ws/" + pos + "/timeractivation/processrequestpurchase.php", pos + "/timer", q -> activateWash(q, "timer", pos), 200);
        }
        endpoint("/ws/exacta/washbaytriggerpurchase.php", "exacta", q -> triggerWashBay(q, "exacta"), 200);
        endpoint("/ws/unitec/washbaytriggerpurchase.php", "unitec", q -> triggerWashBay(q, "unitec"), 200);
        endpoint("/ws/exacta/getwashbaytriggertransactionstatus.php", "exacta/status", this::washBayTriggerStatus, 404);
        endpoint("/ws/unitec/gettransactionstatus.php", "unitec/status", this::washBayTriggerStatus, 404);
        endpoint("/ws/nayax/notifypurchase.php", "nayax/notifypurchase", this::nayaxNotifyPurchase, 200);
        endpoint("/ws/nayax/gettransactionstatus.php", "nayax/gettransactionstatus", this::nayaxTransactionStatus, 404);
        action("stripesubscribecustomer", this::stripeSubscribeCustomer);
        action("savesubscriptiondetails", this::saveSubscriptionDetails);
        action("processreferralcode", this::processReferralCodePurchase);
        lookup("getcarwashservices", this::getCarWashServices);
        lookup("getcarwashprograms", this::getCarWashPrograms);
        endpoint("/ws/nayax/notify.php", "nayax/notify", this::nayaxNotifyMember, 200);
        lookup("getcarwashmemberplans", this::getCarWashMemberPlans);
        action("processbillingzipcode", this::processBillingZipCode);
        action("savevehicleplan", this::saveVehiclePlan);
        action("stripeupdatesubscription", this::stripeUpdateSubscription);
        lookup("getvehicles", this::getVehicleMakes);
        endpoint("/ws/smartcar/getvehicles.php", "smartcar/getvehicles", this::getSmartcarVehicles, 404);
        endpoint("/ws/app/getcarwashservicesmember.php", "getcarwashservicesmember", this::getCarWashServicesMember, 404);
        lookup("getcarwashservicesmember", this::getCarWashServicesMember);
        lookup("getcarwashprogramsmember", this::getCarWashProgramsMember);
        lookup("getcarwashextrasmember", this::getCarWashExtrasMember);
        for (String pos : new String[] {"tunneldevice", "washddi/automaticwashactivation", "quest/automaticwashactivation", "iotdevice/automaticwashactivation"}) {
            endpoint("/ws/" + pos + "/processrequestmember.php", pos + "/member", q -> activateMemberWash(q, "automatic"), 200);
        }
        endpoint("/ws/iotdevice/timeractivation/processrequestmember.php", "iotdevice/timer/member", q -> activateMemberWash(q, "timer"), 200);
        endpoint("/ws/exacta/washbaytriggermember.php", "exacta/member", this::triggerMemberWashBay, 200);
        endpoint("/ws/unitec/washbaytriggermember.php", "unitec/member", this::triggerMemberWashBay, 200);
        endpoint("/ws/nayax/notifymember.php", "nayax/notifymember", this::nayaxNotifyClubMember, 200);
        lookup("getcarwashservicesfleet", this::getCarWashServicesFleet);
        lookup("getcarwashprogramsfleet", this::getCarWashProgramsFleet);
        for (String pos : new String[] {"tunneldevice", "washddi/automaticwashactivation", "quest/automaticwashactivation", "iotdevice/automaticwashactivation"}) {
            endpoint("/ws/" + pos + "/processrequestfleet.php", pos + "/fleet", this::activateFleetWash, 200);
        }
        endpoint("/ws/exacta/washbaytriggerfleet.php", "exacta/fleet", this::triggerFleetWashBay, 200);
        endpoint("/ws/unitec/washbaytriggerfleet.php", "unitec/fleet", this::triggerFleetWashBay, 200);
        endpoint("/ws/nayax/notifyfleet.php", "nayax/notifyfleet", this::nayaxNotifyFleet, 200);
        lookup("getraincheckwashes", this::getRainCheckWashes);
        lookup("getcarwashusage", this::getCarWashUsage);
        action("realexrequestproducer", this::realexRequestProducer);
        action("realexresponseconsumer", q -> realexResponseConsumer(q, "order"));
        action("realexresponseconsumergiftcard", q -> realexResponseConsumer(q, "giftcard"));
        action("realexresponseconsumerbalance", q -> realexResponseConsumer(q, "balance"));
        lookup("getpetsplans", this::getPetsPlans);
        endpoint("/ws/nayax/notifymemberpet.php", "nayax/notifymemberpet", this::nayaxNotifyMemberPet, 200);
        lookup("getfooddrinkmemberplans", this::getFoodDrinkMemberPlans);
        lookup("getuserfooddrinkplans", this::getUserFoodDrinkPlans);
        action("cancelfooddrinkplan", this::cancelFoodDrinkPlan);
        lookup("getfacebookfeed", this::getFacebookFeed);
        lookup("gettwitterfeed", this::getTwitterFeed);
        lookup("getrssfeed", this::getRssFeed);
        action("savepuzzlegamescore", this::savePuzzleGameScore);
        server.createContext("/ws/mobile/getqrcode.php", this::qrCode);
        server.createContext("/v1/tokens", this::stripeToken);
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
        endpoint("/ws/mobile/" + name + ".php", name, endpoint, 404);
    }

    private void action(String name, Endpoint endpoint) {
        endpoint("/ws/mobile/" + name + ".php", name, endpoint, 200);
    }

    /** An endpoint at any path, recorded under the given name. */
    private void endpoint(String path, String name, Endpoint endpoint, int refusedStatus) {
        server.createContext(path, exchange -> serve(exchange, name, endpoint, refusedStatus));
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

    /** The query parameters and the JSON (or form) body's fields in one object, plus _method, _token (the access-token header) and _host. */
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
        if (!body.isEmpty() && !body.startsWith("{")) {
            for (String pair : body.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) request.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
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
            content.getJSONObject("carwashmembership").put("purchased", member ? "Y" : "N");
            JSONObject club = user.optJSONObject("memberClub");
            if (club != null && club.optString("planLocationId").equals(locationId)) content.getJSONObject("carwashmembership").put("memberPlan", copy(club));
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

    // ---- Single-wash purchase ---------------------------------------------------------------

    /** GET appid, locationid, email: the location's services; a one-program service carries its program's fields. */
    private Object getCarWashServicesPurchase(JSONObject q) throws JSONException {
        app(q);
        location(q.optString("locationid"));
        return serviceRows("services", "locationIds", q.optString("locationid"));
    }

    /**
     * The services of the list whose `key` ids hold the value (every one when key is null), as the
     * services calls answer them: without their programs, with the program count, and a
     * one-program service with its program's fields.
     */
    private JSONArray serviceRows(String list, String key, String value) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray all = data("carwash").getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            JSONObject service = all.getJSONObject(i);
            if (key != null && !contains(service.optJSONArray(key), value)) continue;
            JSONObject item = copy(service);
            item.remove("programs");
            if (key != null) item.remove(key);
            JSONArray programs = service.getJSONArray("programs");
            item.put("programCount", String.valueOf(programs.length()));
            if (programs.length() == 1) merge(item, program(programs.getJSONObject(0)));
            rows.put(item);
        }
        return rows;
    }

    /** GET appid, locationid, serviceid, email: the service's programs. */
    private Object getCarWashProgramsPurchase(JSONObject q) throws JSONException {
        app(q);
        JSONObject service = service(q.optString("locationid"), q.optString("serviceid"));
        JSONArray list = new JSONArray();
        JSONArray programs = service.getJSONArray("programs");
        for (int i = 0; i < programs.length(); i++) list.put(program(programs.getJSONObject(i)));
        return list;
    }

    /** GET appid, locationid, programid: the program's extras. */
    private Object getCarWashExtrasPurchase(JSONObject q) throws JSONException {
        app(q);
        JSONObject program = programAt(q.optString("locationid"), q.optString("programid"));
        JSONArray list = new JSONArray();
        JSONArray ids = list(program, "extraIds");
        for (int i = 0; i < ids.length(); i++) list.put(extra(ids.getString(i)));
        return list;
    }

    /** GET appid, locationid, email: the location's light shows. */
    private Object getLightShows(JSONObject q) throws JSONException {
        app(q);
        location(q.optString("locationid"));
        JSONArray list = new JSONArray();
        JSONArray all = data("carwash").getJSONArray("lightshows");
        for (int i = 0; i < all.length(); i++) {
            if (contains(all.getJSONObject(i).optJSONArray("locationIds"), q.optString("locationid"))) list.put(all.getJSONObject(i));
        }
        return list;
    }

    /** POST appid, locationid (the new one), programid, price, extras ("id|price|tax,..."), salestaxamount, method, postype: the selection re-priced there. */
    private Object processCarWashMenuLocationChange(JSONObject q) throws JSONException {
        app(q);
        location(q.optString("locationid"));
        JSONObject program;
        try {
            program = programAt(q.optString("locationid"), q.optString("programid"));
        } catch (Refused e) {
            return ok().put("canProceed", false).put("priceAdjustment", false).put("programPrice", "").put("extras", "").put("programSalesTaxAmount", "")
                    .put("activationMethod", "").put("posType", "").put("responseMessage", "This wash is not offered at " + location(q.optString("locationid")).optString("locationName") + ". Please choose again.");
        }
        List<String> extras = new ArrayList<>();
        for (String entry : q.optString("extras").split(",")) {
            if (entry.isEmpty()) continue;
            JSONObject extra = extra(entry.split("\\|")[0]);
            extras.add(extra.getString("extraId") + "|" + extra.optString("price") + "|" + extra.optString("salesTaxAmount"));
        }
        String price = program.optString("price");
        boolean adjusted = !price.equals(q.optString("price")) || !program.optString("salesTaxAmount").equals(q.optString("salestaxamount")) || !String.join(",", extras).equals(q.optString("extras"));
        return ok().put("canProceed", true).put("priceAdjustment", adjusted).put("programPrice", price).put("extras", String.join(",", extras))
                .put("programSalesTaxAmount", program.optString("salesTaxAmount")).put("activationMethod", program.optString("activationMethod"))
                .put("posType", program.optString("posType")).put("responseMessage", adjusted ? "Prices at this location differ; your order was updated." : "");
    }

    /** GET appid, email, locationid: the Stripe customer with the cards it keeps. */
    private Object stripeGetCustomer(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        JSONArray cards = list(user, "cards");
        return new JSONObject().put("id", "cus_" + user.optString("userId"))
                .put("default_source", cards.length() == 0 ? "" : cards.getJSONObject(0).getString("id"))
                .put("sources", new JSONObject().put("data", cards));
    }

    /** POST appid, email, source, amount (cents), currencycode, locationid: a card charge, declined unless paying. */
    private Object stripeChargeCustomer(JSONObject q) throws JSONException {
        app(q);
        card(q);
        if (q.optInt("amount") < 50) throw new Refused("Amount must be at least 50 cents.");
        if (!paying) throw new Refused("Your card was declined.");
        String id = String.valueOf(1001 + transactions.size());
        transactions.put("ch_" + id, new JSONObject().put("amount", q.getInt("amount")).put("email", q.optString("email")));
        return ok().put("stripeChargeId", "ch_" + id).put("stripeBalanceTransactionId", "txn_" + id);
    }

    /** POST appid, locationid, email, source, preauthamount, balance, couponamount, currencycode, programid, activationmethod: a hold on the card, declined unless paying. */
    private Object stripeChargeCustomerPreauthorize(JSONObject q) throws JSONException {
        app(q);
        card(q);
        JSONObject program = programAt(q.optString("locationid"), q.optString("programid"));
        if (Double.parseDouble(program.optString("preAuthorizationAmount", "0")) <= 0) throw new Refused(program.optString("programName") + " is not paid by the minute.");
        if (!paying) throw new Refused("Your card was declined.");
        String id = "pre_" + (1001 + transactions.size());
        transactions.put(id, new JSONObject().put("preauthorization", true).put("email", q.optString("email")).put("programId", program.getString("programId"))
                .put("amount", q.optString("preauthamount")).put("locationId", q.optString("locationid")));
        return ok().put("transactionId", id);
    }

    /** POST the order: kept for the user with its amount and tax computed from the program and extras. */
    private Object saveOrderDetails(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        if (q.optString("orderid").isEmpty()) throw new Refused("orderid is required");
        if (q.optString("programid").isEmpty()) return saveFoodOrder(q, user);
        // A club member's extras order: the plan covers the program, the extras are paid.
        JSONObject program = "MEMBER".equals(q.optString("source")) ? clubProgram(q.optString("programid")) : programAt(q.optString("locationid"), q.optString("programid"));
        double amount = "MEMBER".equals(q.optString("source")) ? 0 : Double.parseDouble("Y".equals(program.optString("applyDiscount")) ? program.optString("discountPrice") : program.optString("price"));
        double tax = "MEMBER".equals(q.optString("source")) ? 0 : Double.parseDouble(program.optString("salesTaxAmount", "0"));
        for (String extraId : q.optString("extraids").split(",")) {
            if (extraId.isEmpty()) continue;
            amount += Double.parseDouble(extra(extraId).optString("price"));
            tax += Double.parseDouble(extra(extraId).optString("salesTaxAmount", "0"));
        }
        JSONObject vehicle = null;
        for (int i = 0; i < list(user, "vehicles").length(); i++) {
            if (list(user, "vehicles").getJSONObject(i).optString("vehicleId").equals(q.optString("vehicleid"))) vehicle = list(user, "vehicles").getJSONObject(i);
        }
        JSONObject order = new JSONObject().put("orderId", q.getString("orderid")).put("locationId", q.optString("locationid")).put("programId", program.getString("programId"))
                .put("orderDescription", q.optString("description")).put("orderAmount", String.format(java.util.Locale.US, "%.2f", amount))
                .put("salesTaxAmount", String.format(java.util.Locale.US, "%.2f", tax)).put("chargeAmount", q.optString("chargeamount"))
                .put("couponAmount", q.optString("couponamount")).put("couponCode", q.optString("couponcode")).put("stripeChargeId", q.optString("stripechargeid"))
                .put("vehicleId", q.optString("vehicleid")).put("make", vehicle == null ? "" : vehicle.optString("make")).put("model", vehicle == null ? "" : vehicle.optString("model"))
                .put("color", vehicle == null ? "" : vehicle.optString("color")).put("licensePlateNumber", vehicle == null ? "" : vehicle.optString("licensePlateNumber"))
                .put("source", q.optString("source", "SINGLE").isEmpty() ? "SINGLE" : q.optString("source", "SINGLE")).put("createDateTimeUTC", String.valueOf(System.currentTimeMillis())).put("washCode", "");
        if (!user.has("orders")) user.put("orders", new JSONArray());
        user.getJSONArray("orders").put(order);
        return ok();
    }

    /** The order of saveorderdetails without a program: the menu's (or a gift card's) lines, priced from the content's menu. */
    private Object saveFoodOrder(JSONObject q, JSONObject user) throws JSONException {
        JSONArray lines = new JSONArray(q.optString("orderitems", "[]"));
        double total = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject item = menuItem(line.optString("itemtitle"));
            if (item == null) continue;
            double price = Double.parseDouble(item.optString("price"));
            for (String option : line.optString("itemoptions").split(", ")) {
                if (!option.isEmpty()) price += menuOptionPrice(option);
            }
            total += price * Math.max(1, line.optInt("itemquantity", 1));
        }
        boolean menuOrder = lines.length() > 0 && menuItem(lines.getJSONObject(0).optString("itemtitle")) != null;
        if (menuOrder && Math.abs(total - q.optDouble("orderamount", -1)) > 0.005) {
            throw new Refused("The order total " + q.optString("orderamount") + " does not match the menu prices (" + String.format(java.util.Locale.US, "%.2f", total) + ").");
        }
        JSONObject order = new JSONObject().put("orderId", q.getString("orderid")).put("locationId", q.optString("locationid")).put("programId", "")
                .put("orderDescription", q.optString("description")).put("orderAmount", menuOrder ? String.format(java.util.Locale.US, "%.2f", total) : q.optString("orderamount"))
                .put("chargeAmount", q.optString("chargeamount")).put("salesTaxAmount", "0.00").put("orderItems", lines).put("pickupTimeUTC", q.optString("pickuptimeutc"))
                .put("source", menuOrder ? "MENU" : "SINGLE").put("createDateTimeUTC", String.valueOf(System.currentTimeMillis())).put("washCode", "");
        if (!user.has("orders")) user.put("orders", new JSONArray());
        user.getJSONArray("orders").put(order);
        return ok();
    }

    private JSONObject menuItem(String title) throws JSONException {
        JSONArray categories = data("appcontent").optJSONArray("menu");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONArray items = categories.getJSONObject(i).getJSONArray("menuItems");
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).optString("title").equals(title)) return items.getJSONObject(j);
            }
        }
        return null;
    }

    private double menuOptionPrice(String title) throws JSONException {
        JSONArray options = data("appcontent").getJSONArray("menuOptions");
        for (int i = 0; i < options.length(); i++) {
            JSONArray values = options.getJSONObject(i).getJSONArray("values");
            for (int j = 0; j < values.length(); j++) {
                if (values.getJSONObject(j).optString("title").equals(title)) return Double.parseDouble(values.getJSONObject(j).optString("price"));
            }
        }
        throw new Refused("Unknown option [" + title + "]");
    }

    /** GET appid, locationid, email, couponcode, total, source: the coupon's amount off for this total. */
    private Object validateCouponCode(JSONObject q) throws JSONException {
        app(q);
        JSONObject coupon = coupon(q.optString("couponcode"), q.optString("source"));
        double minimum = Double.parseDouble(coupon.optString("minimumTotal", "0"));
        if (q.optDouble("total", 0) < minimum) throw new Refused("Coupon " + coupon.getString("couponCode") + " needs a total of at least " + coupon.optString("minimumTotal") + ".");
        return ok().put("amountOff", coupon.getString("amountOff"));
    }

    /** GET appid, locationid, email, couponcode, processed, source: counts the coupon's use. */
    private Object processCouponCode(JSONObject q) throws JSONException {
        app(q);
        JSONObject coupon = coupon(q.optString("couponcode"), q.optString("source"));
        coupon.put("timesUsed", coupon.optInt("timesUsed") + 1);
        return ok();
    }

    /** GET appid, email, referralcode: another user's referral code. */
    private Object validateReferralCode(JSONObject q) throws JSONException {
        app(q);
        referrer(q);
        return ok();
    }

    /** GET appid, locationid, email, referralcode: counts the referral for its owner. */
    private Object processReferralCodePurchase(JSONObject q) throws JSONException {
        app(q);
        JSONObject referralCode = referrer(q).getJSONObject("referralcode");
        referralCode.put("referralCount", String.valueOf(Integer.parseInt(referralCode.optString("referralCount", "0")) + 1));
        return ok();
    }

    /** POST appid, locationid: whether the location's wash is open. */
    private Object getCarWashOutOfServiceStatus(JSONObject q) throws JSONException {
        app(q);
        return ok().put("washOpen", location(q.optString("locationid")).optString("washOpen", "Y"));
    }

    /** POST deviceid, amount, hash, appid, email: the user's new balance, if the hash matches. */
    private Object updateBalance(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        String blueprint = q.optString("deviceid") + "." + q.optString("appid") + "." + q.optString("email") + ".1.2." + q.optString("amount");
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(q.optString("appid").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String hash = java.util.Base64.getEncoder().encodeToString(mac.doFinal(blueprint.getBytes(StandardCharsets.UTF_8)));
            if (!hash.equals(q.optString("hash").trim())) throw new Refused("The balance update is not signed.");
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (!user.has("balance")) user.put("balance", new JSONObject());
        user.getJSONObject("balance").put("balanceAmount", q.optString("amount"));
        return ok();
    }

    /** POST appid, locationid, programid: the point-of-sale type that starts the program. */
    private Object getCarWashPosType(JSONObject q) throws JSONException {
        app(q);
        return ok().put("posType", programAt(q.optString("locationid"), q.optString("programid")).optString("posType"));
    }

    /** GET appid, locationid, email, programid, serviceid, orderid or transactionid, localtime: the wash code of that purchase (made once); with neither, a member's (planid for the club, source=FLEET for a fleet) code for the program; source=RAINCHECK with raincheckid redeems that rain check. */
    private Object getCarWashCode(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        JSONObject purchase = order(user, q.optString("orderid"));
        if (purchase == null) purchase = transactions.get(q.optString("transactionid"));
        if (purchase == null && q.optString("source").equals("RAINCHECK")) {
            // Redeeming a rain check: its code, once; the check is then used up.
            JSONArray checks = list(user, "rainChecks");
            for (int i = 0; i < checks.length(); i++) {
                JSONObject check = checks.getJSONObject(i);
                if (check.optString("rainCheckWashId").equals(q.optString("raincheckid"))) purchase = check;
            }
            if (purchase == null || purchase.optBoolean("redeemed")) throw new Refused("This rain check was already redeemed.");
            if (purchase.optLong("expirationDateTimeUTC") <= System.currentTimeMillis()) throw new Refused("This rain check has expired.");
            purchase.put("redeemed", true).put("washCode", "");
            q.put("programid", purchase.optString("programId"));
        } else if (purchase == null && q.optString("orderid").isEmpty() && q.optString("transactionid").isEmpty()) {
            // A member's or fleet wash: a new code for the chosen program each time.
            JSONObject program;
            if (q.optString("source").equals("FLEET")) {
                fleetMember(q);
                program = fleetProgram(q.optString("programid"));
                used(user, program, "FLEET", q.optString("locationid"));
            } else if (q.optString("planid").isEmpty()) {
                member(q);
                program = memberProgram(q.optString("locationid"), q.optString("programid"));
                used(user, program, "MEMBER", q.optString("locationid"));
            } else {
                clubMember(q);
                program = clubProgram(q.optString("programid"));
                used(user, program, "MEMBER", q.optString("locationid"));
            }
            purchase = new JSONObject().put("programId", q.optString("programid")).put("washCode", "");
            transactions.put("code_" + (1001 + transactions.size()), purchase);
        }
        if (purchase == null || !purchase.optString("programId").equals(q.optString("programid"))) throw new Refused("No purchase of this wash was found.");
        if (purchase.optString("washCode").isEmpty()) {
            CRC32 crc = new CRC32();
            crc.update((q.optString("orderid") + q.optString("transactionid") + q.optString("email") + transactions.size()).getBytes(StandardCharsets.UTF_8));
            purchase.put("washCode", String.format("%05d", crc.getValue() % 100000));
        }
        return ok().put("washCode", purchase.getString("washCode")).put("barcodeValue", "W" + purchase.getString("washCode"));
    }

    /** GET appid, email: the user's orders, newest first. */
    private Object getCarWashClaimTickets(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        JSONArray orders = list(user, "orders");
        JSONArray tickets = new JSONArray();
        for (int i = orders.length() - 1; i >= 0; i--) {
            JSONObject ticket = copy(orders.getJSONObject(i)).put("appName", data("appcontent").getJSONObject("app").optString("appName"));
            tickets.put(ticket.put("locationName", location(ticket.optString("locationId")).optString("locationName")));
        }
        return tickets;
    }

    /** GET appid, email: the user's vehicles. */
    private Object getUserVehicles(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        return list(user, "vehicles");
    }

    /** POST appid, locationid, email, orderid, programid, qrcodeid, transactionid: starts the bay whose QR code was scanned for a purchase of the user. */
    private Object activateWash(JSONObject q, String kind, String pos) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        JSONObject bay = bay(q);
        JSONObject purchase = order(user, q.optString("orderid"));
        if (purchase == null) purchase = transactions.get(q.optString("transactionid"));
        if (purchase == null || !purchase.optString("programId").equals(q.optString("programid"))) throw new Refused("No purchase of this wash was found.");
        if (purchase.optBoolean("activated")) throw new Refused("This wash was already started.");
        purchase.put("activated", true).put("bay", bay.getString("qrCodeId")).put("activation", kind + "/" + pos);
        used(user, programAt(q.optString("locationid"), q.optString("programid")), "SINGLE", q.optString("locationid"));
        return ok().put("responseMessage", kind.equals("timer") ? "Your timer has started at " + bay.optString("bayName") + "." : "Your wash is starting at " + bay.optString("bayName") + ". Please pull forward.");
    }

    /** POST as activateWash, for a bay whose controller answers later: a transaction the status call reports. */
    private Object triggerWashBay(JSONObject q, String pos) throws JSONException {
        activateWash(q, "automatic", pos);
        String id = pos + "_" + (1001 + transactions.size());
        transactions.put(id, new JSONObject().put("polls", 0).put("bay", bay(q).optString("bayName")));
        return ok().put("responseMessage", "Contacting the wash bay...").put("transactionId", id);
    }

    /** POST id: the bay's answer, complete from the second poll on. */
    private Object washBayTriggerStatus(JSONObject q) throws JSONException {
        JSONObject transaction = transactions.get(q.optString("id"));
        if (transaction == null || !transaction.has("polls")) throw new Refused("Unknown transaction [" + q.optString("id") + "]");
        transaction.put("polls", transaction.getInt("polls") + 1);
        boolean complete = transaction.getInt("polls") >= 2;
        return ok().put("transactionComplete", complete ? "Y" : "N").put("washActivationSuccess", complete ? "Y" : "N")
                .put("responseMessage", complete ? "Your wash is starting at " + transaction.optString("bay") + ". Please pull forward." : "Waiting for the wash bay...");
    }

    /** POST appid, locationid, email, source, nayaxid, programid, couponamount, couponcode, referralcode: a machine purchase, declined unless paying. */
    private Object nayaxNotifyPurchase(JSONObject q) throws JSONException {
        app(q);
        if (q.optString("programid").isEmpty()) return nayaxMachinePurchase(q);
        card(q);
        JSONObject program = programAt(q.optString("locationid"), q.optString("programid"));
        if (!program.optString("nayaxMachineId").equals(q.optString("nayaxid"))) throw new Refused("Machine " + q.optString("nayaxid") + " does not sell " + program.optString("programName") + ".");
        if (!paying) throw new Refused("Your card was declined.");
        JSONObject user = user(q.optString("email"));
        String balance = user == null ? "0.00" : user.optJSONObject("balance") == null ? "0.00" : user.getJSONObject("balance").optString("balanceAmount", "0.00");
        double price = Double.parseDouble(program.optString("price"));
        double coupon = q.optDouble("couponamount", 0);
        String id = "nayax_" + (1001 + transactions.size());
        transactions.put(id, new JSONObject().put("step", 0).put("totalAmount", String.format(java.util.Locale.US, "%.2f", price))
                .put("chargeAmount", String.format(java.util.Locale.US, "%.2f", Math.max(0, price - coupon))).put("accountBalance", balance)
                .put("accountBalanceUpdated", balance).put("couponAmount", String.format(java.util.Locale.US, "%.2f", coupon)));
        return ok().put("transactionId", id);
    }

    /** POST appid, locationid, email, nayaxid (no program, no source): a machine of the content, paid with the user's card on file, declined unless paying. */
    private Object nayaxMachinePurchase(JSONObject q) throws JSONException {
        JSONObject machine = null;
        JSONArray machines = data("appcontent").optJSONArray("nayaxmachines");
        for (int i = 0; machines != null && i < machines.length(); i++) {
            if (machines.getJSONObject(i).optString("nayaxMachineId").equals(q.optString("nayaxid"))) machine = machines.getJSONObject(i);
        }
        if (machine == null) throw new Refused("Unknown machine [" + q.optString("nayaxid") + "]");
        JSONObject user = user(q.optString("email"));
        if (user == null || list(user, "cards").length() == 0) throw new Refused("Please add a card to your account first.");
        if (!paying) throw new Refused("Your card was declined.");
        String id = "nayax_" + (1001 + transactions.size());
        transactions.put(id, new JSONObject().put("step", 0).put("totalAmount", machine.optString("price")).put("chargeAmount", machine.optString("price"))
                .put("accountBalance", "0.00").put("accountBalanceUpdated", "0.00").put("couponAmount", "0.00"));
        return ok().put("transactionId", id);
    }

    private static final String[] NAYAX_STEPS = {"NOTIFY_SENT", "AUTHORIZATION_RECEIVED", "SETTLEMENT_RECEIVED", "SALE_END_NOTIFICATION_RECEIVED"};

    /** POST id: the machine transaction, one step further at each poll. */
    private Object nayaxTransactionStatus(JSONObject q) throws JSONException {
        JSONObject transaction = transactions.get(q.optString("id"));
        if (transaction == null || !transaction.has("step")) throw new Refused("Unknown transaction [" + q.optString("id") + "]");
        int step = Math.min(transaction.getInt("step"), NAYAX_STEPS.length - 1);
        transaction.put("step", step + 1);
        String[] messages = {"Waiting for the machine...", "Payment authorized. Start the machine now.", "Payment settled. Enjoy!", "Sale complete. Thank you!"};
        JSONObject status = copy(transaction).put("currentStep", NAYAX_STEPS[step]).put("responseMessage", messages[step]);
        status.remove("step");
        return status;
    }

    /** GET appid, email: the user's QR code (the user id) as a PNG. */
    private void qrCode(HttpExchange exchange) throws IOException {
        try {
            JSONObject q = request(exchange);
            synchronized (this) {
                requests.computeIfAbsent("getqrcode", k -> new ArrayList<>()).add(q);
                JSONObject user = user(q.optString("email"));
                if (user == null) {
                    send(exchange, 404, "application/json; charset=utf-8", error("Unknown email").toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(user.optString("userId"), com.google.zxing.BarcodeFormat.QR_CODE, 128, 128);
                send(exchange, 200, "image/png", png(matrix.getWidth(), (x, y) -> matrix.get(x, y) ? 0 : 0xFFFFFF));
            }
        } catch (JSONException | com.google.zxing.WriterException e) {
            throw new IOException(e);
        }
    }

    /** POST card[number], card[exp_month], card[exp_year], card[cvc] (form): a card token, as Stripe's token API makes it. */
    private void stripeToken(HttpExchange exchange) throws IOException {
        try {
            JSONObject q = request(exchange);
            JSONObject answer;
            int status = 200;
            synchronized (this) {
                requests.computeIfAbsent("v1/tokens", k -> new ArrayList<>()).add(q);
                String number = q.optString("card[number]").replaceAll("\\s", "");
                int month = q.optInt("card[exp_month]");
                int year = q.optInt("card[exp_year]");
                java.time.YearMonth now = java.time.YearMonth.now();
                if (!luhn(number)) {
                    status = 402;
                    answer = stripeError("incorrect_number", "number", "Your card number is incorrect.");
                } else if (month < 1 || month > 12 || java.time.YearMonth.of(year < 100 ? 2000 + year : year, Math.max(1, Math.min(12, month))).isBefore(now)) {
                    status = 402;
                    answer = stripeError("expired_card", "exp_month", "Your card has expired.");
                } else {
                    String id = String.valueOf(1001 + tokens.size());
                    // The brand is decided from the first digit alone in this stub, so every
                    // number starting with 3 is American Express and every one starting with 6 is
                    // Unknown. Stripe tells brands apart by longer prefixes, such as 35 for JCB,
                    // 36 for Diners Club and 6 for Discover.
                    String brand = number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard" : number.startsWith("3") ? "American Express" : "Unknown";
                    // Funding is always credit and the country is always US here, whatever the
                    // number. Stripe reports the card's own funding type and issuing country.
                    JSONObject card = new JSONObject().put("id", "card_" + id).put("object", "card").put("brand", brand).put("last4", number.substring(number.length() - 4))
                            .put("exp_month", month).put("exp_year", year < 100 ? 2000 + year : year).put("funding", "credit").put("country", "US");
                    answer = new JSONObject().put("id", "tok_" + id).put("object", "token").put("card", card).put("created", System.currentTimeMillis() / 1000)
                            .put("livemode", false).put("type", "card").put("used", false);
                    tokens.put("tok_" + id, card);
                }
            }
            send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // ---- Membership ------------------------------------------------------------------------

    /** POST appid, email, source, planid, locationid, transactionid, billingzipcode: the membership, declined unless paying. */
    private Object stripeSubscribeCustomer(JSONObject q) throws JSONException {
        app(q);
        card(q);
        JSONObject user = user(q.optString("email"));
        location(q.optString("locationid"));
        JSONObject plan = null;
        JSONArray plans = data("appcontent").getJSONArray("subscriptions");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i).optString("stripeSubscriptionPlanId").equals(q.optString("planid"))) plan = plans.getJSONObject(i);
        }
        JSONObject clubPlan = plan == null ? clubPlan(q.optString("planid")) : null;
        JSONObject foodPlan = plan == null && clubPlan == null ? foodDrinkPlan(q.optString("planid")) : null;
        if (plan == null && clubPlan == null && foodPlan == null) throw new Refused("Unknown plan id [" + q.optString("planid") + "]");
        if (q.optString("transactionid").isEmpty()) throw new Refused("transactionid is required");
        boolean washPlan = foodPlan == null && (clubPlan == null || !"pet".equals(clubPlan.optString("kind")));
        if (washPlan && contains(user.optJSONArray("subscriptionLocationIds"), q.optString("locationid"))) throw new Refused("You are already a member at this location.");
        if (!paying) throw new Refused("Your card was declined.");
        if (!washPlan) return subscribeOther(q, user, clubPlan, foodPlan);
        if (!user.has("subscriptionLocationIds")) user.put("subscriptionLocationIds", new JSONArray());
        user.getJSONArray("subscriptionLocationIds").put(q.getString("locationid"));
        if (!user.has("subscriptions")) user.put("subscriptions", new JSONArray());
        String subscriptionId = "sub_" + (1001 + transactions.size());
        transactions.put(subscriptionId, new JSONObject().put("planId", q.getString("planid")));
        user.getJSONArray("subscriptions").put(new JSONObject().put("transactionId", q.getString("transactionid")).put("planId", q.getString("planid"))
                .put("locationId", q.getString("locationid")).put("stripeSubscriptionId", subscriptionId)
                .put("monthlyAmountUSD", plan != null ? plan.optString("monthlyAmountUSD") : clubPlan.optString("planMonthlyPrice")));
        if (clubPlan != null) {
            user.put("memberClub", new JSONObject().put("planId", clubPlan.getString("planId")).put("planName", clubPlan.optString("planName"))
                    .put("planLocationId", q.getString("locationid")).put("vehiclePlanId", "").put("vehicleId", "").put("make", "").put("model", "")
                    .put("color", "").put("licensePlateNumber", "").put("discounted", "N").put("rfid", ""));
        }
        return ok().put("stripeSubscriptionId", subscriptionId).put("displayTagPickup", clubPlan != null ? clubPlan.optString("displayTagPickup", "N") : "N");
    }

    /** A pet plan (for the user's first pet without one) or a food and drink plan, paid. */
    private Object subscribeOther(JSONObject q, JSONObject user, JSONObject petPlan, JSONObject foodPlan) throws JSONException {
        String id = "sub_" + (1001 + transactions.size());
        transactions.put(id, new JSONObject().put("planId", q.getString("planid")));
        if (petPlan != null) {
            JSONObject pet = null;
            for (int i = 0; i < list(user, "pets").length(); i++) {
                if (pet == null && list(user, "pets").getJSONObject(i).optString("planId").isEmpty()) pet = list(user, "pets").getJSONObject(i);
            }
            if (pet == null) throw new Refused("Every one of your pets already has a plan.");
            pet.put("planId", petPlan.getString("planId")).put("planName", petPlan.optString("planName")).put("washLimit", petPlan.optInt("washLimit")).put("washesUsed", 0);
        } else {
            if (!user.has("foodDrinkPlans")) user.put("foodDrinkPlans", new JSONArray());
            long now = System.currentTimeMillis();
            user.getJSONArray("foodDrinkPlans").put(new JSONObject().put("foodDrinkPlanId", "fd_" + (1001 + transactions.size())).put("stripeSubscriptionPlanId", foodPlan.getString("planId"))
                    .put("planName", foodPlan.optString("planName")).put("active", "Y").put("cancelled", "N").put("cancelledDateTimeUTC", JSONObject.NULL)
                    .put("nextBillingDateTimeUTC", String.valueOf(now + 30L * 24 * 3600 * 1000)).put("orderReferenceId", q.getString("transactionid").substring(0, 8).toUpperCase())
                    .put("createDateTimeUTC", String.valueOf(now)));
        }
        return ok().put("stripeSubscriptionId", id).put("displayTagPickup", "N");
    }

    private JSONObject foodDrinkPlan(String planId) throws JSONException {
        JSONArray plans = data("carwash").getJSONArray("foodDrinkPlans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i).optString("planId").equals(planId)) return plans.getJSONObject(i);
        }
        return null;
    }

    /** GET appid, email, locationid: the user's pets with their plans, limits and usage. */
    private Object getPetsPlans(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        JSONArray list = new JSONArray();
        JSONArray pets = list(user, "pets");
        for (int i = 0; i < pets.length(); i++) {
            JSONObject pet = pets.getJSONObject(i);
            if (pet.optString("planId").isEmpty()) continue;
            list.put(new JSONObject().put("petId", pet.getString("petId")).put("planId", pet.getString("planId"))
                    .put("planName", pet.optString("petName") + ": " + pet.optString("planName")).put("planLimits", pet.optInt("washLimit") + " washes per month")
                    .put("planUsage", pet.optInt("washesUsed") + " used this month").put("discountPlan", "N"));
        }
        return list;
    }

    /** POST appid, locationid, email, nayaxid, programid, planid, petid: a pet wash on the pet's plan, within its limit. */
    private Object nayaxNotifyMemberPet(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        JSONObject pet = null;
        for (int i = 0; user != null && i < list(user, "pets").length(); i++) {
            JSONObject candidate = list(user, "pets").getJSONObject(i);
            if (candidate.optString("petId").equals(q.optString("petid")) && candidate.optString("planId").equals(q.optString("planid"))) pet = candidate;
        }
        if (pet == null) throw new Refused("This pet has no such plan.");
        JSONObject program = clubProgram(q.optString("programid"));
        if (!program.optString("nayaxMachineId").equals(q.optString("nayaxid"))) throw new Refused("Machine " + q.optString("nayaxid") + " does not run " + program.optString("programName") + ".");
        if (pet.optInt("washesUsed") >= pet.optInt("washLimit")) throw new Refused(pet.optString("petName") + " has used all the washes of this month.");
        pet.put("washesUsed", pet.optInt("washesUsed") + 1);
        String id = "nayax_" + (1001 + transactions.size());
        transactions.put(id, new JSONObject().put("step", 0).put("totalAmount", "0.00").put("chargeAmount", "0.00").put("accountBalance", "0.00")
                .put("accountBalanceUpdated", "0.00").put("couponAmount", "0.00"));
        return ok().put("transactionId", id);
    }

    /** GET appid, locationid, email: the food and drink plans on offer. */
    private Object getFoodDrinkMemberPlans(JSONObject q) throws JSONException {
        app(q);
        location(q.optString("locationid"));
        return data("carwash").getJSONArray("foodDrinkPlans");
    }

    /** GET appid, email: the user's food and drink plans. */
    private Object getUserFoodDrinkPlans(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        return list(user, "foodDrinkPlans");
    }

    /** POST appid, email, planid, fooddrinkplanid: cancels that plan at once. */
    private Object cancelFoodDrinkPlan(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        JSONArray plans = user == null ? new JSONArray() : list(user, "foodDrinkPlans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.optString("foodDrinkPlanId").equals(q.optString("fooddrinkplanid")) && plan.optString("stripeSubscriptionPlanId").equals(q.optString("planid"))) {
                if ("Y".equals(plan.optString("cancelled"))) throw new Refused("This plan is already cancelled.");
                plan.put("active", "N").put("cancelled", "Y").put("cancelledDateTimeUTC", String.valueOf(System.currentTimeMillis()));
                return ok();
            }
        }
        throw new Refused("No such plan [" + q.optString("fooddrinkplanid") + "]");
    }

    /** POST appid, email, orderid, planid, locationid, discount, couponcode, transactionid: the order of the subscription with that transaction. */
    private Object saveSubscriptionDetails(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        JSONArray subscriptions = list(user, "subscriptions");
        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject subscription = subscriptions.getJSONObject(i);
            if (subscription.optString("transactionId").equals(q.optString("transactionid"))) {
                subscription.put("orderId", q.optString("orderid")).put("couponCode", q.optString("couponcode"));
                return ok();
            }
        }
        throw new Refused("No subscription with transaction [" + q.optString("transactionid") + "]");
    }

    /** The user of the request, a member at its location. */
    private JSONObject member(JSONObject q) throws JSONException {
        JSONObject user = user(q.optString("email"));
        if (user == null || !contains(user.optJSONArray("subscriptionLocationIds"), q.optString("locationid"))) {
            throw new Refused("Your membership is not active at this location.");
        }
        return user;
    }

    /** GET appid, locationid, email: the member services of the location; a one-program service carries its program. */
    private Object getCarWashServices(JSONObject q) throws JSONException {
        app(q);
        location(q.optString("locationid"));
        member(q);
        return serviceRows("memberServices", "locationIds", q.optString("locationid"));
    }

    /** GET appid, locationid, serviceid: the member service's programs. */
    private Object getCarWashPrograms(JSONObject q) throws JSONException {
        app(q);
        location(q.optString("locationid"));
        JSONArray all = data("carwash").getJSONArray("memberServices");
        for (int i = 0; i < all.length(); i++) {
            JSONObject service = all.getJSONObject(i);
            if (service.optString("serviceId").equals(q.optString("serviceid")) && contains(service.optJSONArray("locationIds"), q.optString("locationid"))) {
                return service.getJSONArray("programs");
            }
        }
        throw new Refused("Unknown service id [" + q.optString("serviceid") + "]");
    }

    /** The member program of the location. */
    private JSONObject memberProgram(String locationId, String programId) throws JSONException {
        JSONArray all = data("carwash").getJSONArray("memberServices");
        for (int i = 0; i < all.length(); i++) {
            if (!contains(all.getJSONObject(i).optJSONArray("locationIds"), locationId)) continue;
            JSONArray programs = all.getJSONObject(i).getJSONArray("programs");
            for (int j = 0; j < programs.length(); j++) {
                if (programs.getJSONObject(j).optString("programId").equals(programId)) return programs.getJSONObject(j);
            }
        }
        throw new Refused("Unknown program id [" + programId + "]");
    }

    /** POST appid, locationid, email, nayaxid, serviceid, programid, localtime: a member starts a machine; the membership pays. */
    private Object nayaxNotifyMember(JSONObject q) throws JSONException {
        app(q);
        member(q);
        JSONObject program = memberProgram(q.optString("locationid"), q.optString("programid"));
        if (!program.optString("nayaxMachineId").equals(q.optString("nayaxid"))) throw new Refused("Machine " + q.optString("nayaxid") + " does not run " + program.optString("programName") + ".");
        String id = "nayax_" + (1001 + transactions.size());
        transactions.put(id, new JSONObject().put("step", 0).put("totalAmount", "0.00").put("chargeAmount", "0.00").put("accountBalance", "0.00")
                .put("accountBalanceUpdated", "0.00").put("couponAmount", "0.00"));
        return ok().put("transactionId", id);
    }

    // ---- Member club -------------------------------------------------------------------------

    private JSONObject clubPlan(String planId) throws JSONException {
        JSONArray plans = data("carwash").getJSONArray("clubPlans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i).optString("planId").equals(planId)) return plans.getJSONObject(i);
        }
        return null;
    }

    /** The user of the request, holding the plan it names: the club plan at its location, or a pet's plan. */
    private JSONObject planHolder(JSONObject q) throws JSONException {
        JSONObject user = user(q.optString("email"));
        for (int i = 0; user != null && i < list(user, "pets").length(); i++) {
            if (list(user, "pets").getJSONObject(i).optString("planId").equals(q.optString("planid"))) return user;
        }
        return clubMember(q);
    }

    /** The user of the request, a club member at its location. */
    private JSONObject clubMember(JSONObject q) throws JSONException {
        JSONObject user = user(q.optString("email"));
        JSONObject club = user == null ? null : user.optJSONObject("memberClub");
        if (club == null || !club.optString("planLocationId").equals(q.optString("locationid"))) throw new Refused("Your wash club plan is not active at this location.");
        return user;
    }

    /** GET appid, locationid, email, discount, groupid: the location's wash club plans. */
    private Object getCarWashMemberPlans(JSONObject q) throws JSONException {
        app(q);
        location(q.optString("locationid"));
        JSONArray list = new JSONArray();
        JSONArray plans = data("carwash").getJSONArray("clubPlans");
        for (int i = 0; i < plans.length(); i++) {
            if (contains(plans.getJSONObject(i).optJSONArray("locationIds"), q.optString("locationid"))) list.put(plans.getJSONObject(i));
        }
        return list;
    }

    /** POST appid, locationid, email, zipcode, planid: the sales tax on the plan at that ZIP code. */
    private Object processBillingZipCode(JSONObject q) throws JSONException {
        app(q);
        JSONObject plan = clubPlan(q.optString("planid"));
        if (plan == null) throw new Refused("Unknown plan id [" + q.optString("planid") + "]");
        String zip = q.optString("zipcode").trim();
        String rate = zip.matches("[0-9]{5}") ? data("carwash").getJSONObject("salesTaxRates").optString(zip.substring(0, 2)) : "";
        if (rate.isEmpty()) throw new Refused("We could not find the sales tax for ZIP code " + zip + ".");
        double tax = Double.parseDouble(plan.optString("planMonthlyPrice")) * Double.parseDouble(rate);
        return ok().put("salesTaxRate", rate).put("salesTaxAmount", String.format(java.util.Locale.US, "%.2f", tax)).put("stripeSubscriptionPlanIdSalesTax", plan.getString("planId") + "_tax");
    }

    /** POST appid, locationid, email, planid, vehicleid ("new" with make, model, color, licenseplatenumber), rfid: the vehicle the club plan covers. */
    private Object saveVehiclePlan(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = clubMember(q);
        JSONObject club = user.getJSONObject("memberClub");
        if (!user.has("vehicles")) user.put("vehicles", new JSONArray());
        JSONArray vehicles = user.getJSONArray("vehicles");
        JSONObject vehicle = null;
        for (int i = 0; i < vehicles.length(); i++) {
            if (vehicles.getJSONObject(i).optString("vehicleId").equals(q.optString("vehicleid"))) vehicle = vehicles.getJSONObject(i);
        }
        if (vehicle == null && q.optString("vehicleid").equals("new") && !q.optString("make").isEmpty()) {
            vehicle = new JSONObject().put("vehicleId", "v" + (vehicles.length() + 1) + "_" + user.optString("userId")).put("make", q.optString("make")).put("model", q.optString("model"))
                    .put("color", q.optString("color")).put("licensePlateNumber", q.optString("licenseplatenumber")).put("licensePlateStateCode", "").put("allocatedPlanCount", "0");
            vehicles.put(vehicle);
        }
        if (vehicle == null) throw new Refused("Unknown vehicle id [" + q.optString("vehicleid") + "]");
        vehicle.put("allocatedPlanCount", "1");
        club.put("vehicleId", vehicle.getString("vehicleId")).put("vehiclePlanId", "vp_" + vehicle.getString("vehicleId")).put("make", vehicle.optString("make"))
                .put("model", vehicle.optString("model")).put("color", vehicle.optString("color")).put("licensePlateNumber", vehicle.optString("licensePlateNumber"))
                .put("rfid", q.optString("rfid"));
        return ok();
    }

    /** POST appid, email, locationid, source, planid, newplanid, vehicleid, transactionid: moves the club member to another plan, declined unless paying. */
    private Object stripeUpdateSubscription(JSONObject q) throws JSONException {
        app(q);
        card(q);
        JSONObject user = clubMember(q);
        JSONObject club = user.getJSONObject("memberClub");
        JSONObject plan = clubPlan(q.optString("newplanid"));
        if (plan == null) throw new Refused("Unknown plan id [" + q.optString("newplanid") + "]");
        if (!club.optString("planId").equals(q.optString("planid"))) throw new Refused("Your current plan is not " + q.optString("planid") + ".");
        if (!paying) throw new Refused("Your card was declined.");
        club.put("planId", plan.getString("planId")).put("planName", plan.optString("planName"));
        return ok();
    }

    /** GET appid: the vehicle makes with their models. */
    private Object getVehicleMakes(JSONObject q) throws JSONException {
        app(q);
        return data("carwash").getJSONObject("vehicleMakes");
    }

    /** GET appid, email: the cars the user linked through Smartcar. */
    private Object getSmartcarVehicles(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        return list(user, "smartcarVehicles");
    }

    /** GET appid, locationid, email, planid: the club services of the plan; a one-program service carries its program. */
    private Object getCarWashServicesMember(JSONObject q) throws JSONException {
        app(q);
        planHolder(q);
        return serviceRows("clubServices", "planIds", q.optString("planid"));
    }

    /** GET appid, locationid, email, serviceid, planid: the club service's programs. */
    private Object getCarWashProgramsMember(JSONObject q) throws JSONException {
        app(q);
        planHolder(q);
        JSONArray all = data("carwash").getJSONArray("clubServices");
        for (int i = 0; i < all.length(); i++) {
            JSONObject service = all.getJSONObject(i);
            if (service.optString("serviceId").equals(q.optString("serviceid")) && contains(service.optJSONArray("planIds"), q.optString("planid"))) {
                JSONArray list = new JSONArray();
                for (int j = 0; j < service.getJSONArray("programs").length(); j++) list.put(program(service.getJSONArray("programs").getJSONObject(j)));
                return list;
            }
        }
        throw new Refused("Unknown service id [" + q.optString("serviceid") + "]");
    }

    /** The club program. */
    private JSONObject clubProgram(String programId) throws JSONException {
        JSONArray all = data("carwash").getJSONArray("clubServices");
        for (int i = 0; i < all.length(); i++) {
            JSONArray programs = all.getJSONObject(i).getJSONArray("programs");
            for (int j = 0; j < programs.length(); j++) {
                if (programs.getJSONObject(j).optString("programId").equals(programId)) return programs.getJSONObject(j);
            }
        }
        throw new Refused("Unknown program id [" + programId + "]");
    }

    /** GET appid, locationid, programid: the club program's paid extras. */
    private Object getCarWashExtrasMember(JSONObject q) throws JSONException {
        app(q);
        location(q.optString("locationid"));
        JSONArray list = new JSONArray();
        JSONArray ids = list(clubProgram(q.optString("programid")), "extraIds");
        for (int i = 0; i < ids.length(); i++) list.put(extra(ids.getString(i)));
        return list;
    }

    /** POST appid, locationid, email, programid, qrcodeid, planid, vehicleid, vehicleplanid, extrasorderid: a club member starts the bay whose code was scanned. */
    private Object activateMemberWash(JSONObject q, String kind) throws JSONException {
        app(q);
        JSONObject user = clubMember(q);
        JSONObject club = user.getJSONObject("memberClub");
        JSONObject bay = bay(q);
        JSONObject program = clubProgram(q.optString("programid"));
        if (!club.optString("planId").equals(q.optString("planid"))) throw new Refused("Your plan does not include " + program.optString("programName") + ".");
        used(user, program, "MEMBER", q.optString("locationid"));
        String id = kind.equals("timer") ? "memtimer_" + (1001 + transactions.size()) : "";
        if (!id.isEmpty()) transactions.put(id, new JSONObject().put("programId", program.getString("programId")));
        return ok().put("transactionId", id).put("responseMessage", (kind.equals("timer") ? "Your timer has started at " : "Your member wash is starting at ") + bay.optString("bayName") + ".");
    }

    /** POST as activateMemberWash, for a bay whose controller answers later. */
    private Object triggerMemberWashBay(JSONObject q) throws JSONException {
        activateMemberWash(q, "automatic");
        String id = "member_" + (1001 + transactions.size());
        transactions.put(id, new JSONObject().put("polls", 0).put("bay", bay(q).optString("bayName")));
        return ok().put("responseMessage", "Contacting the wash bay...").put("transactionId", id);
    }

    /** POST appid, locationid, email, nayaxid, programid, planid, vehicleid, vehicleplanid: a club member starts a machine; the plan pays. */
    private Object nayaxNotifyClubMember(JSONObject q) throws JSONException {
        app(q);
        clubMember(q);
        JSONObject program = clubProgram(q.optString("programid"));
        if (!program.optString("nayaxMachineId").equals(q.optString("nayaxid"))) throw new Refused("Machine " + q.optString("nayaxid") + " does not run " + program.optString("programName") + ".");
        String id = "nayax_" + (1001 + transactions.size());
        transactions.put(id, new JSONObject().put("step", 0).put("totalAmount", "0.00").put("chargeAmount", "0.00").put("accountBalance", "0.00")
                .put("accountBalanceUpdated", "0.00").put("couponAmount", "0.00"));
        return ok().put("transactionId", id);
    }

    // ---- Fleet, rain checks, usage ---------------------------------------------------------------

    /** The user of the request, a member of the fleet account it names (or of any, if it names none). */
    private JSONObject fleetMember(JSONObject q) throws JSONException {
        JSONObject user = user(q.optString("email"));
        JSONObject fleet = user == null ? null : user.optJSONObject("carwashfleet");
        if (fleet == null || !"Y".equals(fleet.optString("activeMember"))
                || (q.has("fleetaccountid") && !fleet.optString("fleetAccountId").equals(q.optString("fleetaccountid")))) {
            throw new Refused("You are not an active member of this fleet account.");
        }
        return user;
    }

    private JSONObject fleetProgram(String programId) throws JSONException {
        JSONArray all = data("carwash").getJSONArray("fleetServices");
        for (int i = 0; i < all.length(); i++) {
            JSONArray programs = all.getJSONObject(i).getJSONArray("programs");
            for (int j = 0; j < programs.length(); j++) {
                if (programs.getJSONObject(j).optString("programId").equals(programId)) return programs.getJSONObject(j);
            }
        }
        throw new Refused("Unknown program id [" + programId + "]");
    }

    /** GET appid, locationid, email, fleetaccountid: the fleet account's services; a one-program service carries its program. */
    private Object getCarWashServicesFleet(JSONObject q) throws JSONException {
        app(q);
        location(q.optString("locationid"));
        fleetMember(q);
        return serviceRows("fleetServices", null, null);
    }

    /** GET appid, locationid, serviceid, fleetaccountid: the fleet service's programs. */
    private Object getCarWashProgramsFleet(JSONObject q) throws JSONException {
        app(q);
        location(q.optString("locationid"));
        JSONArray all = data("carwash").getJSONArray("fleetServices");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("serviceId").equals(q.optString("serviceid"))) return all.getJSONObject(i).getJSONArray("programs");
        }
        throw new Refused("Unknown service id [" + q.optString("serviceid") + "]");
    }

    /** POST appid, locationid, email, programid, qrcodeid, postype: a fleet member starts the bay; the fleet account is charged. */
    private Object activateFleetWash(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = fleetMember(q);
        JSONObject bay = bay(q);
        JSONObject program = fleetProgram(q.optString("programid"));
        used(user, program, "FLEET", q.optString("locationid"));
        return ok().put("responseMessage", "Your fleet wash is starting at " + bay.optString("bayName") + ". It is charged to your fleet account.");
    }

    /** POST as activateFleetWash, for a bay whose controller answers later. */
    private Object triggerFleetWashBay(JSONObject q) throws JSONException {
        activateFleetWash(q);
        String id = "fleet_" + (1001 + transactions.size());
        transactions.put(id, new JSONObject().put("polls", 0).put("bay", bay(q).optString("bayName")));
        return ok().put("responseMessage", "Contacting the wash bay...").put("transactionId", id);
    }

    /** POST appid, locationid, email, nayaxid, programid, localtime: a fleet member starts a machine; the fleet account pays. */
    private Object nayaxNotifyFleet(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = fleetMember(q);
        JSONObject program = fleetProgram(q.optString("programid"));
        if (!program.optString("nayaxMachineId").equals(q.optString("nayaxid"))) throw new Refused("Machine " + q.optString("nayaxid") + " does not run " + program.optString("programName") + ".");
        used(user, program, "FLEET", q.optString("locationid"));
        String id = "nayax_" + (1001 + transactions.size());
        transactions.put(id, new JSONObject().put("step", 0).put("totalAmount", program.optString("price")).put("chargeAmount", program.optString("price"))
                .put("accountBalance", "0.00").put("accountBalanceUpdated", "0.00").put("couponAmount", "0.00"));
        return ok().put("transactionId", id);
    }

    /** GET appid, locationid, email: the user's rain checks not yet redeemed nor expired. */
    private Object getRainCheckWashes(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        JSONArray list = new JSONArray();
        JSONArray all = list(user, "rainChecks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject check = all.getJSONObject(i);
            if (!check.optBoolean("redeemed") && check.optLong("expirationDateTimeUTC") > System.currentTimeMillis()) list.put(check);
        }
        return list;
    }

    /** GET appid, email: the washes the user started, newest first. */
    private Object getCarWashUsage(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Unknown email [" + q.optString("email") + "]");
        JSONArray all = list(user, "usage");
        JSONArray list = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) list.put(all.getJSONObject(i));
        return list;
    }

    /** Records a wash the user started, for the usage history. */
    private void used(JSONObject user, JSONObject program, String source, String locationId) throws JSONException {
        if (!user.has("usage")) user.put("usage", new JSONArray());
        user.getJSONArray("usage").put(new JSONObject().put("programName", program.optString("programName")).put("source", source)
                .put("locationName", location(locationId).optString("locationName")).put("price", source.equals("SINGLE") ? program.optString("price") : "")
                .put("createDateTimeUTC", String.valueOf(System.currentTimeMillis())));
    }

    // ---- Realex hosted payments, gift cards, balance -----------------------------------------

    /** POST MERCHANT_ID, ACCOUNT, AMOUNT (minor units), CURRENCY and the supplementary data: a payment request the hosted page then takes. */
    private Object realexRequestProducer(JSONObject q) throws JSONException {
        if (!q.optString("AMOUNT").matches("[0-9]+")) throw new Refused("AMOUNT must be in minor units");
        JSONObject payment = copy(q).put("ORDER_ID", "RX" + (1001 + realexPayments.size())).put("paid", false);
        realexPayments.add(payment);
        return ok().put("ORDER_ID", payment.getString("ORDER_ID")).put("AMOUNT", q.getString("AMOUNT")).put("CURRENCY", q.optString("CURRENCY"));
    }

    /** POST the hosted page's result (RESULT "00" is paid): completes the latest payment request, and for a gift card or a balance reload carries it out. */
    private Object realexResponseConsumer(JSONObject q, String kind) throws JSONException {
        JSONObject payment = null;
        for (JSONObject request : realexPayments) {
            if (!request.optBoolean("paid")) payment = request;
        }
        if (payment == null) throw new Refused("No payment request is waiting");
        if (!"00".equals(q.optString("RESULT"))) throw new Refused("The payment was not authorised [" + q.optString("RESULT") + "]");
        payment.put("paid", true).put("kind", kind).put("response", copy(q));
        double amount = Long.parseLong(payment.getString("AMOUNT")) / 100.0;
        JSONObject user = user(payment.optString("emailAddress"));
        if (kind.equals("giftcard")) {
            JSONArray cards = array("giftcards");
            cards.put(new JSONObject().put("from", payment.optString("emailAddress")).put("recipient", payment.optString("recipient"))
                    .put("amount", String.format(java.util.Locale.US, "%.2f", amount)).put("bonus", payment.optString("bonus")).put("orderId", payment.getString("ORDER_ID")));
        } else if (kind.equals("balance")) {
            if (user == null) throw new Refused("Unknown email [" + payment.optString("emailAddress") + "]");
            if (!user.has("balance")) user.put("balance", new JSONObject().put("balanceAmount", "0.00"));
            double bonus = payment.optString("bonus").isEmpty() ? 0 : Double.parseDouble(payment.optString("bonus"));
            double balance = Double.parseDouble(user.getJSONObject("balance").optString("balanceAmount", "0")) + amount + bonus;
            user.getJSONObject("balance").put("balanceAmount", String.format(java.util.Locale.US, "%.2f", balance));
        }
        return ok().put("ORDER_ID", payment.getString("ORDER_ID"));
    }

    // ---- Social feeds and the puzzle game's leaderboard ----------------------------------------

    /** GET pageid: the Facebook page's posts. */
    private Object getFacebookFeed(JSONObject q) throws JSONException {
        JSONArray posts = data("social").getJSONObject("facebookPages").optJSONArray(q.optString("pageid"));
        if (posts == null) throw new Refused("Unknown Facebook page [" + q.optString("pageid") + "]");
        return new JSONObject().put("feed", new JSONObject().put("data", posts));
    }

    /** GET screenname: the account's tweets, each with its author. */
    private Object getTwitterFeed(JSONObject q) throws JSONException {
        JSONObject account = data("social").getJSONObject("twitterAccounts").optJSONObject(q.optString("screenname"));
        if (account == null) throw new Refused("Unknown Twitter account [" + q.optString("screenname") + "]");
        JSONArray tweets = new JSONArray();
        JSONArray all = account.getJSONArray("tweets");
        for (int i = 0; i < all.length(); i++) tweets.put(copy(all.getJSONObject(i)).put("user", account.getJSONObject("user")));
        return tweets;
    }

    /** GET appid, locationid: the operator's news items. */
    private Object getRssFeed(JSONObject q) throws JSONException {
        app(q);
        location(q.optString("locationid"));
        return new JSONObject().put("rssFeed", data("social").getJSONArray("rssFeed"));
    }

    /** POST appid, email, locationid, score, localtime: keeps the score; answers the user's rank by total score, the total, and today's high score of all players. */
    private Object savePuzzleGameScore(JSONObject q) throws JSONException {
        app(q);
        JSONObject user = user(q.optString("email"));
        if (user == null) throw new Refused("Please sign in to save your score.");
        if (!q.optString("score").matches("[0-9]+")) throw new Refused("score must be a whole number");
        if (!user.has("puzzleScores")) user.put("puzzleScores", new JSONArray());
        user.getJSONArray("puzzleScores").put(new JSONObject().put("score", q.getInt("score")).put("date", q.optString("localtime")));
        JSONArray users = array("users");
        int total = 0;
        int rank = 1;
        int dailyHigh = 0;
        int[] totals = new int[users.length()];
        for (int i = 0; i < users.length(); i++) {
            JSONArray scores = list(users.getJSONObject(i), "puzzleScores");
            for (int j = 0; j < scores.length(); j++) {
                totals[i] += scores.getJSONObject(j).getInt("score");
                if (scores.getJSONObject(j).optString("date").equals(q.optString("localtime"))) dailyHigh = Math.max(dailyHigh, scores.getJSONObject(j).getInt("score"));
            }
            if (users.getJSONObject(i) == user) total = totals[i];
        }
        for (int t : totals) if (t > total) rank++;
        return ok().put("rank", String.valueOf(rank)).put("score", String.valueOf(total)).put("dailyHighScore", String.valueOf(dailyHigh));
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

    /** The request's card source: a token made by /v1/tokens or a card the user keeps. */
    private void card(JSONObject q) throws JSONException {
        String source = q.optString("source");
        if (tokens.containsKey(source)) return;
        JSONObject user = user(q.optString("email"));
        JSONArray cards = user == null ? new JSONArray() : list(user, "cards");
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).optString("id").equals(source)) return;
        }
        throw new Refused("No such card source [" + source + "]");
    }

    private JSONObject service(String locationId, String serviceId) throws JSONException {
        location(locationId);
        JSONArray all = data("carwash").getJSONArray("services");
        for (int i = 0; i < all.length(); i++) {
            JSONObject service = all.getJSONObject(i);
            if (service.optString("serviceId").equals(serviceId) && contains(service.optJSONArray("locationIds"), locationId)) return service;
        }
        throw new Refused("Unknown service id [" + serviceId + "]");
    }

    /** The program offered at the location. */
    private JSONObject programAt(String locationId, String programId) throws JSONException {
        location(locationId);
        JSONArray all = data("carwash").getJSONArray("services");
        for (int i = 0; i < all.length(); i++) {
            if (!contains(all.getJSONObject(i).optJSONArray("locationIds"), locationId)) continue;
            JSONArray programs = all.getJSONObject(i).getJSONArray("programs");
            for (int j = 0; j < programs.length(); j++) {
                if (programs.getJSONObject(j).optString("programId").equals(programId)) return programs.getJSONObject(j);
            }
        }
        throw new Refused("Unknown program id [" + programId + "]");
    }

    /** A program as the app reads it: its fields without the stand-in's extra list. */
    private static JSONObject program(JSONObject program) throws JSONException {
        JSONObject item = copy(program);
        item.remove("extraIds");
        return item;
    }

    private JSONObject extra(String extraId) throws JSONException {
        JSONArray all = data("carwash").getJSONArray("extras");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("extraId").equals(extraId)) return all.getJSONObject(i);
        }
        throw new Refused("Unknown extra id [" + extraId + "]");
    }

    private JSONObject coupon(String code, String source) throws JSONException {
        JSONArray all = data("carwash").getJSONArray("coupons");
        for (int i = 0; i < all.length(); i++) {
            JSONObject coupon = all.getJSONObject(i);
            if (coupon.optString("couponCode").equalsIgnoreCase(code.trim()) && coupon.optString("source").equals(source)) return coupon;
        }
        throw new Refused("The coupon code " + code + " is not valid.");
    }

    /** The user whose referral code the request names, not the requesting user. */
    private JSONObject referrer(JSONObject q) throws JSONException {
        JSONArray users = array("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            JSONObject code = user.optJSONObject("referralcode");
            if (code != null && code.optString("referralCode").equalsIgnoreCase(q.optString("referralcode").trim())) {
                if (user.optString("email").equalsIgnoreCase(q.optString("email"))) throw new Refused("You cannot use your own referral code.");
                return user;
            }
        }
        throw new Refused("The referral code " + q.optString("referralcode") + " is not valid.");
    }

    /** The bay of the request's QR code id at its location. */
    private JSONObject bay(JSONObject q) throws JSONException {
        JSONArray bays = data("carwash").getJSONArray("bays");
        for (int i = 0; i < bays.length(); i++) {
            JSONObject bay = bays.getJSONObject(i);
            if (bay.optString("qrCodeId").equals(q.optString("qrcodeid")) && bay.optString("locationId").equals(q.optString("locationid"))) return bay;
        }
        throw new Refused("This QR code is not a wash bay at " + location(q.optString("locationid")).optString("locationName") + ".");
    }

    private static JSONObject order(JSONObject user, String orderId) throws JSONException {
        JSONArray orders = list(user, "orders");
        for (int i = 0; i < orders.length(); i++) {
            if (!orderId.isEmpty() && orders.getJSONObject(i).optString("orderId").equals(orderId)) return orders.getJSONObject(i);
        }
        return null;
    }

    private static boolean luhn(String number) {
        if (!number.matches("[0-9]{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static JSONObject stripeError(String code, String param, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("type", "card_error").put("code", code).put("param", param).put("message", message));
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
            return new JSONObject().put("error", true).put("errorMessage", message).put("responseMessage", message);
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

    private interface Pixels {
        int rgb(int x, int y);
    }

    private static byte[] png(String name, int size) throws IOException {
        CRC32 hash = new CRC32();
        hash.update(name.getBytes(StandardCharsets.UTF_8));
        long rgb = hash.getValue();
        return png(size, (x, y) -> (int) rgb);
    }

    private static byte[] png(int size, Pixels colour) throws IOException {
        byte[] pixels = new byte[size * (1 + 3 * size)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int i = y * (1 + 3 * size) + 1 + 3 * x;
                int rgb = colour.rgb(x, y);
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
