package lbx;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the LBX server, which can't be had: listens for the app's UDP frames on loopback
 * and speaks UDPLBXServer's protocol. On the app's current-data frame it asks for the metadata of
 * each parcel (one receive-time window after another), then for each parcel's readings
 * (temperature, and humidity where the parcel has it), comments and GPS fixes, stores what it
 * gets in {@link #received} and prints it, and ends the session with command 0x85. A request for
 * the configuration (0x87) gets none: the app sends the server no configuration. A request for
 * comments (0x86) gets those handed over with parcels of the asked logger within the asked times.
 *
 * Run: java -cp target/classes lbx.LbxStandIn [port]   (default 19522; the app's LBX settings:
 * address 127.0.0.1 and this port)
 */
public class LbxStandIn extends Thread {
    static final int INIT_TIME = 1514764800;
    static final Charset CP1250 = Charset.forName("windows-1250");

    /** What the app handed over, one line each: "parcel ...", "reading ...", "comment ...", "gps ...". */
    public final List<String> received = new ArrayList<>();

    private final DatagramSocket socket;
    private SocketAddress client;
    private final byte[] session = {1, 2, 3, 4};
    private int parcelId;
    private int parcelStart;
    private int windowFrom;
    private boolean humidity;
    private int step;
    private int parcelDevice;
    /** Comments handed over with parcels: the parcel's logger, the time (seconds since INIT_TIME), the text. */
    private final List<Object[]> comments = new ArrayList<>();

    public LbxStandIn(int port) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        LbxStandIn server = new LbxStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 19522);
        System.out.println("LBX stand-in listening on " + server.socket.getLocalSocketAddress());
        server.run();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                client = packet.getSocketAddress();
                handle(java.util.Arrays.copyOf(buffer, packet.getLength()));
            } catch (Exception e) {
                if (!socket.isClosed()) log("error " + e);
            }
        }
    }

    /** A frame is good when its length field matches and all its bytes, checksum included, add up to 0. */
    static boolean valid(byte[] frame) {
        if (frame.length < 5 || ((frame[2] & 0xFF) << 8 | (frame[3] & 0xFF)) != frame.length) return false;
        byte sum = 0;
        for (byte b : frame) sum += b;
        return sum == 0;
    }

    /** Index of the first payload byte: the header's options run from byte 4 to a 0x00 type. */
    static int payload(byte[] frame) {
        int i = 4;
        while (frame[i] != 0) i += 2 + (frame[i + 1] & 0xFF);
        return i + 1;
    }

    private void handle(byte[] frame) throws Exception {
        if (!valid(frame)) {
            log("dropped a frame with a wrong length or checksum");
            return;
        }
        int kind = (frame[0] & 0xFF) << 8 | (frame[1] & 0xFF);
        int p = payload(frame);
        switch (kind) {
            case 0x8107: // current data: timestamp, config, report id (low byte first), position, name
                log("device " + text(frame, p + 20) + " report " + le(frame, p + 8));
                windowFrom = 0;
                askMetadata();
                break;
            case 0x4181:
                if (frame.length - 1 - p <= 1) { // no parcel in the window: a lone 0
                    send(0x85);
                    break;
                }
                parcelId = be(frame, p);
                String name = text(frame, p + 4);
                int q = p + 4 + name.getBytes(CP1250).length + 1;
                humidity = frame[q] == 2;
                int device = parcelDevice = be(frame, q + 1);
                int received = be(frame, q + 19);
                parcelStart = be(frame, q + 23);
                record("parcel " + parcelId + " \"" + name + "\" device " + device + " interval " + sh(frame, q + 7) * 60
                        + " temp " + sh(frame, q + 9) / 10f + ".." + sh(frame, q + 11) / 10f + (humidity ? " hum " + sh(frame, q + 13) / 10f + ".." + sh(frame, q + 15) / 10f : ""));
                windowFrom = received + 1;
                step = 0;
                askData(0);
                break;
            case 0x4182:
                for (int i = 0, n = frame[p] & 0xFF; i < n && p + 7 + i * 6 < frame.length; i++) {
                    int at = p + 1 + i * 6;
                    record("reading " + parcelId + " " + (step == 0 ? "temp " : "hum ") + (be(frame, at) + INIT_TIME) + " " + sh(frame, at + 4) / 10f);
                }
                if (step == 0 && humidity) askData(1);
                else askRange(0x83);
                break;
            case 0x4183:
                for (int i = 0, n = frame[p] & 0xFF, at = p + 1; i < n; i++) {
                    String comment = text(frame, at + 4);
                    record("comment " + parcelId + " " + (be(frame, at) + INIT_TIME) + " " + comment);
                    comments.add(new Object[]{parcelDevice, be(frame, at), comment});
                    at += 4 + comment.getBytes(CP1250).length + 1;
                }
                askRange(0x84);
                break;
            case 0x4184:
                for (int i = 0, n = frame[p] & 0xFF; i < n; i++) {
                    int at = p + 2 + i * 12;
                    record("gps " + parcelId + " " + (be(frame, at) + INIT_TIME) + " " + Float.intBitsToFloat(be(frame, at + 4)) + " " + Float.intBitsToFloat(be(frame, at + 8)));
                }
                askMetadata();
                break;
            case 0x0187: // configuration: averages off, limits off
                send(0x87, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                break;
            case 0x0186: // comments of a logger between two times: "lbxs", the count, then time and text of each
                int[] answer = {'l', 'b', 'x', 's', 0, 0};
                for (Object[] c : comments) {
                    int time = (int) c[1];
                    if ((int) c[0] != be(frame, p) || time < be(frame, p + 4) || time > be(frame, p + 8)) continue;
                    answer[5]++;
                    byte[] text = ((String) c[2]).getBytes(CP1250);
                    int[] chars = new int[text.length + 1];
                    for (int i = 0; i < text.length; i++) chars[i] = text[i];
                    answer = join(answer, int4(time), chars);
                }
                send(0x86, answer[5] == 0 ? join(answer, int4(0)) : answer);
                break;
            default:
                log("unknown frame " + Integer.toHexString(kind));
        }
    }

    private void askMetadata() throws Exception {
        send(0x81, join(int4(windowFrom), int4(now())));
    }

    private void askData(int input) throws Exception {
        step = input;
        send(0x82, join(int4(parcelId), new int[]{input}, int4(parcelStart), int4(now())));
    }

    private void askRange(int command) throws Exception {
        send(command, join(int4(parcelId), int4(parcelStart - 1), int4(now())));
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000) - INIT_TIME + 60;
    }

    /** Sends command with the session option and the given parameter bytes, then the checksum. */
    private void send(int command, int... params) throws Exception {
        byte[] frame = new byte[10 + params.length + 1];
        frame[0] = 0x01;
        frame[1] = (byte) command;
        frame[2] = (byte) (frame.length >> 8);
        frame[3] = (byte) frame.length;
        frame[4] = 0x06;
        frame[5] = 0x04;
        System.arraycopy(session, 0, frame, 6, 4);
        for (int i = 0; i < params.length; i++) frame[10 + i] = (byte) params[i];
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i];
        frame[frame.length - 1] = (byte) -sum;
        socket.send(new DatagramPacket(frame, frame.length, client));
        if (command == 0x85) log("end of session; received " + received.size() + " items");
    }

    private static int[] int4(int v) {
        return new int[]{v >>> 24, v >>> 16 & 0xFF, v >>> 8 & 0xFF, v & 0xFF};
    }

    private static int[] join(int[]... parts) {
        int[] all = new int[0];
        for (int[] part : parts) {
            int[] next = java.util.Arrays.copyOf(all, all.length + part.length);
            System.arraycopy(part, 0, next, all.length, part.length);
            all = next;
        }
        return all;
    }

    private static int be(byte[] f, int i) {
        return (f[i] & 0xFF) << 24 | (f[i + 1] & 0xFF) << 16 | (f[i + 2] & 0xFF) << 8 | (f[i + 3] & 0xFF);
    }

    private static int le(byte[] f, int i) {
        return (f[i] & 0xFF) | (f[i + 1] & 0xFF) << 8 | (f[i + 2] & 0xFF) << 16 | (f[i + 3] & 0xFF) << 24;
    }

    private static short sh(byte[] f, int i) {
        return (short) ((f[i] & 0xFF) << 8 | (f[i + 1] & 0xFF));
    }

    private static String text(byte[] f, int i) {
        int end = i;
        while (end < f.length && f[end] != 0) end++;
        return new String(f, i, end - i, CP1250);
    }

    private synchronized void record(String line) {
        received.add(line);
        log(line);
    }

    private static void log(String line) {
        System.out.println("[LBX stand-in] " + line);
    }
}
