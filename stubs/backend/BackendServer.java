// Stand-in for the app's web back end (the real one cannot be had): a small in-memory HTTP server
// that answers the controllers the app calls (login, patients, events, tasks, agenda, charts): each
// takes the form fields the app posts, keeps its records in memory and answers with the JSON the app
// reads (see the README). JDK 17 only. Run from the repo root: java stubs/backend/BackendServer.java
// or call backend.BackendServer.start() in-process. Port from config.properties (server_url).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    // ---- configuration and lifecycle ----

    private static final Object LOCK = new Object();
    private static HttpServer server;
    private static final String VERSIONS = "backend.stand-in.versions";
    private static final String DATABASE_DOWN = "backend.stand-in.database-down";

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("BackendServer on port " + port());
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; returns quietly when the port is already served. */
    public static synchronized void start() {
        if (server != null) return;
        loadReference();
        int port = port();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.createContext("/", BackendServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread so the dispatcher thread is a daemon too and an
            // in-process start does not keep the JVM alive.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException e) {
            // Already served (e.g. by another BackendServer): nothing to do.
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("backend stand-in cannot start on port " + port, e);
        }
    }

    /**
     * Version numbers behind system_alerts (defaults 0 and 13). Kept in a system property: each
     * Robolectric sandbox loads its own copy of this class, and only the copy that bound the port answers.
     */
    public static void setVersions(int minimumWorkingVersion, int latestVersion) {
        System.setProperty(VERSIONS, minimumWorkingVersion + "," + latestVersion);
    }

    /** Test control: while down, every request is answered with ERROR_DB. A system property too, as above. */
    public static void setDatabaseDown(boolean down) {
        System.setProperty(DATABASE_DOWN, String.valueOf(down));
    }

    /** The push token stored by login/saveTokenPush for a tutor, or null. A system property too, as above. */
    public static String pushTokenOf(String tutorId) {
        return System.getProperty("backend.push_token." + tutorId);
    }

    static int port() {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Path.of("config.properties"))) {
            p.load(r);
            int port = URI.create(p.getProperty("server_url", "").trim()).getPort();
            return port > 0 ? port : 8089;
        } catch (Exception e) {
            return 8089;
        }
    }

    // ---- data (in memory) ----

    static class Tutor {
        int id;
        String idTemp = "", idOauth = "", fullName = "", email = "", password = "", urlAvatar = "";
        String platform = "0", token = "";

        boolean isGuest() {
            return !platform.equals("1") && !platform.equals("2") && !platform.equals("3");
        }
    }

    static class Child {
        int id, owner, fType, mType;
        String fullName = "", surname = "", dateBirth = "", sex = "0", icon = "", fHeight = "", mHeight = "", code = "";
        Set<Integer> linked = new LinkedHashSet<>();
    }

    static class Measure {
        int id, child, heightType, weightType, headType;
        String height = "", weight = "", head = "", date = "", dateBy = "DATE", comments = "";
        Integer sentMonths, sentWeeks;
        // computed by recompute()
        int months, weeks, aHeight, aWeight, aHead, aImc, aGv;
        double hCm, wKg, hcCm, bmi;
        String imc = "", gv = "", avgHeight = "", avgWeight = "", avgHead = "", avgImc = "", avgGv = "";
    }

    static class Appt {
        int id, child, tutor, minutes, idNotification;
        LocalDateTime date;
        String title = "", description = "", doctor = "", location = "", isVaccine = "0";
    }

    // Ids only grow, so insertion order is id order.
    static final Map<Integer, Tutor> tutors = new LinkedHashMap<>();
    static final Map<Integer, Child> children = new LinkedHashMap<>();
    static final Map<Integer, Measure> measures = new LinkedHashMap<>();
    static final Map<Integer, Appt> appts = new LinkedHashMap<>();
    static final Map<String, Integer> guestByDevice = new HashMap<>();
    static int nextId = 1;
    static final SecureRandom RANDOM = new SecureRandom();

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // ---- HTTP ----

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String code) {
            super(code, null, false, false);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String json;
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            try (InputStream in = ex.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
            String controller = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, Object> r0;
            synchronized (LOCK) {
                try {
                    r0 = dispatch(controller, p.getOrDefault("action", ""), p);
                } catch (Fail f) {
                    r0 = obj("error", 1, "msg", f.getMessage());
                }
            }
            json = toJson(List.of(r0));
        } catch (RuntimeException e) {
            json = toJson(List.of(obj("error", 1, "msg", "ERROR_DB")));
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static Map<String, Object> dispatch(String controller, String action, Map<String, String> p) {
        if (Boolean.getBoolean(DATABASE_DOWN)) throw new Fail("ERROR_DB");
        if (controller.equals("login") && !action.equals("saveTokenPush")) return login(action, p);
        Tutor t = auth(p);
        switch (controller + "/" + action) {
            case "login/saveTokenPush":
                System.setProperty("backend.push_token." + t.id, p.getOrDefault("token_push", ""));
                return ok(obj("id", t.id));
            case "patients/createPatient": return createPatient(t, p);
            case "patients/delete": return deletePatient(t, p);
            case "patients/deleteLink": return deleteLink(t, p);
            case "patients/joinByCode": return joinByCode(t, p);
            case "tasks/save": return saveMeasure(t, p);
            case "tasks/detail": return ok(episode(visibleMeasure(t, first(p, "id_event", "id"))));
            case "events/fetch": return fetchEpisodes(t);
            case "events/delete": return deleteMeasure(t, p);
            case "agenda/save": return saveAppt(t, p);
            case "agenda/fetch": return fetchAgenda(t, p);
            case "agenda/delete": return deleteAppt(t, p);
            case "charts/chartHeight": return chart(t, p, "height");
            case "charts/chartWeight": return chart(t, p, "weight");
            case "charts/chartHead": return chart(t, p, "head");
            case "charts/chartGrowthVelocity": return chart(t, p, "velocity");
            case "charts/chartIMC": return chart(t, p, "bmi");
            default: throw new Fail("ERROR_ACTION");
        }
    }

    /** The caller from id_tutor (or id_member) and token; ERROR_AUTH when they do not match. */
    static Tutor auth(Map<String, String> p) {
        Tutor t = tutorById(first(p, "id_tutor", "id_member"));
        if (t == null || t.token.isEmpty() || !t.token.equals(p.getOrDefault("token", ""))) throw new Fail("ERROR_AUTH");
        return t;
    }

    static Map<String, Object> ok(Object data) {
        return obj("error", 0, "msg", "", "data", data);
    }

    /** A success reply that also carries the caller's children (patients/* and agenda/fetch). */
    static Map<String, Object> okWithChildren(Tutor t, Object data) {
        Map<String, Object> r = ok(data);
        r.put("children", childrenOf(t));
        return r;
    }

    // ---- controller login ----

    static Map<String, Object> login(String action, Map<String, String> p) {
        switch (action) {
            case "saveGuest": {
                String device = p.getOrDefault("id_device", "");
                Tutor g = device.isEmpty() ? null : tutorById(String.valueOf(guestByDevice.get(device)));
                if (g == null || !g.isGuest()) {
                    g = newTutor();
                    if (!device.isEmpty()) guestByDevice.put(device, g.id);
                }
                return ok(tutorData(g, p));
            }
            case "login": {
                String email = p.getOrDefault("email", "").trim();
                String idOauth = p.getOrDefault("id_oauth", "").trim();
                Tutor t = null;
                if (!email.isEmpty()) {
                    Tutor byMail = tutorByEmail(email);
                    if (byMail != null && (byMail.platform.equals("1") || byMail.platform.equals("2")))
                        throw new Fail(byMail.platform.equals("1") ? "ERROR_ACCOUNT_FACEBOOK" : "ERROR_ACCOUNT_GPLUS");
                    if (byMail != null && byMail.password.equals(p.getOrDefault("password", ""))) t = byMail;
                } else if (!idOauth.isEmpty()) {
                    t = tutors.values().stream().filter(x -> x.idOauth.equals(idOauth)).findFirst().orElse(null);
                }
                if (t == null) throw new Fail("ERROR_AUTH");
                adoptGuest(p.get("id"), t);
                return ok(tutorData(t, p));
            }
            case "save": {
                String email = p.getOrDefault("email", "").trim();
                if (email.isEmpty()) throw new Fail("ERROR_MAIL");
                if (tutorByEmail(email) != null) throw new Fail("ERROR_MAIL");
                Tutor t = guestOrNew(p);
                t.email = email;
                t.password = p.getOrDefault("password", "");
                t.fullName = p.getOrDefault("full_name", "").trim();
                t.platform = "3";
                return ok(tutorData(t, p));
            }
            case "saveOauth": {
                String idOauth = p.getOrDefault("id_oauth", "").trim();
                String platform = p.getOrDefault("platform_oauth", "");
                if (idOauth.isEmpty() || !(platform.equals("1") || platform.equals("2"))) throw new Fail("ERROR_AUTH");
                Tutor t = tutors.values().stream().filter(x -> x.idOauth.equals(idOauth) && x.platform.equals(platform))
                        .findFirst().orElse(null);
                String email = p.getOrDefault("email", "").trim();
                if (t == null) {
                    Tutor byMail = email.isEmpty() ? null : tutorByEmail(email);
                    if (byMail != null) {
                        throw new Fail(byMail.platform.equals("1") ? "ERROR_ACCOUNT_FACEBOOK"
                                : byMail.platform.equals("2") ? "ERROR_ACCOUNT_GPLUS" : "ERROR_MAIL");
                    }
                    t = guestOrNew(p);
                    t.idOauth = idOauth;
                    t.platform = platform;
                    t.email = email;
                } else {
                    adoptGuest(p.get("id"), t);
                }
                if (!p.getOrDefault("full_name", "").isBlank()) t.fullName = p.get("full_name").trim();
                if (!p.getOrDefault("url_avatar", "").isBlank()) t.urlAvatar = p.get("url_avatar").trim();
                return ok(tutorData(t, p));
            }
            case "recovery": {
                Tutor t = tutorByEmail(p.getOrDefault("email", "").trim());
                if (t == null) throw new Fail("ERROR_AUTH");
                if (t.platform.equals("1") || t.platform.equals("2")) throw new Fail("ERROR_OAUTH_RECOVERY");
                String pw = p.getOrDefault("recovery_password", "");
                if (pw.isEmpty()) throw new Fail("ERROR_PASSWORD");
                t.password = pw;
                return ok(obj("email", t.email));
            }
            case "changePassword": {
                Tutor t = tutorById(p.get("id"));
                if (t == null) throw new Fail("ERROR_AUTH");
                if (!t.password.equals(p.getOrDefault("current_password", ""))) throw new Fail("ERROR_PASSWORD");
                String pw = p.getOrDefault("new_password", "");
                if (pw.isEmpty()) throw new Fail("ERROR_PASSWORD");
                t.password = pw;
                return ok(obj("id", t.id));
            }
            default:
                throw new Fail("ERROR_ACTION");
        }
    }

    static Tutor newTutor() {
        Tutor t = new Tutor();
        t.id = nextId++;
        t.idTemp = String.valueOf(t.id);
        t.token = randomText("abcdef0123456789", 32);
        tutors.put(t.id, t);
        return t;
    }

    /** The guest named by id (or id_temp) that sign-up turns into an account; a new tutor otherwise. */
    static Tutor guestOrNew(Map<String, String> p) {
        for (String key : new String[]{"id", "id_temp"}) {
            Tutor g = tutorById(p.get(key));
            if (g != null && g.isGuest()) return g;
        }
        return newTutor();
    }

    /** A guest that logs in to an existing account hands it its children and appointments. */
    static void adoptGuest(String guestId, Tutor account) {
        Tutor g = tutorById(guestId);
        if (g == null || g == account || !g.isGuest()) return;
        for (Child c : children.values()) {
            if (c.owner == g.id) c.owner = account.id;
            if (c.linked.remove(g.id)) c.linked.add(account.id);
            c.linked.remove(c.owner);
        }
        for (Appt a : appts.values()) if (a.tutor == g.id) a.tutor = account.id;
    }

    static Map<String, Object> tutorData(Tutor t, Map<String, String> p) {
        Map<String, Object> d = obj("id", String.valueOf(t.id), "id_temp", t.idTemp, "id_oauth", t.idOauth,
                "full_name", t.fullName, "email", t.email, "url_avatar", t.urlAvatar,
                "platform_oauth", t.platform, "token", t.token, "children", childrenOf(t));
        String version = p.getOrDefault("version_code", "").trim();
        if (!version.isEmpty()) {
            String[] versions = System.getProperty(VERSIONS, "0,13").split(",");
            int minimumWorking = Integer.parseInt(versions[0]), latest = Integer.parseInt(versions[1]);
            int v = toInt(version, latest);
            if (v < minimumWorking) d.put("system_alerts", obj("type", "UPDATE_ERROR"));
            else if (v < latest) d.put("system_alerts", obj("type", "UPDATE_INFO"));
        }
        return d;
    }

    static Tutor tutorById(String id) {
        Integer i = parseId(id);
        return i == null ? null : tutors.get(i);
    }

    static Tutor tutorByEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        return tutors.values().stream().filter(x -> x.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    // ---- controller patients ----

    static Map<String, Object> createPatient(Tutor t, Map<String, String> p) {
        String id = p.getOrDefault("id", "").trim();
        Child c;
        if (id.isEmpty() || id.equals("0")) {
            c = new Child();
            c.id = nextId++;
            c.owner = t.id;
            c.code = newCode();
        } else {
            c = children.get(parseId(id));
            if (c == null || c.owner != t.id) throw new Fail("ERROR_NO_TUTOR");
        }
        String name = p.getOrDefault("full_name", "").trim();
        String birth = p.getOrDefault("date_birth", "").trim();
        if (name.isEmpty() || parseDate(birth) == null) throw new Fail("ERROR_DATA");
        c.fullName = name;
        c.surname = p.getOrDefault("surname", "").trim();
        c.dateBirth = birth.substring(0, 10);
        c.sex = "1".equals(p.get("sex")) ? "1" : "0";
        c.icon = p.getOrDefault("icon", "").isBlank() ? "baby1100" : p.get("icon").trim();
        c.fHeight = p.getOrDefault("f_height", "").trim();
        c.mHeight = p.getOrDefault("m_height", "").trim();
        c.fType = toInt(p.get("f_height_type"), 0);
        c.mType = toInt(p.get("m_height_type"), 0);
        children.put(c.id, c);
        recompute(c);
        return okWithChildren(t, childRecord(c, t));
    }

    static Map<String, Object> deletePatient(Tutor t, Map<String, String> p) {
        Child c = visibleChild(t, p.get("id"));
        if (c.owner == t.id) {
            children.remove(c.id);
            measures.values().removeIf(m -> m.child == c.id);
            appts.values().removeIf(a -> a.child == c.id);
        } else {
            c.linked.remove(t.id);
        }
        return okWithChildren(t, obj("id", c.id));
    }

    static Map<String, Object> deleteLink(Tutor t, Map<String, String> p) {
        Child c = children.get(parseId(p.get("id")));
        if (c == null || c.owner != t.id) throw new Fail("ERROR_NO_TUTOR");
        Integer other = parseId(p.get("id_tutor_linked"));
        if (other == null || !c.linked.remove(other)) throw new Fail("ERROR_NO_USER");
        return okWithChildren(t, childRecord(c, t));
    }

    static Map<String, Object> joinByCode(Tutor t, Map<String, String> p) {
        String code = p.getOrDefault("code", "").trim().toUpperCase(Locale.ROOT);
        Child c = children.values().stream().filter(x -> !code.isEmpty() && x.code.equals(code)).findFirst().orElse(null);
        if (c == null) throw new Fail("ERROR_NO_USER");
        if (c.owner == t.id || c.linked.contains(t.id)) throw new Fail("ERROR_ALREADY_ASSIGNED");
        c.linked.add(t.id);
        return okWithChildren(t, childRecord(c, t));
    }

    static String newCode() {
        String code;
        do {
            code = randomText("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 6);
        } while (codeUsed(code));
        return code;
    }

    static boolean codeUsed(String code) {
        for (Child c : children.values()) if (c.code.equals(code)) return true;
        return false;
    }

    static List<Child> visibleChildren(Tutor t) {
        List<Child> list = new ArrayList<>();
        for (Child c : children.values()) if (c.owner == t.id || c.linked.contains(t.id)) list.add(c);
        return list;
    }

    static List<Object> childrenOf(Tutor t) {
        List<Object> list = new ArrayList<>();
        for (Child c : visibleChildren(t)) list.add(childRecord(c, t));
        return list;
    }

    static Child visibleChild(Tutor t, String id) {
        Child c = children.get(parseId(id));
        if (c == null || (c.owner != t.id && !c.linked.contains(t.id))) throw new Fail("ERROR_NO_TUTOR");
        return c;
    }

    static Map<String, Object> childRecord(Child c, Tutor viewer) {
        boolean master = c.owner == viewer.id;
        List<Object> linked = new ArrayList<>();
        if (master) {
            for (int id : c.linked) {
                Tutor o = tutors.get(id);
                if (o != null) linked.add(obj("id", o.id, "full_name", o.fullName, "email", o.email, "id_patient", c.id));
            }
        }
        return obj("id", c.id, "full_name", c.fullName, "surname", c.surname, "date_birth", c.dateBirth,
                "date_birth_params", c.dateBirth, "sex", c.sex, "icon", c.icon,
                "f_height", c.fHeight, "m_height", c.mHeight, "f_height_type", c.fType, "m_height_type", c.mType,
                "target_height", targetHeight(c), "is_master", master ? "1" : "0", "links", c.linked.size(),
                "users_linked", linked, "code", c.code, "id_tutor", c.owner);
    }

    /** Mid-parental height in cm: (father + mother +/- 13) / 2; 0 when a height is missing. */
    static int targetHeight(Child c) {
        double f = toCm(num(c.fHeight), c.fType), m = toCm(num(c.mHeight), c.mType);
        if (f <= 0 || m <= 0) return 0;
        return (int) Math.round((f + m + (c.sex.equals("1") ? -13 : 13)) / 2);
    }

    // ---- controllers tasks and events (growth measurements) ----

    static Map<String, Object> saveMeasure(Tutor t, Map<String, String> p) {
        Child c = visibleChild(t, p.get("id_user"));
        Integer id = parseId(first(p, "id", "id_event"));
        Measure m;
        if (id != null && id > 0) {
            m = visibleMeasure(t, String.valueOf(id));
        } else {
            m = new Measure();
            m.id = nextId++;
        }
        Child old = children.get(m.child);
        m.child = c.id;
        m.height = measureText(p.get("height"));
        m.weight = measureText(p.get("weight"));
        m.head = measureText(p.get("head_circumference"));
        m.heightType = toInt(p.get("height_type"), 0);
        m.weightType = toInt(p.get("weight_type"), 0);
        m.headType = toInt(p.get("head_circumference_type"), 0);
        LocalDate date = parseDate(p.get("date_init"));
        m.date = (date == null ? LocalDate.now() : date).toString();
        m.dateBy = p.getOrDefault("date_by", "").isBlank() ? "DATE" : p.get("date_by").trim();
        m.comments = p.getOrDefault("comments", "");
        m.sentMonths = parseInt(p.get("check_month"));
        m.sentWeeks = parseInt(p.get("check_week"));
        measures.put(m.id, m);
        recompute(c);
        if (old != null && old != c) recompute(old);
        return ok(obj("id", m.id));
    }

    static Map<String, Object> deleteMeasure(Tutor t, Map<String, String> p) {
        Measure m = visibleMeasure(t, first(p, "id_event", "id_task", "id"));
        measures.remove(m.id);
        recompute(children.get(m.child));
        return ok(obj("id", m.id));
    }

    static Measure visibleMeasure(Tutor t, String id) {
        Measure m = measures.get(parseId(id));
        if (m == null) throw new Fail("ERROR_NOT_FOUND");
        visibleChild(t, String.valueOf(m.child));
        return m;
    }

    static Map<String, Object> fetchEpisodes(Tutor t) {
        List<Measure> list = new ArrayList<>();
        for (Child c : visibleChildren(t)) list.addAll(measuresOf(c));
        list.sort(Comparator.comparing((Measure m) -> m.date).thenComparingInt(m -> m.id).reversed());
        List<Object> data = new ArrayList<>();
        for (Measure m : list) data.add(episode(m));
        return okWithChildren(t, data);
    }

    static List<Measure> measuresOf(Child c) {
        List<Measure> list = new ArrayList<>();
        for (Measure m : measures.values()) if (m.child == c.id) list.add(m);
        list.sort(Comparator.comparing((Measure m) -> m.date).thenComparingInt(m -> m.id));
        return list;
    }

    static Map<String, Object> episode(Measure m) {
        Child c = children.get(m.child);
        return obj("id", m.id, "id_event", m.id, "id_task", m.id, "id_user", String.valueOf(c.id),
                "name_patient", c.fullName, "full_name_patient", (c.fullName + " " + c.surname).trim(), "icon", c.icon,
                "date_by", m.dateBy, "check_month", m.months, "check_week", m.weeks, "date_init", m.date,
                "height", m.height, "weight", m.weight, "head_circumference", m.head,
                "height_type", m.heightType, "weight_type", m.weightType, "head_circumference_type", m.headType,
                "imc", m.imc, "growth_velocity", m.gv, "comments", m.comments,
                "count_alerts", countAlerts(m), "alert_height", m.aHeight, "alert_weight", m.aWeight,
                "alert_head_circumference", m.aHead, "alert_imc", m.aImc, "alert_growth_velocity", m.aGv,
                "average_height", m.avgHeight, "average_weight", m.avgWeight,
                "average_head_circumference", m.avgHead, "average_imc", m.avgImc,
                "average_growth_velocity", m.avgGv);
    }

    static int countAlerts(Measure m) {
        int n = 0;
        for (int a : new int[]{m.aHeight, m.aWeight, m.aHead, m.aImc, m.aGv}) if (a != 0) n++;
        return n;
    }

    /**
     * Recomputes a child's measurements in date order: age, values in cm/kg, BMI, growth velocity
     * from the previous measurement with a height, alerts against the WHO reference and the P50s.
     */
    static void recompute(Child c) {
        if (c == null) return;
        int sex = c.sex.equals("1") ? 1 : 0;
        LocalDate birth = parseDate(c.dateBirth);
        List<Measure> list = measuresOf(c);
        for (Measure m : list) {
            LocalDate date = parseDate(m.date);
            m.months = m.sentMonths != null ? m.sentMonths
                    : birth == null || date == null ? 0 : (int) Period.between(birth, date).toTotalMonths();
            if (m.sentWeeks != null && m.sentWeeks > 0) m.weeks = m.sentWeeks;
            else if (m.dateBy.equals("DATE") && birth != null && date != null) m.weeks = (int) (ChronoUnit.DAYS.between(birth, date) / 7);
            else m.weeks = (int) Math.round(m.months * WEEKS_PER_YEAR / 12);
            double age = m.months;
            m.hCm = toCm(num(m.height), m.heightType);
            m.wKg = num(m.weight) * (m.weightType == 1 ? 0.45359237 : 1);
            m.hcCm = toCm(num(m.head), m.headType);
            m.bmi = m.hCm > 0 && m.wKg > 0 ? m.wKg / Math.pow(m.hCm / 100, 2) : 0;
            m.imc = m.bmi > 0 ? String.format(Locale.ROOT, "%.2f", m.bmi) : "";
            m.aHeight = alert(m.hCm, sex, HEIGHT, age);
            m.aWeight = alert(m.wKg, sex, WEIGHT, age);
            m.aHead = alert(m.hcCm, sex, HEAD, age);
            m.aImc = m.bmi <= 0 ? 0 : m.bmi < ref(sex, BMI, P3, age) ? 1
                    : m.bmi > ref(sex, BMI, P97, age) ? 3 : m.bmi > ref(sex, BMI, P85, age) ? 2 : 0;
            m.avgHeight = fmt(ref(sex, HEIGHT, P50, age));
            m.avgWeight = fmt(ref(sex, WEIGHT, P50, age));
            m.avgHead = fmt(ref(sex, HEAD, P50, age));
            m.avgImc = fmt(ref(sex, BMI, P50, age));
            m.avgGv = fmt(velocity(sex, 1, age, age));
            m.gv = "";
            m.aGv = 0;
            Measure prev = null;
            for (Measure o : list.subList(0, list.indexOf(m))) if (o.hCm > 0 && o.date.compareTo(m.date) < 0) prev = o;
            if (m.hCm > 0 && prev != null && date != null) {
                long days = ChronoUnit.DAYS.between(parseDate(prev.date), date);
                if (days > 0) {
                    double gv = (m.hCm - prev.hCm) * 365.25 / days;
                    m.gv = fmt(gv);
                    double from = exactAge(birth, parseDate(prev.date), prev.months), to = exactAge(birth, date, m.months);
                    m.avgGv = fmt(velocity(sex, 1, from, to));
                    m.aGv = gv < velocity(sex, 0, from, to) ? 1 : gv > velocity(sex, 2, from, to) ? 2 : 0;
                }
            }
        }
    }

    /** Age in fractional months from the dates (30.4375 days a month), else the whole months. */
    static double exactAge(LocalDate birth, LocalDate date, int months) {
        return birth == null || date == null ? months : ChronoUnit.DAYS.between(birth, date) / 30.4375;
    }

    static int alert(double value, int sex, int measure, double age) {
        if (value <= 0) return 0;
        return value < ref(sex, measure, P3, age) ? 1 : value > ref(sex, measure, P97, age) ? 2 : 0;
    }

    // ---- controller agenda ----

    static Map<String, Object> saveAppt(Tutor t, Map<String, String> p) {
        Child c = visibleChild(t, p.get("id_user"));
        Integer id = parseId(p.get("id"));
        Appt a;
        if (id != null && id > 0) {
            a = visibleAppt(t, String.valueOf(id));
        } else {
            a = new Appt();
            a.id = nextId++;
            a.tutor = t.id;
        }
        LocalDateTime date = parseDateTime(p.get("date_init"));
        if (date == null) throw new Fail("ERROR_DATA");
        a.child = c.id;
        a.date = date;
        a.title = p.getOrDefault("title", "").trim();
        a.description = p.getOrDefault("description", "");
        a.doctor = p.getOrDefault("doctor_name", "");
        a.location = p.getOrDefault("location", "");
        a.isVaccine = "1".equals(p.get("is_vaccine")) ? "1" : "0";
        a.minutes = Math.max(0, toInt(p.get("notification_minutes"), 0));
        a.idNotification = toInt(p.get("id_notification"), 0);
        appts.put(a.id, a);
        return ok(obj("id", a.id));
    }

    static Map<String, Object> deleteAppt(Tutor t, Map<String, String> p) {
        Appt a = visibleAppt(t, first(p, "id", "id_event"));
        appts.remove(a.id);
        return ok(obj("id", a.id));
    }

    static Appt visibleAppt(Tutor t, String id) {
        Appt a = appts.get(parseId(id));
        if (a == null) throw new Fail("ERROR_NOT_FOUND");
        visibleChild(t, String.valueOf(a.child));
        return a;
    }

    static final Pattern FILTER_ENTRY = Pattern.compile("\"([^\"]*)\"\\s*:\\s*\"?([^,}\"]*)");

    static Map<String, Object> fetchAgenda(Tutor t, Map<String, String> p) {
        LocalDate from = parseDate(p.get("date_init_filter"));
        LocalDate to = parseDate(p.get("date_fin_filter"));
        int type = toInt(p.get("type_filter"), 0);
        String text = p.getOrDefault("by_text", "").trim().toLowerCase(Locale.ROOT);
        Set<Integer> only = new LinkedHashSet<>();
        Matcher mt = FILTER_ENTRY.matcher(p.getOrDefault("id_users_filter", ""));
        while (mt.find()) {
            String v = mt.group(2).trim();
            if (parseId(mt.group(1)) != null && !v.equals("0") && !v.equals("false")) only.add(parseId(mt.group(1)));
        }
        Set<Integer> visible = new LinkedHashSet<>();
        for (Child c : visibleChildren(t)) visible.add(c.id);
        List<Appt> list = new ArrayList<>();
        for (Appt a : appts.values()) {
            LocalDate day = a.date.toLocalDate();
            if (!visible.contains(a.child) || (!only.isEmpty() && !only.contains(a.child))) continue;
            if ((from != null && day.isBefore(from)) || (to != null && day.isAfter(to))) continue;
            if ((type == 1 && !a.isVaccine.equals("0")) || (type == 2 && !a.isVaccine.equals("1"))) continue;
            if (!text.isEmpty() && !(a.title + "\n" + a.description + "\n" + a.doctor + "\n" + a.location)
                    .toLowerCase(Locale.ROOT).contains(text)) continue;
            list.add(a);
        }
        list.sort(Comparator.comparing((Appt a) -> a.date).thenComparingInt(a -> a.id));
        List<Object> data = new ArrayList<>();
        for (Appt a : list) {
            Child c = children.get(a.child);
            data.add(obj("id", a.id, "id_user", String.valueOf(c.id), "full_name", c.fullName, "surname", c.surname,
                    "date_birth", c.dateBirth, "date_init", a.date.format(DATE_TIME), "title", a.title,
                    "description", a.description, "doctor_name", a.doctor, "location", a.location,
                    "is_vaccine", a.isVaccine, "notification_minutes", a.minutes, "id_notification", a.idNotification,
                    "status", 0, "date_notification", a.date.minusMinutes(a.minutes).format(DATE_TIME),
                    "id_tutor", a.tutor));
        }
        return okWithChildren(t, data);
    }

    // ---- controller charts ----

    static Map<String, Object> chart(Tutor t, Map<String, String> p, String kind) {
        String id = p.getOrDefault("id_user", "").trim();
        Child c;
        if (id.isEmpty() || id.equals("-1")) {
            List<Child> mine = visibleChildren(t);
            if (mine.isEmpty()) throw new Fail("ERROR_NO_TASKS");
            c = mine.get(0);
        } else {
            c = visibleChild(t, id);
        }
        int sex = c.sex.equals("1") ? 1 : 0;
        boolean byWeek = "BY_WEEK".equals(p.get("date_by"));
        String key = byWeek ? "week" : "month";
        int maxX = byWeek ? 13 : 60;

        List<Object> user = new ArrayList<>(), alerts = new ArrayList<>();
        boolean any = false;
        for (Measure m : measuresOf(c)) {
            double v;
            int alert;
            switch (kind) {
                case "height": v = m.hCm; alert = m.aHeight; break;
                case "weight": v = m.wKg; alert = m.aWeight; break;
                case "head": v = m.hcCm; alert = m.aHead; break;
                case "bmi": v = m.bmi; alert = m.aImc; break;
                default: v = num(m.gv); alert = m.aGv;
            }
            if (kind.equals("velocity") ? m.gv.isEmpty() : v <= 0) continue;
            any = true;
            int x = byWeek ? m.weeks : m.months;
            if (x < 0 || x > maxX) continue;
            Map<String, Object> point = obj("pValue", fmt(v), key, x);
            user.add(point);
            if (alert != 0) alerts.add(point);
        }
        if (!any) throw new Fail("ERROR_NO_TASKS");

        Map<String, Object> data = new LinkedHashMap<>();
        String[] names = kind.equals("bmi") ? new String[]{"p3", "p50", "p85", "p95", "p97"} : new String[]{"p3", "p50", "p97"};
        int measure = kind.equals("height") ? HEIGHT : kind.equals("weight") ? WEIGHT : kind.equals("head") ? HEAD : BMI;
        for (String name : names) {
            int pct = List.of("p3", "p50", "p85", "p95", "p97").indexOf(name);
            List<Object> curve = new ArrayList<>();
            for (int x = 0; x <= maxX; x++) {
                double months = byWeek ? x * 12 / WEEKS_PER_YEAR : x;
                double v = kind.equals("velocity") ? velocity(sex, pct == P3 ? 0 : pct == P50 ? 1 : 2, months, months)
                        : ref(sex, measure, pct, months);
                curve.add(obj(name, fmt(v), key, x));
            }
            data.put(name, curve);
        }
        data.put("user_values", List.of(obj("name", c.fullName, "date_by", key, "date_by_real", key,
                "dUser", user, "dUserAlert", alerts)));
        return ok(data);
    }

    // ---- WHO reference (stubs/backend/who_growth.csv) ----

    static final int HEIGHT = 0, WEIGHT = 1, HEAD = 2, BMI = 3;
    static final int P3 = 0, P50 = 1, P85 = 2, P95 = 3, P97 = 4;
    static final double WEEKS_PER_YEAR = 52.18;
    /** [sex 0 boy / 1 girl][measure][month 0..60][p3, p50, p85, p95, p97] */
    static double[][][][] reference;
    /** [sex][p3, p50, p97][month 0..60] length-equivalent height curves for growth velocity. */
    static double[][][] lengthEq;

    static synchronized void loadReference() {
        if (reference != null) return;
        Path csv = Path.of("stubs/backend/who_growth.csv");
        if (!Files.exists(csv)) csv = Path.of("who_growth.csv");
        double[][][][] r = new double[2][4][61][5];
        try {
            List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.isBlank() || line.startsWith("#") || line.startsWith("sex,")) continue;
                String[] f = line.split(",", -1);
                int measure = List.of("height", "weight", "head", "bmi").indexOf(f[1]);
                for (int i = 0; i < 5; i++) {
                    r[Integer.parseInt(f[0])][measure][Integer.parseInt(f[2])][i] = f[3 + i].isEmpty() ? 0 : Double.parseDouble(f[3 + i]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + csv.toAbsolutePath(), e);
        }
        // Growth velocity reference, derived from the height table: the P3/P50/P97 velocity over an
        // age interval [a, b] is the rise of the matching height percentile curve over that interval,
        // in cm/year. Alerts use the interval between the child's two measurements; curves and
        // averages at one age use the 2 months around it (month-to-month x12, smoothed). Standing
        // heights (24 months on) get +0.7 cm so they match recumbent length across the switch.
        double[][][] len = new double[2][3][61];
        int[] pcts = {P3, P50, P97};
        for (int sex = 0; sex < 2; sex++)
            for (int i = 0; i < 3; i++)
                for (int m = 0; m <= 60; m++) len[sex][i][m] = r[sex][HEIGHT][m][pcts[i]] + (m >= 24 ? 0.7 : 0);
        lengthEq = len;
        reference = r;
    }

    /** A reference value at a (fractional) age in months, clamped to 0..60, linearly interpolated. */
    static double ref(int sex, int measure, int pct, double months) {
        double[] table = new double[61];
        for (int m = 0; m <= 60; m++) table[m] = reference[sex][measure][m][pct];
        return interpolate(table, months);
    }

    static double interpolate(double[] byMonth, double months) {
        double m = Math.max(0, Math.min(60, months));
        int lo = (int) Math.floor(m), hi = Math.min(60, lo + 1);
        return byMonth[lo] + (byMonth[hi] - byMonth[lo]) * (m - lo);
    }

    /** Growth velocity reference in cm/year (0 = P3, 1 = P50, 2 = P97) between two ages in months. */
    static double velocity(int sex, int which, double fromMonths, double toMonths) {
        double a = Math.max(0, Math.min(60, fromMonths)), b = Math.max(0, Math.min(60, toMonths));
        if (b - a < 2) {
            double mid = Math.max(1, Math.min(59, (a + b) / 2));
            a = mid - 1;
            b = mid + 1;
        }
        double[] v = new double[3];
        for (int i = 0; i < 3; i++) v[i] = (interpolate(lengthEq[sex][i], b) - interpolate(lengthEq[sex][i], a)) * 12 / (b - a);
        java.util.Arrays.sort(v);
        return v[which];
    }

    // ---- small helpers ----

    static String first(Map<String, String> p, String... keys) {
        for (String k : keys) {
            String v = p.get(k);
            if (v != null && !v.isBlank() && !v.trim().equals("0")) return v.trim();
        }
        return null;
    }

    static Integer parseId(String s) {
        Integer i = parseInt(s);
        return i == null || i <= 0 ? null : i;
    }

    static Integer parseInt(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(s.trim().replace(',', '.'));
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    static int toInt(String s, int def) {
        Integer i = parseInt(s);
        return i == null ? def : i;
    }

    /** A measure as text with a decimal point; "" when empty. */
    static String measureText(String s) {
        return s == null ? "" : s.trim().replace(',', '.');
    }

    static double num(String s) {
        try {
            double d = Double.parseDouble(s.trim().replace(',', '.'));
            return Double.isFinite(d) ? d : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Height units of the app: 0 cm, 1 ft, 2 in. */
    static double toCm(double v, int type) {
        return type == 1 ? v * 30.48 : type == 2 ? v * 2.54 : v;
    }

    /** Up to 2 decimals, at least 1, with a dot. */
    static String fmt(double v) {
        BigDecimal b = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return (b.scale() < 1 ? b.setScale(1) : b).toPlainString();
    }

    static LocalDate parseDate(String s) {
        try {
            return LocalDate.parse(s.trim().substring(0, 10));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static LocalDateTime parseDateTime(String s) {
        if (s == null) return null;
        String t = s.trim().replace('T', ' ');
        try {
            if (t.length() == 10) return LocalDate.parse(t).atStartOfDay();
            if (t.length() == 16) t += ":00";
            return LocalDateTime.parse(t, DATE_TIME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String randomText(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    // ---- tiny JSON writer ----

    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(o, sb);
        return sb.toString();
    }

    static void writeJson(Object o, StringBuilder sb) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            boolean firstEntry = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!firstEntry) sb.append(',');
                firstEntry = false;
                writeJson(String.valueOf(e.getKey()), sb);
                sb.append(':');
                writeJson(e.getValue(), sb);
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean firstItem = true;
            for (Object item : (List<?>) o) {
                if (!firstItem) sb.append(',');
                firstItem = false;
                writeJson(item, sb);
            }
            sb.append(']');
        } else {
            String s = o.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                }
            }
            sb.append('"');
        }
    }
}
