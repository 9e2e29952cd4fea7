/*
 * Stand-in for the app's API server, which can't be had here. It answers every call of
 * com.altatra.network.ApiService over HTTP on a loopback port, keeps its state in memory and
 * starts from a seed file (stubs/seed.json): markets, past results, game rates, notices, contact
 * numbers and settings. Accounts, wallets, bids and results are real state: sign-up stores the
 * account, bids are refused past the balance and otherwise deducted and recorded, a declared
 * result settles the matching bids and credits the wins.
 *
 * Tests and the start use it through the Java methods below; main() starts it by hand:
 *   java -cp <test class path> stubs.ApiServer [port] [seed file]
 */
package stubs;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public final class ApiServer {

    /** The seed that main() and most tests load, relative to the project root. */
    public static final Path DEFAULT_SEED = Path.of("stubs", "seed.json");

    /**
     * Dates of bids, results and transactions follow this machine's clock and its default zone at
     * the time of the call, as the app's own dates do when it runs beside it.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** Java camelCase fields travel as the snake_case keys of the app's @SerializedName names. */
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Market> markets = new ArrayList<>();
    private final List<Result> results = new ArrayList<>();
    private final List<Bid> bids = new ArrayList<>();
    private final List<Txn> txns = new ArrayList<>();
    private final List<Rate> rates = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final Map<String, String> contact = new LinkedHashMap<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private int nextUserId = 1;
    private int nextMarketId = 1;
    private int nextResultSeq = 1;
    private HttpServer server;

    // ---- What tests and the start call -------------------------------------------------------

    /** Adds the seed's markets, results, rates, notices, contact and settings. */
    public synchronized ApiServer loadSeed(Path file) throws IOException {
        Seed seed;
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            seed = gson.fromJson(in, Seed.class);
        }
        if (seed.markets != null) {
            for (Market m : seed.markets) newMarket(m.gameName, m.marketType, m.openTime, m.closeTime).chartUrl = m.chartUrl;
        }
        if (seed.results != null) {
            for (SeedResult r : seed.results) {
                Result res = new Result();
                res.gameName = r.gameName;
                res.openPanna = r.openPanna;
                res.openDigit = r.openDigit;
                res.closePanna = r.closePanna;
                res.closeDigit = r.closeDigit;
                res.date = today().minusDays(r.daysAgo).toString();
                res.seq = nextResultSeq++;
                results.add(res);
            }
        }
        if (seed.gameRates != null) rates.addAll(seed.gameRates);
        if (seed.notices != null) notices.addAll(seed.notices);
        if (seed.contact != null) contact.putAll(seed.contact);
        if (seed.settings != null) settings.putAll(seed.settings);
        return this;
    }

    /** Listens on 127.0.0.1 at port (0: any free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Not synchronized: a request still being answered needs the lock to finish. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) running.stop(0);
    }

    /** An active account, as sign-up makes it; returns its user_id. */
    public synchronized int addAccount(String mobile, String name, String pin, double balance) {
        Account a = new Account();
        a.userId = nextUserId++;
        a.mobile = mobile;
        a.name = name;
        a.pin = pin;
        a.balance = balance;
        a.joinedDate = today().toString();
        accounts.put(mobile, a);
        return a.userId;
    }

    /** marketType is "Market", "starline" or "galidesawar"; times like "10:00 AM". Returns its id. */
    public synchronized int addMarket(String name, String marketType, String openTime, String closeTime) {
        return newMarket(name, marketType, openTime, closeTime).id;
    }

    /**
     * Declares today's result of a market; null leaves a part undeclared (say, the close before it
     * is out). Every bid of today on that market that the declared parts decide is settled: a
     * winning one is paid at the game rate of its game_type and credited to its account.
     */
    public synchronized void declareResult(String market, String openPanna, String openDigit,
                                           String closePanna, String closeDigit) {
        Market m = market(market);
        if (m == null) throw new IllegalArgumentException("No market " + market);
        String date = today().toString();
        Result r = todaysResult(m.gameName);
        if (r == null) {
            r = new Result();
            r.gameName = m.gameName;
            r.date = date;
            results.add(r);
        }
        r.seq = nextResultSeq++;
        if (openPanna != null) r.openPanna = openPanna;
        if (openDigit != null) r.openDigit = openDigit;
        if (closePanna != null) r.closePanna = closePanna;
        if (closeDigit != null) r.closeDigit = closeDigit;
        for (Bid b : bids) {
            if (!b.settled && b.gameName.equalsIgnoreCase(m.gameName) && b.date.equals(date)) settle(b, r);
        }
    }

    /** The account's wallet balance. */
    public synchronized double balance(String mobile) {
        Account a = accounts.get(mobile);
        if (a == null) throw new IllegalArgumentException("No account " + mobile);
        return a.balance;
    }

    /** Changes one setting, e.g. withdraw_open_time, so that a test can place it around the clock. */
    public synchronized void setSetting(String key, String value) {
        settings.put(key, value);
    }

    /** Now plus minutes on this machine's clock, as a market time ("hh:mm a"). */
    public static String timeFromNow(int minutes) {
        return LocalTime.now().plusMinutes(minutes).format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = args.length > 1 ? Path.of(args[1]) : DEFAULT_SEED;
        int bound = new ApiServer().loadSeed(seed).start(port);
        System.out.println("API stand-in listening on http://127.0.0.1:" + bound + "/");
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> params = params(exchange);
            synchronized (this) {
                answer = route(path, params);
            }
            if (answer == null) {
                code = 404;
                answer = fail("Not found: " + path);
            }
        } catch (RuntimeException e) {
            code = 400;
            answer = fail("Bad request: " + e.getMessage());
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON body's values as text, plus the query string's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.isBlank()) {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                if (e.getValue().isJsonPrimitive()) params.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return params;
    }

    private Object route(String path, Map<String, String> p) {
        switch (path) {
            case "check_mobile": return checkMobile(p);
            case "login": return login(p);
            case "register": return register(p);
            case "contact": return ok(null, contact);
            case "profile": return profile(p);
            case "update_profile": return updateProfile(p);
            case "change_password": return changePassword(p);
            case "bank_details": return bankDetails(p);
            case "settings": return ok(null, settings);
            case "wallet_balance": return walletBalance(p);
            case "wallet_history": return walletHistory(p);
            case "notifications": return notifications(p);
            case "games": return games(p.get("market_type"));
            case "games_by_segment": return gamesBySegment(p);
            case "results": return results(p);
            case "game_rates": return ok(null, map("rates", rates));
            case "used_digits": return usedDigits(p);
            case "place_bid": return placeBid(p);
            case "deposit": return deposit(p);
            case "withdraw": return withdraw(p);
            default: return null;
        }
    }

    // ---- Accounts ----------------------------------------------------------------------------

    private Object checkMobile(Map<String, String> p) {
        String mobile = p.get("mobile");
        if (blank(mobile)) return fail("Mobile number is required");
        Account a = accounts.get(mobile);
        if (a == null) return ok(null, map("exists", false));
        return ok(null, map("exists", true, "status", a.status, "name", a.name));
    }

    private Object login(Map<String, String> p) {
        Account a = accounts.get(p.get("mobile"));
        if (a == null) return fail("Mobile number is not registered");
        if (!a.pin.equals(p.get("password"))) return fail("Incorrect PIN");
        if (!blank(p.get("firebase_token"))) a.firebaseToken = p.get("firebase_token");
        return ok("Login successful", user(a));
    }

    private Object register(Map<String, String> p) {
        String name = p.get("name"), mobile = p.get("mobile"), pin = p.get("password");
        if (blank(name) || blank(mobile) || blank(pin)) return fail("Name, mobile number and PIN are required");
        if (accounts.containsKey(mobile)) return fail("Mobile number is already registered");
        addAccount(mobile, name.trim(), pin, 0);
        Account a = accounts.get(mobile);
        a.firebaseToken = p.get("firebase_token");
        return ok("Registration successful", user(a));
    }

    private Map<String, Object> user(Account a) {
        return map("user_id", a.userId, "name", a.name, "mobile", a.mobile, "balance", money(a.balance));
    }

    private Object profile(Map<String, String> p) {
        Account a = accounts.get(p.get("mobile"));
        if (a == null) return fail("Account not found");
        return ok(null, map("name", a.name, "email", a.email, "joined_date", a.joinedDate, "status", a.status));
    }

    private Object updateProfile(Map<String, String> p) {
        Account a = accounts.get(p.get("mobile"));
        if (a == null) return fail("Account not found");
        if (blank(p.get("name"))) return fail("Name is required");
        a.name = p.get("name").trim();
        if (p.containsKey("email")) a.email = p.get("email");
        return ok("Profile updated", null);
    }

    private Object changePassword(Map<String, String> p) {
        Account a = null;
        for (Account each : accounts.values()) {
            if (String.valueOf(each.userId).equals(p.get("user_id"))) a = each;
        }
        if (a == null) return fail("Account not found");
        if (!a.pin.equals(p.get("current_password"))) return fail("Current PIN is incorrect");
        if (blank(p.get("new_password"))) return fail("New PIN is required");
        a.pin = p.get("new_password");
        return ok("PIN changed successfully", null);
    }

    private Object bankDetails(Map<String, String> p) {
        Account a = accounts.get(p.get("mobile"));
        if (a == null) return fail("Account not found");
        BankDetails b = a.bank;
        if ("update".equals(p.get("action"))) {
            b.accountHolder = p.get("account_holder");
            b.accountNumber = p.get("account_number");
            b.ifsc = p.get("ifsc");
            b.bankName = p.get("bank_name");
            b.paytm = first(p, "paytm", "paytm_no");
            b.phonepe = first(p, "phonepe", "phone_pe");
            b.gpay = first(p, "gpay", "google_pay", "googlepay");
            return ok("Bank details saved", b);
        }
        return ok(null, b);
    }

    // ---- Wallet ------------------------------------------------------------------------------

    private Object walletBalance(Map<String, String> p) {
        Account a = accounts.get(p.get("mobile"));
        if (a == null) return fail("Account not found");
        return ok(null, map("balance", money(a.balance)));
    }

    /** Newest first; market_type keeps only the bids and wins of that market type. */
    private Object walletHistory(Map<String, String> p) {
        String mobile = p.get("mobile");
        if (!accounts.containsKey(mobile)) return fail("Account not found");
        String marketType = p.get("market_type");
        int limit = blank(p.get("limit")) ? Integer.MAX_VALUE : (int) Double.parseDouble(p.get("limit"));
        List<Txn> items = new ArrayList<>();
        for (int i = txns.size() - 1; i >= 0 && items.size() < limit; i--) {
            Txn t = txns.get(i);
            if (!t.mobile.equals(mobile)) continue;
            if (!blank(marketType) && !marketType.equalsIgnoreCase(t.marketType)) continue;
            items.add(t);
        }
        return ok(null, map("items", items));
    }

    private Object deposit(Map<String, String> p) {
        Account a = accounts.get(p.get("mobile"));
        if (a == null) return fail("Account not found");
        double amount = amount(p.get("amount"));
        if (amount <= 0) return fail("Invalid amount");
        a.balance += amount;
        String ref = p.get("reference");
        record(a.mobile, "received", "deposit", "success", amount,
                blank(ref) ? "Deposit" : "Deposit, ref " + ref, null, null);
        return ok("Deposit successful", map("balance", money(a.balance)));
    }

    /** Held as a pending withdrawal: the amount leaves the balance at once. */
    private Object withdraw(Map<String, String> p) {
        Account a = accounts.get(p.get("mobile"));
        if (a == null) return fail("Account not found");
        double amount = amount(p.get("amount"));
        if (amount <= 0) return fail("Invalid amount");
        if (amount > a.balance) return fail("Insufficient balance. Available: ₹" + money(a.balance));
        a.balance -= amount;
        record(a.mobile, "paid", "withdraw", "pending", amount, "Withdrawal request", null, null);
        return ok("Withdrawal request submitted", map("balance", money(a.balance)));
    }

    private Txn record(String mobile, String type, String mode, String status, double amount, String remark,
                       String gameName, String marketType) {
        LocalDateTime now = LocalDateTime.now();
        Txn t = new Txn();
        t.mobile = mobile;
        t.type = type;
        t.mode = mode;
        t.status = status;
        t.amount = money(amount);
        t.remark = remark;
        t.date = now.toLocalDate().toString();
        t.time = now.format(TIME);
        t.gameName = gameName;
        t.marketType = marketType;
        txns.add(t);
        return t;
    }

    // ---- Notices -----------------------------------------------------------------------------

    /** Newest first; a notice above last_seen_id is unread. */
    private Object notifications(Map<String, String> p) {
        int lastSeen = blank(p.get("last_seen_id")) ? 0 : Integer.parseInt(p.get("last_seen_id"));
        List<Map<String, Object>> list = new ArrayList<>();
        int maxId = 0, unread = 0;
        List<Notice> sorted = new ArrayList<>(notices);
        sorted.sort(Comparator.comparingInt((Notice n) -> n.id).reversed());
        for (Notice n : sorted) {
            maxId = Math.max(maxId, n.id);
            if (n.id > lastSeen) unread++;
            list.add(map("id", n.id, "title", n.title, "message", n.message, "created_at", n.createdAt,
                    "is_read", n.id <= lastSeen));
        }
        return ok(null, map("notifications", list, "max_id", maxId, "unread_count", unread));
    }

    // ---- Markets and results -----------------------------------------------------------------

    private Object games(String marketType) {
        List<Map<String, Object>> games = new ArrayList<>();
        for (Market m : markets) {
            if (!blank(marketType) && !marketType.equalsIgnoreCase(m.marketType)) continue;
            games.add(map("id", m.id, "game_name", m.gameName, "market_type", m.marketType,
                    "open_time", m.openTime, "close_time", m.closeTime, "chart_url", m.chartUrl,
                    "result", todaysResult(m.gameName)));
        }
        return ok(null, map("games", games));
    }

    /** Segment 1 is the main markets, 2 starline, 3 galidesawar. */
    private Object gamesBySegment(Map<String, String> p) {
        switch (p.getOrDefault("segment", "")) {
            case "1": return games("Market");
            case "2": return games("starline");
            case "3": return games("galidesawar");
            default: return fail("Unknown segment");
        }
    }

    /** The results of date (yyyy-MM-dd; today when not given), newest first, at most limit. */
    private Object results(Map<String, String> p) {
        String date = blank(p.get("date")) ? today().toString() : p.get("date");
        int limit = blank(p.get("limit")) ? Integer.MAX_VALUE : (int) Double.parseDouble(p.get("limit"));
        List<Result> list = new ArrayList<>();
        for (Result r : results) {
            if (date.equals(r.date)) list.add(r);
        }
        list.sort(Comparator.comparingInt((Result r) -> r.seq).reversed());
        return ok(null, map("results", list.subList(0, Math.min(limit, list.size()))));
    }

    private Market newMarket(String name, String marketType, String openTime, String closeTime) {
        Market m = new Market();
        m.id = nextMarketId++;
        m.gameName = name;
        m.marketType = marketType;
        m.openTime = openTime;
        m.closeTime = closeTime;
        markets.add(m);
        return m;
    }

    private Market market(String name) {
        for (Market m : markets) {
            if (m.gameName.equalsIgnoreCase(name == null ? "" : name.trim())) return m;
        }
        return null;
    }

    private Result todaysResult(String gameName) {
        String date = today().toString();
        for (Result r : results) {
            if (r.gameName.equalsIgnoreCase(gameName) && r.date.equals(date)) return r;
        }
        return null;
    }

    // ---- Bids --------------------------------------------------------------------------------

    private Object placeBid(Map<String, String> p) {
        Account a = accounts.get(p.get("mobile"));
        if (a == null) return fail("Account not found");
        Market m = market(p.get("game_name"));
        if (m == null) return fail("Unknown game: " + p.get("game_name"));
        double amount = amount(p.get("amount"));
        if (amount <= 0) return fail("Invalid amount");
        Bid b = new Bid();
        b.openDigit = nonBlank(p.get("open_digit"));
        b.closeDigit = nonBlank(p.get("close_digit"));
        b.openPanna = nonBlank(p.get("open_panna"));
        b.closePanna = nonBlank(p.get("close_panna"));
        if (b.openDigit == null && b.closeDigit == null && b.openPanna == null && b.closePanna == null) {
            return fail("No digit or panna given");
        }
        if (amount > a.balance) return fail("Insufficient balance. Available: ₹" + money(a.balance));
        a.balance -= amount;
        b.mobile = a.mobile;
        b.gameName = m.gameName;
        b.marketType = m.marketType;
        b.gameType = p.getOrDefault("game_type", "");
        b.session = p.getOrDefault("session", "").toLowerCase(Locale.ROOT);
        b.amount = amount;
        Txn t = record(a.mobile, "paid", "bid", "success", amount,
                m.gameName + " " + b.numbers() + (blank(b.session) ? "" : " (" + b.session + ")"),
                m.gameName, m.marketType);
        b.date = t.date;
        b.time = t.time;
        bids.add(b);
        return ok("Bid placed successfully", map("balance", money(a.balance)));
    }

    /**
     * Today's open and close digits of the mobile's bids on that game (of that game_type when
     * given). A panna counts as its digit: the sum of its digits mod 10.
     */
    private Object usedDigits(Map<String, String> p) {
        String date = today().toString(), gameType = p.get("game_type");
        TreeSet<String> open = new TreeSet<>(), close = new TreeSet<>();
        for (Bid b : bids) {
            if (!b.mobile.equals(p.get("mobile")) || !b.gameName.equalsIgnoreCase(String.valueOf(p.get("game_name")))) continue;
            if (!b.date.equals(date) || (!blank(gameType) && !gameType.equals(b.gameType))) continue;
            if (b.openDigit != null && b.openDigit.length() == 1) open.add(b.openDigit);
            if (b.openPanna != null) open.add(pannaDigit(b.openPanna));
            if (b.closeDigit != null && b.closeDigit.length() == 1) close.add(b.closeDigit);
            if (b.closePanna != null) close.add(pannaDigit(b.closePanna));
        }
        return ok(null, map("open_digits", new ArrayList<>(open), "close_digits", new ArrayList<>(close)));
    }

    /**
     * Settles a bid once the result holds every part it names: each must match (a two-digit
     * open_digit is a jodi, open and close digit together). A win pays amount * win / bet.
     */
    private void settle(Bid b, Result r) {
        String jodi = r.openDigit == null || r.closeDigit == null ? null : r.openDigit + r.closeDigit;
        String[][] parts = {
                {b.openDigit, b.openDigit != null && b.openDigit.length() == 2 ? jodi : r.openDigit},
                {b.closeDigit, r.closeDigit},
                {b.openPanna, r.openPanna},
                {b.closePanna, r.closePanna},
        };
        boolean won = true;
        for (String[] part : parts) {
            if (part[0] == null) continue;
            if (part[1] == null) return;
            won &= part[0].equals(part[1]);
        }
        b.settled = true;
        if (!won) return;
        Rate rate = null;
        for (Rate each : rates) {
            if (each.gameType != null && each.gameType.equals(b.gameType)) rate = each;
        }
        if (rate == null) return;
        double payout = b.amount * Double.parseDouble(rate.win) / Double.parseDouble(rate.bet);
        accounts.get(b.mobile).balance += payout;
        record(b.mobile, "received", "winning", "success", payout,
                "Win: " + b.gameName + " " + b.numbers() + " (" + rate.name + ")", b.gameName, b.marketType);
    }

    private static String pannaDigit(String panna) {
        int sum = 0;
        for (char c : panna.toCharArray()) {
            if (Character.isDigit(c)) sum += c - '0';
        }
        return String.valueOf(sum % 10);
    }

    // ---- Small helpers -----------------------------------------------------------------------

    private static LocalDate today() {
        return LocalDate.now();
    }

    private static Map<String, Object> ok(String message, Object data) {
        return map("success", true, "message", message, "data", data);
    }

    private static Map<String, Object> fail(String message) {
        return map("success", false, "message", message);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String nonBlank(String s) {
        return blank(s) ? null : s.trim();
    }

    private static String first(Map<String, String> p, String... keys) {
        for (String k : keys) {
            if (!blank(p.get(k))) return p.get(k);
        }
        return null;
    }

    private static double amount(String s) {
        try {
            return blank(s) ? 0 : Double.parseDouble(s.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 1500 as "1500", 12.5 as "12.50". */
    private static String money(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v);
    }

    // ---- State -------------------------------------------------------------------------------

    private static final class Account {
        int userId;
        String mobile, name, pin, firebaseToken, email, joinedDate;
        String status = "Active";
        double balance;
        final BankDetails bank = new BankDetails();
    }

    private static final class BankDetails {
        String accountHolder, accountNumber, ifsc, bankName, paytm, phonepe, gpay;
    }

    private static final class Market {
        int id;
        String gameName, marketType, openTime, closeTime, chartUrl;
    }

    private static final class Result {
        String gameName, openPanna, openDigit, closePanna, closeDigit, date;
        transient int seq;
    }

    private static final class Rate {
        String name, bet, win, gameType;
    }

    private static final class Notice {
        int id;
        String title, message, createdAt;
    }

    private static final class Bid {
        String mobile, gameName, marketType, gameType, session, date, time;
        String openDigit, closeDigit, openPanna, closePanna;
        double amount;
        boolean settled;

        /** The digits and pannas played, e.g. "5-370" for a half sangam. */
        String numbers() {
            StringBuilder s = new StringBuilder();
            for (String part : new String[] {openDigit, openPanna, closeDigit, closePanna}) {
                if (part != null) s.append(s.length() == 0 ? "" : "-").append(part);
            }
            return s.toString();
        }
    }

    /** A wallet record as getWalletHistory sends it; game_name and market_type on bids and wins. */
    private static final class Txn {
        transient String mobile;
        String type, mode, status, amount, remark, date, time, gameName, marketType;
    }

    private static final class Seed {
        List<Market> markets;
        List<SeedResult> results;
        List<Rate> gameRates;
        List<Notice> notices;
        Map<String, String> contact;
        Map<String, String> settings;
    }

    /** A past result: days_ago 1 is yesterday. */
    private static final class SeedResult {
        String gameName, openPanna, openDigit, closePanna, closeDigit;
        int daysAgo;
    }
}
