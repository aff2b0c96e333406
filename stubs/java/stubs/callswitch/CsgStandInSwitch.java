/*
 * Stand-in for the call switch and the media path behind it (SIP/RTP signalling, relays), and for
 * the peer's phone, which can't be had here. A small TCP server on loopback that speaks the line
 * protocol of the app's signalling stack (com.prireto.sc3.sstack.SStack): accounts register by uid,
 * an INVITE is routed to the callee, RINGING, ANSWER, the media path's CONNECTED, the key halves
 * (KEY), DTMF and BYE go between the two ends, and a dropped end gives its peer BYE with
 * LOST_CONNECTION. No audio flows. Phone is a scripted peer on the same protocol.
 *
 * Start: see README.md ("Stand-ins"); tests start it in-process with start(0) (a free port) and
 * point the app's PrivateKey.SWITCH_URL setting at address().
 */
package stubs.callswitch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class CsgStandInSwitch {

    /** Disconnect cause codes the switch itself gives (the app's CsgDisconnectCause codes). */
    static final int CALLEE_OFFLINE = 6;
    static final int LOST_CONNECTION = 7;

    private final ServerSocket serverSocket;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    /** callId -> {caller uid, callee uid} */
    private final Map<String, String[]> calls = new ConcurrentHashMap<>();

    private CsgStandInSwitch(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stand-in switch");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static CsgStandInSwitch start(int port) throws IOException {
        return new CsgStandInSwitch(port);
    }

    /** "host:port", the form the app's SWITCH_URL setting takes. */
    public String address() {
        return serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Endpoint endpoint : endpoints.values()) endpoint.close();
    }

    public static void main(String[] args) throws Exception {
        CsgStandInSwitch callSwitch = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in switch on " + callSwitch.address());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Endpoint endpoint = new Endpoint(serverSocket.accept());
                Thread reader = new Thread(endpoint::readLoop, "stand-in switch endpoint");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException stopped) {
            // closed by stop()
        }
    }

    private void send(String uid, String line) {
        Endpoint endpoint = uid == null ? null : endpoints.get(uid);
        if (endpoint != null) endpoint.send(line);
    }

    /** The other end of a call, seen from uid. */
    private String peerOf(String callId, String uid) {
        String[] ends = calls.get(callId);
        if (ends == null) return null;
        return uid.equals(ends[0]) ? ends[1] : ends[0];
    }

    private final class Endpoint {
        private final Socket socket;
        private final PrintWriter out;
        private String uid;

        Endpoint(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        }

        synchronized void send(String line) {
            out.println(line);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void readLoop() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // one line at a time across ends: both ends hear CONNECTED before either's KEY
                while ((line = in.readLine()) != null) synchronized (CsgStandInSwitch.this) {
                    handle(line.split(" "));
                }
            } catch (IOException dropped) {
                // the end went away
            }
            if (uid != null && endpoints.remove(uid, this)) {
                for (Map.Entry<String, String[]> call : calls.entrySet()) {
                    String peer = peerOf(call.getKey(), uid);
                    if (peer != null && calls.remove(call.getKey()) != null) {
                        CsgStandInSwitch.this.send(peer, "BYE " + call.getKey() + " " + LOST_CONNECTION);
                    }
                }
            }
        }

        private void handle(String[] f) {
            switch (f[0]) {
                case "REGISTER":
                    uid = f[1];
                    Endpoint old = endpoints.put(uid, this);
                    if (old != null && old != this) old.close();
                    send("REGISTERED " + uid);
                    break;
                case "INVITE":
                    if (!endpoints.containsKey(f[2])) {
                        send("BYE " + f[1] + " " + CALLEE_OFFLINE);
                        break;
                    }
                    calls.put(f[1], new String[]{uid, f[2]});
                    CsgStandInSwitch.this.send(f[2], "INVITE " + f[1] + " " + uid + " " + f[3]);
                    break;
                case "PUSH":
                    // A push names a call still ringing for this end: its INVITE is sent again.
                    String[] ends = calls.get(f[1]);
                    if (ends != null && ends[1].equals(uid)) send("INVITE " + f[1] + " " + ends[0] + " -");
                    break;
                case "ANSWER":
                    String caller = peerOf(f[1], uid);
                    CsgStandInSwitch.this.send(caller, "ANSWER " + f[1]);
                    // the media path between the two ends is up
                    CsgStandInSwitch.this.send(caller, "CONNECTED " + f[1]);
                    send("CONNECTED " + f[1]);
                    break;
                case "BYE":
                    String peer = peerOf(f[1], uid);
                    calls.remove(f[1]);
                    CsgStandInSwitch.this.send(peer, String.join(" ", f));
                    break;
                default: // RINGING, KEY, DTMF go to the other end as they are
                    CsgStandInSwitch.this.send(peerOf(f[1], uid), String.join(" ", f));
            }
        }
    }

    /**
     * A scripted peer's phone on the switch: it rings on INVITE and sends its key half once the
     * media path is up, as the app's stack does; everything else is driven by the test. Each line
     * it receives is kept in order for next().
     */
    public static final class Phone {
        private final Socket socket;
        private final PrintWriter out;
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        private final Map<String, String> ownKeys = new ConcurrentHashMap<>();
        private final Map<String, String> fingerprints = new ConcurrentHashMap<>();
        public final String uid;

        public Phone(String address, String uid) throws IOException {
            this.uid = uid;
            int colon = address.lastIndexOf(':');
            socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            Thread reader = new Thread(this::readLoop, "stand-in phone " + uid);
            reader.setDaemon(true);
            reader.start();
            send("REGISTER " + uid);
            next("REGISTERED");
        }

        private synchronized void send(String line) {
            out.println(line);
        }

        private void readLoop() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] f = line.split(" ");
                    if (f[0].equals("INVITE")) send("RINGING " + f[1]);
                    if (f[0].equals("CONNECTED")) {
                        String key = keyHalf();
                        ownKeys.put(f[1], key);
                        send("KEY " + f[1] + " " + key);
                    }
                    if (f[0].equals("KEY")) fingerprints.put(f[1], CsgStandInSwitch.fingerprint(ownKeys.get(f[1]), f[2]));
                    received.add(line);
                }
            } catch (IOException closed) {
                // hung up the line
            }
        }

        /** Waits up to 10 s for the next line that starts with word, skipping others; null if none. */
        public String next(String word) {
            try {
                long end = System.currentTimeMillis() + 10_000;
                String line;
                while ((line = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                    if (line.startsWith(word + " ") || line.equals(word)) return line;
                }
                return null;
            } catch (InterruptedException e) {
                return null;
            }
        }

        /** Places a call to the account uid (number: a PBX extension, or null); returns the call id. */
        public String call(String toUid) {
            String callId = UUID.randomUUID().toString();
            send("INVITE " + callId + " " + toUid + " -");
            return callId;
        }

        public void answer(String callId) {
            send("ANSWER " + callId);
        }

        public void dtmf(String callId, String digit) {
            send("DTMF " + callId + " " + digit);
        }

        /** Ends the call, giving the other end the cause code (the app's CsgDisconnectCause codes). */
        public void hangUp(String callId, int cause) {
            send("BYE " + callId + " " + cause);
        }

        /** The short authentication string both ends derive from the two key halves. */
        public String fingerprint(String callId) {
            return fingerprints.get(callId);
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    static String keyHalf() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return hex(bytes, bytes.length);
    }

    /** The two halves in sorted order, hashed; the first four bytes as "XXXX XXXX". */
    static String fingerprint(String own, String peer) {
        try {
            String joined = own.compareTo(peer) < 0 ? own + peer : peer + own;
            String hex = hex(MessageDigest.getInstance("SHA-256").digest(joined.getBytes(StandardCharsets.UTF_8)), 4);
            return hex.substring(0, 4) + " " + hex.substring(4);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) builder.append(String.format("%02X", bytes[i]));
        return builder.toString();
    }
}
