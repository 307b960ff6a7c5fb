/*
 * Stand-in for the app's server, which can't be had here. It serves, on this machine:
 * - the redirect service (Helper.getRedirectIp()) and MainControl.php (Helper.getDbLink()), over HTTP on port 8090;
 * - the bill PDFs at /PDF/<year>/<12-digit id>.pdf, on the same port;
 * - the meter photos over FTP on port 14147 (Apache FtpServer), one folder per year.
 * Its accounts, contracts, contacts, bills, readings and notices come from stubs/data/data.json, and
 * every answer is worked out from that data and from what earlier calls changed.
 * Start it alone with: mvn -q test-compile exec:java
 */
package it.proxima.prowebmobile.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

public class StubServer {

    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 8090;
    public static final int FTP_PORT = 14147;
    public static final String FTP_USER = "FTP_USER";
    public static final String FTP_PASSWORD = "FTP_PASSWORD";

    private final File dataDir;
    private final Path ftpRoot;
    private JsonObject data;

    public StubServer(File stubsDir) throws IOException {
        this.dataDir = new File(stubsDir, "data");
        this.ftpRoot = Files.createTempDirectory("stub-ftp");
        reset();
    }

    public static void main(String[] args) throws Exception {
        new StubServer(new File(args.length > 0 ? args[0] : "stubs")).start();
        System.out.println("Stand-in server on http://" + HOST + ":" + HTTP_PORT + " and ftp://" + HOST + ":" + FTP_PORT);
    }

