package andbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's native backend (VPN engine, account/sign-in, billing, config server),
 * which is not available. It keeps its state in memory, all of it in {@link #state}, so tests
 * reset it by putting a new State there. The licence check always refuses, the user is unpaid
 * unless a test says otherwise, the connection is a small state machine and sign-in codes are
 * logged as an SMS or mail would carry them.
 */
public class Andbackend {
    /** login and forceLogin results; the message of a failure is in lastError(). */
    public static final long LOGIN_OK = 0;
    public static final long LOGIN_FAILED = 1;
    public static final long LOGIN_DEVICE_LIMIT = 2;
    public static final long LOGIN_CODE_EXPIRED = 3;

    // Connection states, the values of com.valtavo.code.utils.LoginType.
    private static final long DISCONNECTED = 0;
    // Pro states, the values of LoginType.PRO_STATE_ACTIVE and PRO_STATE_TRIAL.
    private static final long PRO_ACTIVE = 1, PRO_TRIAL = 2;
    private static final long CONNECTING = 1;
    private static final long CONNECTED = 2;

    private static final long CODE_LIFE_MS = 5 * 60 * 1000;
    private static final String[][] ROUTES = {{"hk-1", "Hong Kong", "hk"}, {"jp-1", "Tokyo", "jp"},
            {"sg-1", "Singapore", "sg"}, {"us-1", "Los Angeles", "us"}};

    private static State state = new State();

    private static class Account {
        String password;
        /** 1 bound by phone, 2 by email. */
        long bindType;
        /** Oldest first. */
        List<String> devices = new ArrayList<>();
    }

    private static class State {
        String deviceId = "";
        boolean session;
        /** The signed-in account's key; null for the guest. */
        String user;
        long replyType;
        long connection = DISCONNECTED;
        int connectSeq;
        String route = ROUTES[0][0];
        long proState;
        long proSeconds;
        long freeBalance = 500;
        boolean userMarkDanger;
        String pbList = "";
        String latestVersion = "1.0.0";
        String lastError = "";
        ConfigStatus config = new ConfigStatus();
        Map<String, Account> accounts = new HashMap<>();
        /** Issued codes by account key, and when each was issued. */
        Map<String, String> codes = new HashMap<>();
        Map<String, Long> codeTimes = new HashMap<>();
        String[][] bulletins = {{"Welcome", "Free users get 500 MB of traffic.", "2026-12-01"},
                {"New routes", "Tokyo and Singapore routes are open.", "2026-12-10"}};
    }

    /** The licence check: this stand-in always refuses. */
    public static boolean appCheck(String id, String code) {
        return false;
    }

    public static synchronized String getPBList(String a, String b) {
        return state.pbList;
    }

    /** Starts a guest session for the device, unless a session is already open. */
    public static synchronized void reloadEnv(String model, String paymentConfigs, String deviceId, String appId,
                                              String apiHost) {
        if (!state.session) {
            state.deviceId = deviceId;
            state.session = true;
            state.replyType = 2;
        }
    }

    public static synchronized boolean isLogin() {
        return state.session;
    }

    public static synchronized boolean isUserMarkDanger() {
        return state.userMarkDanger;
    }

    /** "" before a session; replyType 2 once after the guest account was made; the route while connected. */
    public static synchronized String backendInfo() {
        if (!state.session) {
            return "";
        }
        JsonObject o = new JsonObject();
        o.addProperty("replyType", state.replyType);
        state.replyType = 0;
        boolean on = state.connection == CONNECTED;
        o.addProperty("status", on ? 1 : 0);
        if (on) {
            String[] r = route(state.route);
            o.addProperty("location", r[1]);
            o.addProperty("icon", r[2]);
        }
        return o.toString();
    }

    public static synchronized long getBackendState() {
        return state.connection;
    }

    /** A session is on the free trial (unpaid, with the free balance) unless a test set a pro state. */
    public static synchronized Long isPro() {
        return state.proState != 0 ? state.proState : state.session ? PRO_TRIAL : 0L;
    }

    /** The account reply: freeBalance in MB, remainingTime in seconds (it does not run down here). */
    public static synchronized String expiration() {
        boolean pro = state.proState == PRO_ACTIVE;
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("pro", pro);
        o.addProperty("remainingTime", pro ? state.proSeconds : 0);
        o.addProperty("freeBalance", state.freeBalance);
        o.addProperty("expired", pro && state.proSeconds <= 0);
        return o.toString();
    }

    public static synchronized ConfigStatus getConfigStatus() {
        return state.config;
    }

    public static synchronized String getAllBulletinLists() {
        JsonArray list = new JsonArray();
        for (String[] b : state.bulletins) {
            JsonObject o = new JsonObject();
            o.addProperty("title", b[0]);
            o.addProperty("content", b[1]);
            o.addProperty("time", b[2]);
            list.add(o);
        }
        return list.toString();
    }

    public static synchronized String checkVer() {
        JsonObject o = new JsonObject();
        o.addProperty("ver", state.latestVersion);
        o.addProperty("url", "https://valtavo.example/download");
        o.addProperty("content", "Faster connections and fixes.");
        return o.toString();
    }

    public static String getAntiLostUrl() {
        return "https://valtavo.example/latest";
    }

    public static boolean checkDSIsOk(String host, String key) {
        return host != null && !host.isEmpty() && key != null && !key.isEmpty();
    }

    /**
     * Asks each "host[:port]" entry (comma or space separated, port 123 by default) for the time
     * by SNTP; true when one answers within 5 minutes of the local clock, or when there is no entry.
     */
    public static boolean isLocalTimeCorrect(String ntpServers) {
        boolean any = false;
        for (String entry : ntpServers.trim().split("[,\\s]+")) {
            if (entry.isEmpty()) {
                continue;
            }
            any = true;
            int colon = entry.lastIndexOf(':');
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(500);
                byte[] buf = new byte[48];
                buf[0] = 0x1B; // version 3, client mode
                InetAddress host = InetAddress.getByName(colon < 0 ? entry : entry.substring(0, colon));
                int port = colon < 0 ? 123 : Integer.parseInt(entry.substring(colon + 1));
                socket.send(new DatagramPacket(buf, 48, host, port));
                socket.receive(new DatagramPacket(buf, 48));
                long secs = 0;
                long frac = 0;
                for (int i = 0; i < 4; i++) {
                    secs = secs << 8 | buf[40 + i] & 0xFF;
                    frac = frac << 8 | buf[44 + i] & 0xFF;
                }
                long serverMs = (secs - 2208988800L) * 1000 + (frac * 1000 >> 32);
                if (Math.abs(serverMs - System.currentTimeMillis()) <= 5 * 60 * 1000) {
                    return true;
                }
            } catch (IOException | NumberFormatException e) {
                // No answer from this entry; try the next.
            }
        }
        return !any;
    }

    /** 0 unbound (guest), 1 bound by phone, 2 by email. */
    public static synchronized long getUserBindStatus() {
        return state.user == null ? 0 : state.accounts.get(state.user).bindType;
    }

    /** The account key once signed in, else "guest-" and the start of the device id. */
    public static synchronized String getUserName() {
        String id = state.deviceId == null ? "" : state.deviceId;
        return state.user != null ? state.user : "guest-" + id.substring(0, Math.min(8, id.length()));
    }

    /** Connecting now, connected 500 ms later unless stop() comes first. Empty guid: the first route. */
    public static synchronized void start(String guid, String packageName, String deviceName) {
        final State s = state;
        s.route = guid == null || guid.isEmpty() ? ROUTES[0][0] : guid;
        s.connection = CONNECTING;
        final int seq = ++s.connectSeq;
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (Andbackend.class) {
                if (s.connectSeq == seq) {
                    s.connection = CONNECTED;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static synchronized void stop() {
        state.connection = DISCONNECTED;
        state.connectSeq++;
    }

    public static String getRouteList() {
        JsonArray list = new JsonArray();
        for (String[] r : ROUTES) {
            JsonObject o = new JsonObject();
            o.addProperty("guid", r[0]);
            o.addProperty("name", r[1]);
            o.addProperty("icon", r[2]);
            list.add(o);
        }
        return list.toString();
    }

    /** Issues a 6-digit code for the account key (dialing code + phone, or email) and logs it. */
    public static synchronized String sendCode(String account) {
        if (account == null || account.isEmpty()) {
            return "Enter a phone number or email";
        }
        issueCode(account);
        return "";
    }

    /**
     * Mode 1: the key is region + account and password the code sent to it; mode 2: the key and its
     * password. A known device, or fewer devices than the config's limit, may sign in.
     */
    public static synchronized long login(long mode, String region, String account, String password,
                                          String deviceId) {
        state.deviceId = deviceId;
        String key = mode == 1 ? region + account : account;
        Account a = state.accounts.get(key);
        if (mode == 1) {
            long r = checkCode(key, password);
            if (r != LOGIN_OK) {
                state.lastError = codeError(r);
                return r;
            }
        } else if (a != null && !a.password.equals(password)) {
            a = null;
        }
        if (a == null) {
            state.lastError = "Wrong account or password";
            return LOGIN_FAILED;
        }
        if (!a.devices.contains(deviceId) && a.devices.size() >= state.config.getLimitDevices()) {
            state.lastError = "Too many devices";
            return LOGIN_DEVICE_LIMIT;
        }
        if (mode == 1) {
            state.codes.remove(key);
        }
        return enter(key, a);
    }

    /** Signs in past the device limit, dropping the oldest device; password may be the password or the code. */
    public static synchronized long forceLogin(String account, String password) {
        Account a = state.accounts.get(account);
        boolean byCode = checkCode(account, password) == LOGIN_OK;
        if (a == null || !byCode && !a.password.equals(password)) {
            state.lastError = "Wrong account or password";
            return LOGIN_FAILED;
        }
        if (byCode) {
            state.codes.remove(account);
        }
        if (!a.devices.contains(state.deviceId) && !a.devices.isEmpty()
                && a.devices.size() >= state.config.getLimitDevices()) {
            a.devices.remove(0);
        }
        return enter(account, a);
    }

    /** ENABLED (1) for an account bound by phone, UNCHANGED (0) otherwise. */
    public static synchronized long getLoginType() {
        return getUserBindStatus() == 1 ? 1 : 0;
    }

    public static synchronized String lastError() {
        return state.lastError;
    }

    public static synchronized String bindPhone(String region, String phone, String code, String password) {
        return bind(region + phone, code, password, 1);
    }

    public static synchronized String bindEmail(String email, String password, String confirm, String referral,
                                                String code) {
        if (!password.equals(confirm)) {
            return "Passwords do not match";
        }
        return bind(email, code, password, 2);
    }

    /** Sends a reset code to the account of the phone (with or without the region in front). */
    public static synchronized String requestReset(String phone, String region) {
        String key = state.accounts.containsKey(region + phone) ? region + phone : phone;
        if (!state.accounts.containsKey(key)) {
            return "No account uses this phone number";
        }
        issueCode(key);
        return "";
    }

    public static synchronized String resetPassword(String region, String account, String code, String password) {
        String key = region + account;
        long r = checkCode(key, code);
        if (r != LOGIN_OK) {
            return codeError(r);
        }
        Account a = state.accounts.get(key);
        if (a == null) {
            return "No such account";
        }
        state.codes.remove(key);
        a.password = password;
        return "";
    }

    /** Changes the signed-in account's password. */
    public static synchronized String updatePassword(String newPassword, String oldPassword) {
        Account a = state.user == null ? null : state.accounts.get(state.user);
        if (a == null) {
            return "Sign in first";
        }
        if (!a.password.equals(oldPassword)) {
            return "Wrong current password";
        }
        a.password = newPassword;
        return "";
    }

    /** Test hook: pro state (LoginType.PRO_STATE_*) and the seconds left; 0 seconds of pro is expired. */
    public static synchronized void setPro(long proState, long remainingSeconds) {
        state.proState = proState;
        state.proSeconds = remainingSeconds;
    }

    /** Test hook: a free user's balance in MB. */
    public static synchronized void setFreeBalance(long mb) {
        state.freeBalance = mb;
    }

    /** Test hook: the block list getPBList answers. */
    public static synchronized void setPBList(String list) {
        state.pbList = list;
    }

    /** Test hook: the version checkVer offers. */
    public static synchronized void setLatestVersion(String ver) {
        state.latestVersion = ver;
    }

    private static String[] route(String guid) {
        for (String[] r : ROUTES) {
            if (r[0].equals(guid)) {
                return r;
            }
        }
        return ROUTES[0];
    }

    private static void issueCode(String key) {
        String code = String.format("%06d", (int) (Math.random() * 1000000));
        state.codes.put(key, code);
        state.codeTimes.put(key, System.currentTimeMillis());
        System.out.println((key.contains("@") ? "Mail to " : "SMS to +") + key
                + ": your Valtavo verification code is " + code);
    }

    /** LOGIN_OK when the code was issued for the key within 5 minutes, LOGIN_FAILED when another, else LOGIN_CODE_EXPIRED. */
    private static long checkCode(String key, String code) {
        String issued = state.codes.get(key);
        if (issued == null || System.currentTimeMillis() - state.codeTimes.get(key) > CODE_LIFE_MS) {
            return LOGIN_CODE_EXPIRED;
        }
        return issued.equals(code) ? LOGIN_OK : LOGIN_FAILED;
    }

    private static String codeError(long result) {
        return result == LOGIN_CODE_EXPIRED ? "Verification code expired, send a new one" : "Wrong verification code";
    }

    private static String bind(String key, String code, String password, long bindType) {
        long r = checkCode(key, code);
        if (r != LOGIN_OK) {
            return codeError(r);
        }
        if (state.accounts.containsKey(key)) {
            return "This account is already bound";
        }
        state.codes.remove(key);
        Account a = new Account();
        a.password = password;
        a.bindType = bindType;
        state.accounts.put(key, a);
        enter(key, a);
        return "";
    }

    /** The session becomes the account's, on this device. */
    private static long enter(String key, Account a) {
        if (!a.devices.contains(state.deviceId)) {
            a.devices.add(state.deviceId);
        }
        state.user = key;
        state.session = true;
        state.lastError = "";
        return LOGIN_OK;
    }
}
