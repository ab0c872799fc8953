/*
 * A small working replacement of the app's API server (the real one cannot be had), for the start
 * and the tests. It is the JDK's HTTP server on 127.0.0.1 at a port chosen when it starts, and it
 * answers every endpoint of com.dr102.network.ApiEndpoints under /web/api/users/: a form-encoded
 * POST in, a JSON object out, from in-memory state (shared/api-contract.md). seed.json beside this
 * class holds what no screen of the app creates: the doctors, one Medical, one Laboratory and one
 * X-ray user, the doctor types and the sponsors, whose images it serves under /images/. Patients
 * come from sign-up. Failures answer a 4xx status with {"status":"error","message":"..."}.
 * There is no SMS: the last one-time code and the last new password sent to each mobile are kept,
 * and lastOtp and lastPassword read them.
 */
package com.dr102.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

public final class ApiServer {

    private static final String API = "/web/api/users/";
    private static final String IMAGES = "/images/";
    private static final int PAGE_SIZE = 5;

    private static final String PATIENT = "Patient", DOCTOR = "Doctor", MEDICAL = "Medical",
            LABORATORY = "Laboratory", XRAY = "X-ray";
    private static final String WAITING = "waiting", CONSULTED = "consulted", IGNORED = "ignored";

    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final List<String> doctorTypes = new ArrayList<>();
    private final List<JsonObject> sponsors = new ArrayList<>();
    private final Map<String, Set<String>> favourites = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, String> lastOtp = new HashMap<>();
    private final Map<String, String> lastPassword = new HashMap<>();
    private final Map<String, Map<String, String>> lastForms = new HashMap<>();
    private final Map<String, Case> cases = new LinkedHashMap<>();
    private int nextUserId = 100;
    private int nextCaseId = 500;