    /**
     * Starts the stand-in once for the whole JVM, or, when one already answers, puts its data back
     * as the data file has it. Works from any class loader: it speaks to the running one over HTTP.
     */
    public static void ensureRunning(File stubsDir) throws Exception {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + HOST + ":" + HTTP_PORT + "/stub/reset").openConnection();
            conn.setRequestMethod("POST");
            if (conn.getResponseCode() == 200) {
                return;
            }
        } catch (IOException notRunning) {
            // nobody answers yet
        }
        new StubServer(stubsDir).start();
    }

    /** Data back to the file's, FTP folder back to the file's photos plus this year's folder. */
    public synchronized void reset() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        Path photos = new File(dataDir, "ftp").toPath();
        try (Stream<Path> old = Files.walk(ftpRoot)) {
            old.sorted(Collections.reverseOrder()).filter(p -> !p.equals(ftpRoot)).forEach(p -> p.toFile().delete());
        }
        try (Stream<Path> files = Files.walk(photos)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = ftpRoot.resolve(photos.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.createDirectories(ftpRoot.resolve(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }

    public void start() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        http.createContext("/redirect/", ex -> {
            JsonObject ip = new JsonObject();
            ip.addProperty("result", "success");
            ip.addProperty("ip", "http://" + HOST + ":" + HTTP_PORT);
            send(ex, 200, ip.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        });
        http.createContext("/prowebmobile/MainControl.php", ex -> {
            JsonObject reply;
            try {
                reply = handle(JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (RuntimeException e) {
                reply = error("richiesta non valida: " + e.getMessage());
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        });
        http.createContext("/PDF/", ex -> {
            File pdf = pdfFile(ex.getRequestURI().getPath());
            if (pdf.isFile()) {
                send(ex, 200, Files.readAllBytes(pdf.toPath()), "application/pdf");
            } else {
                send(ex, 404, new byte[0], "text/plain");
            }
        });
        http.createContext("/stub/reset", ex -> {
            reset();
            send(ex, 200, new byte[0], "text/plain");
        });
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();

        FtpServerFactory ftp = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(FTP_PORT);
        ftp.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(ftpRoot.toString());
        List<Authority> rights = Collections.singletonList(new WritePermission());
        user.setAuthorities(rights);
        ftp.getUserManager().save(user);
        ftp.createServer().start();
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getRequestBody().readAllBytes();
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private File pdfFile(String path) {
        return new File(dataDir, path.replace("..", ""));
    }

    // ---------------------------------------------------------------- MainControl.php

    synchronized JsonObject handle(JsonObject p) {
        String action = str(p, "action");
        switch (action) {
            case "loginWithQrCode":
            case "loginWithManualCode":
                return login(p);
            case "updateEmail":
                return updateEmail(p);
            case "resendActivationEmail":
                return resendActivationEmail(p);
            case "reportError":
                return reportError(p);
            case "getContacts":
                return getContacts(p);
            case "checkPdfExist":
                return checkPdfExist(p);
            default:
                return forAccount(action, p);
        }
    }

    /** Calls made for the logged-in account: it must exist. */
    private JsonObject forAccount(String action, JsonObject p) {
        JsonObject acc = requester(p);
        if (acc == null) {
            return error("utente non trovato");
        }
        switch (action) {
            case "checkUserLoginStatus":
                return checkUserLoginStatus(p, acc);
            case "activateDevice":
                return activateDevice(p, acc);
            case "logOut":
                return logOut(p, acc);
            case "updateUtIdGoogle":
                return updateUtIdGoogle(p, acc);
            case "getNotices":
                return getNotices(p, acc);
            case "updateNoticeStatus":
                return updateNoticeStatus(p, acc);
            case "checkMessaggiDifferiti":
                return checkMessaggiDifferiti(p, acc);
            case "verifyNewUtenzaExist":
                return verifyNewUtenzaExist(p, acc);
            case "removeUtenza":
                return removeUtenza(p, acc);
            case "getContractInformation":
                return contractInformation(p, acc, true);
            case "checkContractInformation":
                return contractInformation(p, acc, false);
            case "getLastLettura":
                return getLastLettura(p, acc);
            case "getLetture":
                return getLetture(p, acc);
            case "registerNewAutoLettura":
                return registerNewAutoLettura(p, acc);
            case "getBolletteDaPagare":
                return getBolletteDaPagare(p, acc);
            default:
                return error("azione sconosciuta: " + action);
        }
    }

    private JsonObject login(JsonObject p) {
        JsonObject acc = account(str(p, "user"), str(p, "appcode"), str(p, "datasource"));
        if (acc == null) {
            return result("usernotfound");
        }
        if (!acc.get("verified").getAsBoolean()) {
            return result("notverified");
        }
        if (str(acc, "email").isEmpty()) {
            return result("noemailfound");
        }
        if (!acc.get("active").getAsBoolean()) {
            return result("accountnotactive");
        }
        JsonObject main = mainOf(acc);
        boolean secure = has(main.getAsJsonArray("devices"), str(p, "UUID"));
        JsonObject reply;
        if (main == acc) {
            reply = result(secure ? "success" : "notsecure");
            reply.addProperty("ututent", str(acc, "ututent"));
        } else {
            reply = result(secure ? "subuser" : "notsecuresubuser");
            reply.addProperty("mainusercode", str(main, "usercode"));
            reply.addProperty("mainappcode", str(main, "appcode"));
            reply.addProperty("mainututent", str(main, "ututent"));
        }
        if (secure) {
            reply.addProperty("utapidpro", str(main, "utapidpro"));
            main.addProperty("logged", true);
        }
        reply.add("subuserlist", subuserList(main));
        return reply;
    }

    private JsonObject checkUserLoginStatus(JsonObject p, JsonObject acc) {
        if (!has(acc.getAsJsonArray("devices"), str(p, "UUID"))) {
            return result("notsecure");
        }
        JsonObject reply = result(acc.get("logged").getAsBoolean() ? "logged" : "notlogged");
        reply.addProperty("ututent", str(acc, "ututent"));
        if (!str(p, "utidgoogle").equals(str(acc, "utidgoogle"))) {
            reply.addProperty("needutidgoogle", "need");
        }
        return reply;
    }

    private JsonObject activateDevice(JsonObject p, JsonObject acc) {
        if (str(p, "UUID").isEmpty()) {
            return error("dispositivo non valido");
        }
        if (!has(acc.getAsJsonArray("devices"), str(p, "UUID"))) {
            acc.getAsJsonArray("devices").add(str(p, "UUID"));
        }
        acc.addProperty("logged", true);
        JsonObject reply = result("success");
        reply.addProperty("ututent", str(acc, "ututent"));
        return reply;
    }

    /** The new address waits for confirmation: until then the account is not active. */
    private JsonObject updateEmail(JsonObject p) {
        JsonObject acc = account(str(p, "user"), str(p, "appcode"), str(p, "datasource"));
        String email = str(p, "email");
        if (acc == null || !email.contains("@")) {
            return error("utente o indirizzo non validi");
        }
        acc.addProperty("email", email);
        acc.addProperty("active", false);
        acc.addProperty("logged", false);
        return result("success");
    }

    private JsonObject resendActivationEmail(JsonObject p) {
        JsonObject acc = account(str(p, "user"), str(p, "appcode"), str(p, "datasource"));
        if (acc == null || str(acc, "email").isEmpty()) {
            return error("nessun indirizzo a cui inviare l'email");
        }
        acc.addProperty("activationmails", acc.has("activationmails") ? acc.get("activationmails").getAsInt() + 1 : 1);
        return result("success");
    }

    private JsonObject logOut(JsonObject p, JsonObject acc) {
        acc.addProperty("logged", false);
        return result("success");
    }

    private JsonObject updateUtIdGoogle(JsonObject p, JsonObject acc) {
        acc.addProperty("utidgoogle", str(p, "utidgoogle"));
        return result("success");
    }

    private JsonObject getNotices(JsonObject p, JsonObject acc) {
        return listOf(acc, "notices", "nonotices", "noticelist");
    }

    /** The account's list under replyKey, or the word that says it is empty. */
    private static JsonObject listOf(JsonObject acc, String key, String emptyWord, String replyKey) {
        JsonArray list = acc.getAsJsonArray(key);
        if (list.size() == 0) {
            return result(emptyWord);
        }
        JsonObject reply = result("success");
        reply.add(replyKey, list.deepCopy());
        return reply;
    }

    private JsonObject updateNoticeStatus(JsonObject p, JsonObject acc) {
        int count = Integer.parseInt(str(p, "noticecount"));
        for (int i = 0; i < count; i++) {
            for (JsonElement n : acc.getAsJsonArray("notices")) {
                if (str(n.getAsJsonObject(), "msgidpro").equals(str(p, "notice" + i))) {
                    n.getAsJsonObject().addProperty("lettomsg", "1");
                }
            }
        }
        return result("success");
    }

    private JsonObject checkMessaggiDifferiti(JsonObject p, JsonObject acc) {
        int unread = 0;
        for (JsonElement n : acc.getAsJsonArray("notices")) {
            if (!"1".equals(str(n.getAsJsonObject(), "lettomsg"))) {
                unread++;
            }
        }
        JsonObject reply = result("success");
        reply.addProperty("unread", unread);
        return reply;
    }

    /** An account that is already the main account of an activated device can't be added. */
    private JsonObject verifyNewUtenzaExist(JsonObject p, JsonObject main) {
        JsonObject acc = account(str(p, "veryusercode"), str(p, "veryappcode"), str(p, "verydatasource"));
        if (acc == null) {
            return result("noexist");
        }
        if (acc.getAsJsonArray("devices").size() > 0) {
            return result("existasmainuser");
        }
        JsonObject link = new JsonObject();
        link.addProperty("usercode", str(acc, "usercode"));
        link.addProperty("appcode", str(acc, "appcode"));
        if (!main.getAsJsonArray("subusers").contains(link)) {
            main.getAsJsonArray("subusers").add(link);
        }
        JsonObject reply = result("success");
        reply.addProperty("ututent", str(acc, "ututent"));
        return reply;
    }

    private JsonObject removeUtenza(JsonObject p, JsonObject main) {
        JsonObject link = new JsonObject();
        link.addProperty("usercode", str(p, "remusercode"));
        link.addProperty("appcode", str(p, "remappcode"));
        return main.getAsJsonArray("subusers").remove(link) ? result("success") : error("utenza non collegata");
    }

    private JsonObject reportError(JsonObject p) {
        if (str(p, "report").isEmpty()) {
            return error("segnalazione vuota");
        }
        data.getAsJsonArray("reports").add(p.deepCopy());
        return result("success");
    }

    private JsonObject getContacts(JsonObject p) {
        JsonObject contacts = data.getAsJsonObject("contacts").getAsJsonObject(str(p, "datasource"));
        if (contacts == null) {
            return error("nessun contatto per " + str(p, "datasource"));
        }
        JsonObject reply = contacts.deepCopy();
        reply.addProperty("result", "success");
        return reply;
    }

    private JsonObject contractInformation(JsonObject p, JsonObject acc, boolean withCommercialMail) {
        JsonObject reply = acc.getAsJsonObject("contract").deepCopy();
        reply.addProperty("result", "success");
        reply.addProperty("email", str(acc, "email"));
        if (withCommercialMail) {
            reply.addProperty("commercialemail", str(data.getAsJsonObject("contacts").getAsJsonObject(str(acc, "datasource")), "commercialemail"));
        }
        return reply;
    }

    private JsonObject getLastLettura(JsonObject p, JsonObject acc) {
        JsonObject last = lastReading(acc);
        JsonObject reply = result("success");
        reply.addProperty("datalastlettura", last == null ? "" : str(last, "datalettura"));
        reply.addProperty("lastlettura", last == null ? "0" : str(last, "valore"));
        reply.addProperty("matricolamisuratore", str(acc.getAsJsonObject("contract"), "matricolamisuratore"));
        reply.addProperty("codiceoperatore", "APP");
        reply.addProperty("flaglettura", last == null ? "" : str(last, "flaglettura"));
        return reply;
    }

    private JsonObject getLetture(JsonObject p, JsonObject acc) {
        JsonObject reply = result("success");
        reply.add("letture", acc.getAsJsonArray("letture").deepCopy());
        return reply;
    }

    /**
     * Below the last valid reading: wronglettura. Above the last by more than three times what the
     * average daily use of the past readings gives for the days gone by (and at least 10 m3 more
     * than that): letturafuorimedia. Otherwise the reading is stored with the photo's date.
     */
    private JsonObject registerNewAutoLettura(JsonObject p, JsonObject acc) {
        long value;
        try {
            value = Long.parseLong(str(p, "newlettura").trim());
        } catch (NumberFormatException e) {
            return error("lettura non numerica");
        }
        JsonObject last = lastReading(acc);
        Date now = new Date();
        if (last != null) {
            long lastValue = Long.parseLong(str(last, "valore"));
            if (value < lastValue) {
                return result("wronglettura");
            }
            double days = Math.max(1, (now.getTime() - date(str(last, "datalettura")).getTime()) / 86400000.0);
            if (value - lastValue > 3 * averageDailyUse(acc, last) * days + 10) {
                return result("letturafuorimedia");
            }
        }
        String when = str(p, "photodatetime");
        JsonObject reading = new JsonObject();
        reading.addProperty("valore", String.valueOf(value));
        reading.addProperty("datalettura", when.length() >= 16 ? when.substring(0, 16) : new SimpleDateFormat("dd-MM-yyyy HH:mm").format(now));
        reading.addProperty("cautentdescri", "Autolettura da app");
        reading.addProperty("matricolamisuratore", str(p, "matricolamisuratore"));
        reading.addProperty("flaglettura", "");
        acc.getAsJsonArray("letture").add(reading);
        return result("success");
    }

    private JsonObject getBolletteDaPagare(JsonObject p, JsonObject acc) {
        return listOf(acc, "bollette", "nobollette", "listabollette");
    }

    private JsonObject checkPdfExist(JsonObject p) {
        String url = str(p, "pdfurl");
        JsonObject reply = result(pdfFile(URI.create(url).getPath()).isFile() ? "exist" : "notexist");
        reply.addProperty("pdfurl", url);
        reply.addProperty("numstartpdf", "1");
        reply.addProperty("idbolletta", str(p, "idbolletta"));
        return reply;
    }

    // ---------------------------------------------------------------- data

    private JsonObject account(String usercode, String appcode, String datasource) {
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "usercode").equals(usercode) && str(a, "appcode").equals(appcode) && str(a, "datasource").equals(datasource)) {
                return a;
            }
        }
        return null;
    }

    /** Calls made for the logged-in account send userid, appcode and datasource. */
    private JsonObject requester(JsonObject p) {
        return account(str(p, "userid"), str(p, "appcode"), str(p, "datasource"));
    }

    /** The account whose sub-account list holds acc, or acc itself. */
    private JsonObject mainOf(JsonObject acc) {
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            for (JsonElement s : e.getAsJsonObject().getAsJsonArray("subusers")) {
                if (str(s.getAsJsonObject(), "usercode").equals(str(acc, "usercode")) && str(s.getAsJsonObject(), "appcode").equals(str(acc, "appcode"))) {
                    return e.getAsJsonObject();
                }
            }
        }
        return acc;
    }

    private JsonArray subuserList(JsonObject main) {
        JsonArray list = new JsonArray();
        for (JsonElement s : main.getAsJsonArray("subusers")) {
            JsonObject sub = account(str(s.getAsJsonObject(), "usercode"), str(s.getAsJsonObject(), "appcode"), str(main, "datasource"));
            if (sub != null) {
                JsonObject item = new JsonObject();
                item.addProperty("appcode", str(sub, "appcode"));
                item.addProperty("usercode", str(sub, "usercode"));
                item.addProperty("ututent", str(sub, "ututent"));
                list.add(item);
            }
        }
        return list;
    }

    /** The newest (or the oldest) reading that was not refused ("X"). */
    private JsonObject validReading(JsonObject acc, boolean newest) {
        JsonObject found = null;
        for (JsonElement e : acc.getAsJsonArray("letture")) {
            JsonObject r = e.getAsJsonObject();
            if (!"X".equals(str(r, "flaglettura")) && (found == null || date(str(r, "datalettura")).after(date(str(found, "datalettura"))) == newest)) {
                found = r;
            }
        }
        return found;
    }

    private JsonObject lastReading(JsonObject acc) {
        return validReading(acc, true);
    }

    /** m3 a day from the oldest to the newest valid reading; 1 when there is no history. */
    private double averageDailyUse(JsonObject acc, JsonObject last) {
        JsonObject first = validReading(acc, false);
        double days = first == null ? 0 : (date(str(last, "datalettura")).getTime() - date(str(first, "datalettura")).getTime()) / 86400000.0;
        return days < 1 ? 1 : (Long.parseLong(str(last, "valore")) - Long.parseLong(str(first, "valore"))) / days;
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("data non valida: " + text);
        }
    }

    private static boolean has(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject result(String result) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = result("error");
        o.addProperty("errmsg", message);
        return o;
    }
}