    private ApiServer() throws IOException {
        loadSeed();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a replacement with only the seed data, on a free port of 127.0.0.1. */
    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The URL that every endpoint name is appended to, ending in /web/api/users/. */
    public String baseUrl() {
        return root() + API;
    }

    /** The last one-time code sent to this mobile, or null; it stands in for the SMS. */
    public synchronized String lastOtp(String mobile) {
        return lastOtp.get(mobile);
    }

    /** The last new password that forgotpassword sent to this mobile, or null. */
    public synchronized String lastPassword(String mobile) {
        return lastPassword.get(mobile);
    }

    /** The endpoint names called so far, in order. */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The form of the last call to this endpoint, or null. */
    public synchronized Map<String, String> lastForm(String endpoint) {
        return lastForms.get(endpoint);
    }

    private String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void loadSeed() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement type : seed.getAsJsonArray("doctor_types")) {
                doctorTypes.add(type.getAsString());
            }
            for (JsonElement user : seed.getAsJsonArray("users")) {
                users.put(s(user.getAsJsonObject(), "user_id"), user.getAsJsonObject());
            }
            for (JsonElement sponsor : seed.getAsJsonArray("sponsors")) {
                sponsors.add(sponsor.getAsJsonObject());
            }
        }
    }

    // ---- transport ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith(IMAGES)) {
                serveImage(exchange, path.substring(IMAGES.length()));
                return;
            }
            int status = 200;
            JsonObject reply;
            try {
                if (!path.startsWith(API)) {
                    throw new Failure(404, "Unknown endpoint");
                }
                if (!"POST".equals(exchange.getRequestMethod())) {
                    throw new Failure(405, "Use POST");
                }
                String endpoint = path.substring(API.length());
                calls.add(endpoint);
                Map<String, String> form = parseForm(exchange.getRequestBody().readAllBytes());
                synchronized (this) {
                    lastForms.put(endpoint, form);
                    reply = answer(endpoint, form);
                }
            } catch (RuntimeException e) {
                Failure failure = e instanceof Failure ? (Failure) e : new Failure(500, "Server error: " + e);
                status = failure.status;
                reply = new JsonObject();
                reply.addProperty("status", "error");
                reply.addProperty("message", failure.getMessage());
            }
            send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void serveImage(HttpExchange exchange, String name) throws IOException {
        InputStream in = name.matches("[a-z0-9]+\\.png") ? ApiServer.class.getResourceAsStream("images/" + name) : null;
        if (in == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (InputStream image = in) {
            send(exchange, 200, "image/png", image.readAllBytes());
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(byte[] body) {
        Map<String, String> form = new HashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // ---- endpoints ----

    private JsonObject answer(String endpoint, Map<String, String> p) {
        switch (endpoint) {
            case "login": return login(p);
            case "signup": return signup(p);
            case "verify_mobile": return verifyMobile(p);
            case "request_new_otp": return requestNewOtp(p);
            case "forgotpassword": return forgotPassword(p);
            case "changepassword": return changePassword(p);
            case "updateprofile": return updateProfile(p);
            case "change_push_status": return changePushStatus(p);
            case "changeopenclosestatus": return changeOpenCloseStatus(p);
            case "get_sponsors": return sponsors();
            case "doctortypes": return doctorTypes();
            case "doctorlist": return doctorList(p);
            case "search": return search(p);
            case "favoritedoctor": return favoriteDoctor(p);
            case "addcase": return addCase(p);
            case "getmyallactivecases": return activeCases(p);
            case "getrunningtoken": return runningTokenOf(p);
            case "ignorecase": return ignoreCase(p);
            case "getcasecountforpatient": return caseCountForPatient(p);
            case "getcasehistory": return caseHistory(p);
            case "getcasedetails": return caseDetails(p);
            case "getlabhistory": return testHistory(p, c -> c.has(Kind.LAB));
            case "getxrayhistory": return testHistory(p, c -> c.has(Kind.XRAY));
            case "getcasecount": return caseCount(p);
            case "givemedicine": return give(p, Kind.MEDICINE);
            case "dolabtest": return give(p, Kind.LAB);
            case "doxray": return give(p, Kind.XRAY);
            case "medicinegivenbymedical": return fulfil(p, MEDICAL, Kind.MEDICINE, "Medicines given");
            case "labtestdone": return fulfil(p, LABORATORY, Kind.LAB, "Lab tests done");
            case "xraydone": return fulfil(p, XRAY, Kind.XRAY, "X-rays done");
            default: throw new Failure(404, "Unknown endpoint");
        }
    }

    private JsonObject login(Map<String, String> p) {
        JsonObject user = byMobile(v(p, "mobile").trim());
        if (user == null || !s(user, "password").equals(v(p, "password"))) {
            throw new Failure(401, "Invalid mobile or password");
        }
        storeDevice(user, p);
        // The OTP screen asks for a code at once, so an unverified patient gets a fresh one.
        if (isPatient(user) && !"y".equals(s(user, "mobile_verified"))) {
            sendOtp(user);
        }
        return with("User", publicUser(user));
    }

    private JsonObject signup(Map<String, String> p) {
        String mobile = v(p, "mobile").trim();
        String password = v(p, "password");
        if (mobile.length() < 10) {
            throw new Failure(400, "Enter a valid mobile number");
        }
        if (password.length() < 4) {
            throw new Failure(400, "The password needs at least 4 characters");
        }
        if (byMobile(mobile) != null) {
            throw new Failure(409, "This mobile number is already registered");
        }
        JsonObject user = new JsonObject();
        user.addProperty("user_id", String.valueOf(nextUserId++));
        user.addProperty("mobile", mobile);
        user.addProperty("password", password);
        user.addProperty("user_type", PATIENT);
        user.addProperty("mobile_verified", "n");
        user.addProperty("name", "");
        user.addProperty("push_on", "y");
        storeDevice(user, p);
        users.put(s(user, "user_id"), user);
        sendOtp(user);
        return with("User", publicUser(user));
    }

    private JsonObject verifyMobile(Map<String, String> p) {
        JsonObject user = user(p);
        if ("y".equals(s(user, "mobile_verified"))) {
            throw new Failure(409, "This mobile number is already verified");
        }
        String otp = otps.get(s(user, "user_id"));
        if (otp == null || !otp.equals(v(p, "otp").trim())) {
            throw new Failure(401, "Invalid OTP");
        }
        otps.remove(s(user, "user_id"));
        user.addProperty("mobile_verified", "y");
        storeDevice(user, p);
        return message("Mobile number verified");
    }

    private JsonObject requestNewOtp(Map<String, String> p) {
        JsonObject user = user(p);
        if ("y".equals(s(user, "mobile_verified"))) {
            throw new Failure(409, "This mobile number is already verified");
        }
        storeDevice(user, p);
        sendOtp(user);
        return message("A new code has been sent to your mobile");
    }

    private JsonObject forgotPassword(Map<String, String> p) {
        String mobile = v(p, "mobile").trim();
        JsonObject user = byMobile(mobile);
        if (user == null) {
            throw new Failure(404, "No account has this mobile number");
        }
        String password = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        user.addProperty("password", password);
        lastPassword.put(mobile, password);
        return message("A new password has been sent to your mobile");
    }

    private JsonObject changePassword(Map<String, String> p) {
        JsonObject user = user(p);
        if (!s(user, "password").equals(v(p, "old_password"))) {
            throw new Failure(401, "The old password is wrong");
        }
        if (v(p, "password").length() < 4) {
            throw new Failure(400, "The password needs at least 4 characters");
        }
        user.addProperty("password", v(p, "password"));
        return message("Password changed");
    }

    /** Device registration and the doctor's profile: only the fields that are sent change. */
    private JsonObject updateProfile(Map<String, String> p) {
        JsonObject user = user(p);
        storeDevice(user, p);
        if (DOCTOR.equals(s(user, "user_type"))) {
            copy(p, "another_number", user, "another_number");
            copy(p, "doctor_timing", user, "doctor_timing");
            copy(p, "doctor_fees", user, "doctor_fees");
            copy(p, "doctor_room_address", user, "address");
            double latitude = number(v(p, "latitude"));
            double longitude = number(v(p, "longitude"));
            boolean located = number(s(user, "latitude")) != 0 && number(s(user, "longitude")) != 0;
            if (latitude != 0 && longitude != 0 && (!located || "y".equals(s(user, "can_update_latlong")))) {
                user.addProperty("latitude", v(p, "latitude"));
                user.addProperty("longitude", v(p, "longitude"));
                user.addProperty("can_update_latlong", "n");
            }
        }
        return message("Profile updated");
    }

    private JsonObject changePushStatus(Map<String, String> p) {
        JsonObject user = user(p);
        user.addProperty("push_on", flag(p, "push_on"));
        return message("y".equals(s(user, "push_on")) ? "Notifications are on" : "Notifications are off");
    }

    private JsonObject changeOpenCloseStatus(Map<String, String> p) {
        JsonObject doctor = user(p, DOCTOR);
        doctor.addProperty("doctor_open", flag(p, "is_open"));
        return message("y".equals(s(doctor, "doctor_open")) ? "The clinic is open" : "The clinic is closed");
    }

    private JsonObject sponsors() {
        JsonArray list = new JsonArray();
        for (JsonObject sponsor : sponsors) {
            JsonObject item = sponsor.deepCopy();
            item.addProperty("image", root() + IMAGES + s(sponsor, "image"));
            list.add(item);
        }
        return with("sponsors", list);
    }

    private JsonObject doctorTypes() {
        JsonArray list = new JsonArray();
        for (String type : doctorTypes) {
            JsonObject item = new JsonObject();
            item.addProperty("name", type);
            list.add(item);
        }
        return with("Doctortypes", list);
    }

    private JsonObject doctorList(Map<String, String> p) {
        JsonObject patient = user(p);
        List<JsonObject> doctors = doctors();
        if ("y".equals(v(p, "favorite_doctor"))) {
            doctors.removeIf(d -> !favouritesOf(patient).contains(s(d, "user_id")));
        }
        if (!v(p, "doctor_type").isEmpty()) {
            doctors.removeIf(d -> !s(d, "doctor_type").equals(v(p, "doctor_type")));
        }
        return doctorPage(doctors, p, patient);
    }

    private JsonObject search(Map<String, String> p) {
        JsonObject patient = user(p);
        String word = v(p, "word").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> doctors = doctors();
        doctors.removeIf(d -> !matches(word, s(d, "name"), s(d, "clinic_name"), s(d, "doctor_type"),
                s(d, "city"), s(d, "address")));
        return doctorPage(doctors, p, patient);
    }

    private JsonObject favoriteDoctor(Map<String, String> p) {
        JsonObject patient = user(p);
        JsonObject doctor = doctor(v(p, "doctor_id"));
        if ("y".equals(flag(p, "is_favorite"))) {
            favouritesOf(patient).add(s(doctor, "user_id"));
        } else {
            favouritesOf(patient).remove(s(doctor, "user_id"));
        }
        return message("Favourite doctors updated");
    }

    private JsonObject addCase(Map<String, String> p) {
        JsonObject patient = user(p, PATIENT);
        JsonObject doctor = doctor(v(p, "doctor_id"));
        if (!"y".equals(s(doctor, "doctor_open"))) {
            throw new Failure(409, "Doctor is not available now");
        }
        if (v(p, "name").trim().isEmpty()) {
            throw new Failure(400, "Enter the patient's name");
        }
        Case c = new Case();
        c.patientId = s(patient, "user_id");
        c.doctorId = s(doctor, "user_id");
        if (!v(p, "old_token").isEmpty()) {
            Case old = null;
            for (Case earlier : cases.values()) {
                if (earlier.patientId.equals(c.patientId) && earlier.doctorId.equals(c.doctorId)
                        && String.valueOf(earlier.token).equals(v(p, "old_token")) && canBookAgain(earlier)) {
                    old = earlier;
                }
            }
            if (old == null) {
                throw new Failure(404, "The old case can't be booked again");
            }
            c.oldToken = v(p, "old_token");
            c.oldCaseId = old.id;
        }
        c.id = String.valueOf(nextCaseId++);
        c.date = today();
        c.token = todaysCases(c.doctorId).stream().mapToInt(t -> t.token).max().orElse(0) + 1;
        c.name = v(p, "name").trim();
        c.age = v(p, "age");
        c.gender = v(p, "gender");
        c.city = v(p, "city");
        c.mobile = v(p, "mobile");
        c.isEmergency = "y".equals(v(p, "is_emergency")) ? "y" : "n";
        c.freeVisit = "y".equals(v(p, "free_visit")) ? "y" : "n";
        cases.put(c.id, c);
        return caseJson(c);
    }

    private JsonObject activeCases(Map<String, String> p) {
        JsonObject user = user(p);
        String id = s(user, "user_id");
        List<Case> list = new ArrayList<>();
        switch (s(user, "user_type")) {
            case PATIENT:
                for (Case c : cases.values()) {
                    if (c.patientId.equals(id) && WAITING.equals(c.status) && c.date.compareTo(today()) >= 0) {
                        list.add(c);
                    }
                }
                list.sort(Comparator.comparing((Case c) -> c.date).thenComparingInt(c -> c.token));
                break;
            case DOCTOR:
                for (Case c : todaysCases(id)) {
                    if (WAITING.equals(c.status)) {
                        list.add(c);
                    }
                }
                list.sort(Comparator.comparing((Case c) -> !"y".equals(c.isEmergency)).thenComparingInt(c -> c.token));
                break;
            case MEDICAL: list.addAll(pending(Kind.MEDICINE)); break;
            case LABORATORY: list.addAll(pending(Kind.LAB)); break;
            case XRAY: list.addAll(pending(Kind.XRAY)); break;
            default: throw new Failure(403, "This user has no token list");
        }
        JsonArray array = new JsonArray();
        for (Case c : list) {
            array.add(caseJson(c));
        }
        JsonObject reply = with("case", array);
        reply.addProperty("is_last", "y");
        return reply;
    }

    private JsonObject runningTokenOf(Map<String, String> p) {
        JsonObject doctor = doctor(v(p, "user_id"));
        JsonObject reply = new JsonObject();
        reply.addProperty("running_token", runningToken(s(doctor, "user_id")));
        return reply;
    }

    private JsonObject ignoreCase(Map<String, String> p) {
        JsonObject user = user(p);
        Case c = caseOf(v(p, "case_id"));
        if (!c.patientId.equals(s(user, "user_id")) && !c.doctorId.equals(s(user, "user_id"))) {
            throw new Failure(403, "This case is not yours");
        }
        if (IGNORED.equals(c.status)) {
            throw new Failure(409, "This case is already cancelled");
        }
        c.status = IGNORED;
        return message("Case cancelled");
    }

    private JsonObject caseCountForPatient(Map<String, String> p) {
        JsonObject patient = user(p, PATIENT);
        int count = 0;
        for (Case c : cases.values()) {
            if (c.patientId.equals(s(patient, "user_id")) && WAITING.equals(c.status) && c.date.compareTo(today()) >= 0) {
                count++;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("case_count", String.valueOf(count));
        return reply;
    }

    private JsonObject caseHistory(Map<String, String> p) {
        JsonObject user = user(p);
        String id = s(user, "user_id");
        String word = v(p, "search_token").trim().toLowerCase(Locale.ROOT);
        if (isPatient(user)) {
            return casePage(history(c -> c.patientId.equals(id)), p);
        }
        if (DOCTOR.equals(s(user, "user_type"))) {
            return casePage(history(c -> c.doctorId.equals(id)
                    && matches(word, String.valueOf(c.token), c.name, c.mobile, c.id)), p);
        }
        throw new Failure(403, "This user has no case history");
    }

    private JsonObject caseDetails(Map<String, String> p) {
        JsonObject doctor = user(p, DOCTOR);
        return caseJson(doctorsCase(doctor, v(p, "case_id")));
    }

    private JsonObject testHistory(Map<String, String> p, Predicate<Case> hasTests) {
        JsonObject patient = user(p, PATIENT);
        return casePage(history(c -> c.patientId.equals(s(patient, "user_id")) && hasTests.test(c)), p);
    }

    /** The doctor's cases, not cancelled, by year, month and day; months oldest first, days newest. */
    private JsonObject caseCount(Map<String, String> p) {
        JsonObject doctor = user(p, DOCTOR);
        TreeMap<LocalDate, Integer> perDay = new TreeMap<>();
        for (Case c : cases.values()) {
            if (c.doctorId.equals(s(doctor, "user_id")) && !IGNORED.equals(c.status)) {
                perDay.merge(LocalDate.parse(c.date), 1, Integer::sum);
            }
        }
        Map<String, Integer> perYear = new LinkedHashMap<>();
        Map<String, Integer> perMonth = new LinkedHashMap<>();
        JsonArray days = new JsonArray();
        for (Map.Entry<LocalDate, Integer> day : perDay.descendingMap().entrySet()) {
            days.add(count("day", DAY.format(day.getKey()), "month", MONTH.format(day.getKey()), day.getValue()));
        }
        for (Map.Entry<LocalDate, Integer> day : perDay.entrySet()) {
            perYear.merge(String.valueOf(day.getKey().getYear()), day.getValue(), Integer::sum);
            perMonth.merge(MONTH.format(day.getKey()), day.getValue(), Integer::sum);
        }
        JsonArray years = new JsonArray();
        perYear.forEach((year, n) -> years.add(count("year", year, null, null, n)));
        JsonArray months = new JsonArray();
        perMonth.forEach((month, n) -> months.add(count("month", month, "year", month.substring(month.length() - 4), n)));
        JsonObject counts = new JsonObject();
        counts.add("years", years);
        counts.add("months", months);
        counts.add("days", days);
        return with("counts", counts);
    }

    /** givemedicine, dolabtest and doxray: the doctor's items go on the case's visit of today. */
    private JsonObject give(Map<String, String> p, Kind kind) {
        JsonObject doctor = user(p, DOCTOR);
        Case c = doctorsCase(doctor, v(p, "case_id"));
        JsonArray items;
        try {
            items = JsonParser.parseString(v(p, kind.param)).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Failure(400, "The list sent is not valid");
        }
        if (items.size() == 0) {
            throw new Failure(400, "Add at least one item");
        }
        Visit visit = c.visits.isEmpty() ? null : c.visits.get(c.visits.size() - 1);
        if (visit == null || !today().equals(visit.date)) {
            visit = new Visit();
            visit.date = today();
            c.visits.add(visit);
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isJsonObject()) {
                throw new Failure(400, "The list sent is not valid");
            }
            JsonObject sent = items.get(i).getAsJsonObject();
            JsonObject item = new JsonObject();
            for (String key : kind.keys) {
                item.addProperty(key, s(sent, key));
            }
            if (kind == Kind.MEDICINE) {
                // The batch's complaint and diagnosis go on its first medicine.
                item.addProperty("complaint", i == 0 ? v(p, "complaint") : "");
                item.addProperty("diagnosis", i == 0 ? v(p, "diagnosis") : "");
            } else {
                item.addProperty("date", today());
            }
            visit.items(kind).add(new Item(item));
        }
        if (kind == Kind.MEDICINE) {
            if (visit.complaint.isEmpty()) {
                visit.complaint = v(p, "complaint");
            }
            if (visit.diagnosis.isEmpty()) {
                visit.diagnosis = v(p, "diagnosis");
            }
            c.finishIfWaiting();
            // A follow-up booked for this case is treated with it.
            for (Case followUp : cases.values()) {
                if (c.id.equals(followUp.oldCaseId) && today().equals(followUp.date)) {
                    followUp.finishIfWaiting();
                }
            }
        }
        return message("Successful");
    }

    /** medicinegivenbymedical, labtestdone and xraydone: the latest visit's pending items are done. */
    private JsonObject fulfil(Map<String, String> p, String role, Kind kind, String done) {
        user(p, role);
        Case c = caseOf(v(p, "case_id"));
        if (!c.hasPending(kind)) {
            throw new Failure(409, "Nothing is waiting for this case");
        }
        for (Item item : c.visits.get(c.visits.size() - 1).items(kind)) {
            item.pending = false;
        }
        return message(done);
    }

    // ---- rules ----

    private void sendOtp(JsonObject user) {
        String old = otps.get(s(user, "user_id"));
        String otp;
        do {
            otp = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        } while (otp.equals(old));
        otps.put(s(user, "user_id"), otp);
        lastOtp.put(s(user, "mobile"), otp);
    }

    private static void storeDevice(JsonObject user, Map<String, String> p) {
        copy(p, "device_id", user, "device_id");
        copy(p, "device_type", user, "device_type");
    }

    /** The doctor's running token: the lowest waiting today, else the highest issued today, else 0. */
    private String runningToken(String doctorId) {
        int lowestWaiting = Integer.MAX_VALUE;
        int highest = 0;
        for (Case c : todaysCases(doctorId)) {
            if (WAITING.equals(c.status)) {
                lowestWaiting = Math.min(lowestWaiting, c.token);
            }
            if (!IGNORED.equals(c.status)) {
                highest = Math.max(highest, c.token);
            }
        }
        return String.valueOf(lowestWaiting != Integer.MAX_VALUE ? lowestWaiting : highest);
    }

    private boolean canBookAgain(Case c) {
        if (IGNORED.equals(c.status) || c.visits.isEmpty() || !users.containsKey(c.doctorId)
                || (WAITING.equals(c.status) && today().equals(c.date))) {
            return false;
        }
        for (Case followUp : cases.values()) {
            if (c.id.equals(followUp.oldCaseId) && WAITING.equals(followUp.status) && today().equals(followUp.date)) {
                return false;
            }
        }
        return true;
    }

    private List<Case> todaysCases(String doctorId) {
        List<Case> list = new ArrayList<>();
        for (Case c : cases.values()) {
            if (c.doctorId.equals(doctorId) && today().equals(c.date)) {
                list.add(c);
            }
        }
        return list;
    }

    private List<Case> pending(Kind kind) {
        List<Case> list = new ArrayList<>();
        for (Case c : cases.values()) {
            if (c.hasPending(kind) && !IGNORED.equals(c.status)) {
                list.add(c);
            }
        }
        return list;
    }

    /** Cases that are not cancelled, newest first. */
    private List<Case> history(Predicate<Case> filter) {
        List<Case> list = new ArrayList<>();
        for (Case c : cases.values()) {
            if (!IGNORED.equals(c.status) && filter.test(c)) {
                list.add(0, c);
            }
        }
        return list;
    }

    private List<JsonObject> doctors() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject user : users.values()) {
            if (DOCTOR.equals(s(user, "user_type"))) {
                list.add(user);
            }
        }
        return list;
    }

    /** Nearest first to the sent place when both coordinates are given, else by name. */
    private JsonObject doctorPage(List<JsonObject> doctors, Map<String, String> p, JsonObject patient) {
        double latitude = number(v(p, "latitude"));
        double longitude = number(v(p, "longitude"));
        if (latitude != 0 && longitude != 0) {
            doctors.sort(Comparator.comparingDouble(d -> distance(d, latitude, longitude)));
        } else {
            doctors.sort(Comparator.comparing(d -> s(d, "name")));
        }
        int from = Math.min(page(p) * PAGE_SIZE, doctors.size());
        int to = Math.min(from + PAGE_SIZE, doctors.size());
        JsonArray array = new JsonArray();
        for (JsonObject doctor : doctors.subList(from, to)) {
            array.add(doctorJson(doctor, patient));
        }
        JsonObject reply = with("Doctor", array);
        reply.addProperty("is_last", to >= doctors.size() ? "y" : "n");
        return reply;
    }

    private JsonObject casePage(List<Case> list, Map<String, String> p) {
        int from = Math.min(page(p) * PAGE_SIZE, list.size());
        int to = Math.min(from + PAGE_SIZE, list.size());
        JsonArray array = new JsonArray();
        for (Case c : list.subList(from, to)) {
            array.add(caseJson(c));
        }
        JsonObject reply = with("case", array);
        reply.addProperty("is_last", to >= list.size() ? "y" : "n");
        return reply;
    }

    private static double distance(JsonObject doctor, double latitude, double longitude) {
        double lat = number(s(doctor, "latitude"));
        double lng = number(s(doctor, "longitude"));
        if (lat == 0 || lng == 0) {
            return Double.MAX_VALUE;
        }
        return Math.hypot(lat - latitude, (lng - longitude) * Math.cos(Math.toRadians(latitude)));
    }

    private Set<String> favouritesOf(JsonObject patient) {
        return favourites.computeIfAbsent(s(patient, "user_id"), id -> new HashSet<>());
    }

    // ---- replies ----

    private JsonObject doctorJson(JsonObject doctor, JsonObject patient) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"user_id", "name", "clinic_name", "doctor_type", "doctor_degree", "mobile",
                "another_number", "address", "city", "doctor_fees", "doctor_timing", "free_visit", "doctor_open",
                "latitude", "longitude"}) {
            o.addProperty(key, s(doctor, key));
        }
        o.addProperty("doctor_id", s(doctor, "user_id"));
        boolean favourite = patient != null && favouritesOf(patient).contains(s(doctor, "user_id"));
        o.addProperty("is_favorite", favourite ? "y" : "n");
        o.addProperty("total_token_count", String.valueOf(todaysCases(s(doctor, "user_id")).size()));
        return o;
    }

    private JsonObject caseJson(Case c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("case_id", c.id);
        o.addProperty("date", c.date);
        o.addProperty("token", String.valueOf(c.token));
        o.addProperty("token_running", runningToken(c.doctorId));
        o.addProperty("is_emergency", c.isEmergency);
        o.addProperty("free_visit", c.freeVisit);
        o.addProperty("old_token", c.oldToken);
        o.addProperty("old_case_id", c.oldCaseId);
        o.addProperty("receptionist_note", "");
        o.addProperty("can_book_old_case", canBookAgain(c) ? "y" : "n");
        o.add("Doctor", doctorJson(users.get(c.doctorId), users.get(c.patientId)));
        JsonObject patient = new JsonObject();
        patient.addProperty("case_id", c.id);
        patient.addProperty("name", c.name);
        patient.addProperty("age", c.age);
        patient.addProperty("gender", c.gender);
        patient.addProperty("city", c.city);
        patient.addProperty("mobile", c.mobile);
        o.add("Patient", patient);
        JsonArray dates = new JsonArray();
        for (int i = c.visits.size() - 1; i >= 0; i--) {
            Visit visit = c.visits.get(i);
            JsonObject d = new JsonObject();
            d.addProperty("date", visit.date);
            d.addProperty("complaint", visit.complaint);
            d.addProperty("diagnosis", visit.diagnosis);
            for (Kind kind : Kind.values()) {
                JsonArray items = new JsonArray();
                for (Item item : visit.items(kind)) {
                    items.add(item.fields.deepCopy());
                }
                d.add(kind.name, items);
            }
            dates.add(d);
        }
        o.add("dates", dates);
        return o;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject o = user.deepCopy();
        o.remove("password");
        o.remove("device_id");
        o.remove("device_type");
        return o;
    }

    private static JsonObject count(String key, String label, String key2, String label2, int n) {
        JsonObject o = new JsonObject();
        o.addProperty(key, label);
        if (key2 != null) {
            o.addProperty(key2, label2);
        }
        o.addProperty("cases_count", String.valueOf(n));
        return o;
    }

    private static JsonObject with(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("message", text);
        return o;
    }

    // ---- lookups and values ----

    private JsonObject user(Map<String, String> p) {
        JsonObject user = users.get(v(p, "user_id"));
        if (user == null) {
            throw new Failure(404, "Unknown user");
        }
        return user;
    }

    private JsonObject user(Map<String, String> p, String role) {
        JsonObject user = user(p);
        if (!role.equals(s(user, "user_type"))) {
            throw new Failure(403, "This is not allowed for this user");
        }
        return user;
    }

    private JsonObject doctor(String id) {
        JsonObject doctor = users.get(id);
        if (doctor == null || !DOCTOR.equals(s(doctor, "user_type"))) {
            throw new Failure(404, "Unknown doctor");
        }
        return doctor;
    }

    private JsonObject byMobile(String mobile) {
        for (JsonObject user : users.values()) {
            if (s(user, "mobile").equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    private Case caseOf(String id) {
        Case c = cases.get(id);
        if (c == null) {
            throw new Failure(404, "Unknown case");
        }
        return c;
    }

    private Case doctorsCase(JsonObject doctor, String id) {
        Case c = caseOf(id);
        if (!c.doctorId.equals(s(doctor, "user_id"))) {
            throw new Failure(403, "This case is not yours");
        }
        return c;
    }

    private static boolean isPatient(JsonObject user) {
        return PATIENT.equals(s(user, "user_type"));
    }

    private static boolean matches(String word, String... texts) {
        for (String text : texts) {
            if (text.toLowerCase(Locale.ROOT).contains(word)) {
                return true;
            }
        }
        return false;
    }

    private static int page(Map<String, String> p) {
        try {
            int page = Integer.parseInt(v(p, "page").isEmpty() ? "0" : v(p, "page"));
            if (page >= 0) {
                return page;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new Failure(400, "Invalid page");
    }

    private static String flag(Map<String, String> p, String key) {
        String value = v(p, key);
        if (!value.equals("y") && !value.equals("n")) {
            throw new Failure(400, key + " must be y or n");
        }
        return value;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void copy(Map<String, String> p, String key, JsonObject into, String field) {
        if (!v(p, key).isEmpty()) {
            into.addProperty(field, v(p, key));
        }
    }

    private static String v(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static String s(JsonObject o, String key) {
        JsonElement value = o.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    // ---- state ----

    private enum Kind {
        MEDICINE("Medicine", "medicine", "name", "quantity", "morning", "afternoon", "evening", "night", "note"),
        LAB("Lab", "lab_instructions", "hint_lab", "hint_text"),
        XRAY("Xray", "xray_instructions", "hint_xray", "hint_text");

        final String name;
        final String param;
        final String[] keys;

        Kind(String name, String param, String... keys) {
            this.name = name;
            this.param = param;
            this.keys = keys;
        }
    }

    private static final class Case {
        String id, patientId, doctorId, date, name, age, gender, city, mobile, isEmergency, freeVisit;
        String oldToken = "", oldCaseId = "", status = WAITING;
        int token;
        final List<Visit> visits = new ArrayList<>();

        boolean has(Kind kind) {
            for (Visit visit : visits) {
                if (!visit.items(kind).isEmpty()) {
                    return true;
                }
            }
            return false;
        }

        boolean hasPending(Kind kind) {
            if (visits.isEmpty()) {
                return false;
            }
            for (Item item : visits.get(visits.size() - 1).items(kind)) {
                if (item.pending) {
                    return true;
                }
            }
            return false;
        }

        void finishIfWaiting() {
            if (WAITING.equals(status)) {
                status = CONSULTED;
            }
        }
    }

    private static final class Visit {
        String date, complaint = "", diagnosis = "";
        final List<Item> medicines = new ArrayList<>(), labs = new ArrayList<>(), xrays = new ArrayList<>();

        List<Item> items(Kind kind) {
            return kind == Kind.MEDICINE ? medicines : kind == Kind.LAB ? labs : xrays;
        }
    }

    private static final class Item {
        final JsonObject fields;
        boolean pending = true;

        Item(JsonObject fields) {
            this.fields = fields;
        }
    }
}
