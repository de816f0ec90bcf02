/*
 * Runs a UDP request and reply exchange in which a remote server pulls parcel records, sensor
 * readings, GPS fixes and comments out of a local Room database, and can push config limits and
 * comments back into it. startServer stores the round parameters and starts a ServerThread. Its
 * run loop resolves the server address once, sends an opening frame at least ten seconds after the
 * previous one, and hands each reply to receivePacket. receivePacket checks length and checksum,
 * then dispatches on the command byte; most commands build a reply in the shared 2048-byte buffer
 * and send a trimmed copy. Results reach the caller only through StateListener callbacks posted on
 * workerHandler, and release or shutdownThread stop the loop by clearing running and closing the
 * socket.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import pl.draterel.parcellogger.manager.ParcelDatabase;
import pl.draterel.parcellogger.model.LBData;

// Timestamps on the wire are seconds since 2018-01-01 00:00:00 UTC (1514764800).
public class UdpLbxServer extends BinaryWriter
{
    /**
     * Parcel id placed in the config request and in every comments request; only startServer sets
     * it.
     */
    public int commentsParcelId;
    /**
     * Used only to reach the ParcelRepository instance and the report config id.
     */
    public Context context;
    /**
     * Four zero bytes from construction, passed unchanged into every buildPacket call; nothing in
     * this class writes to it afterwards.
     */
    public byte[] deviceKey;
    /**
     * Trailing string of the current-data frame built by createDataFrame.
     */
    public String deviceName;
    public int deviceType;
    public String login;
    /**
     * May be null; every callback is null-checked and posted on workerHandler rather than called
     * on the server thread.
     */
    public StateListener listener;
    /**
     * False from the constructor and never assigned again in this class; when true, the end of a
     * round calls release and reports onFinished(false).
     */
    public boolean stopAfterSend;
    public String password;
    /**
     * Records whose sending flag onError clears and finishRound turns into sent; within this class
     * entries only arrive through finishRound merging pendingData.
     */
    @SuppressLint({ "UseSparseArrays" })
    public HashMap<Integer, LBData> liveData;
    /**
     * Records held back while a round runs; finishRound merges them into liveData and empties this
     * map, so anything added mid-exchange joins the next round without being marked sent.
     */
    @SuppressLint({ "UseSparseArrays" })
    public HashMap<Integer, LBData> pendingData;
    /**
     * Port the socket binds to; equal to the constructor port and never changed, unlike
     * serverPort.
     */
    public int localPort;
    public int[] extraValues;
    /**
     * Formats log text only; wire times are first converted back from 2018-epoch seconds to Unix
     * milliseconds.
     */
    @SuppressLint({ "SimpleDateFormat" })
    public SimpleDateFormat dateFormat;
    /**
     * Reset by every received datagram, raised by each receive timeout and by each loop pass
     * without a resolved server address; run stops everything once it reaches 5.
     */
    public long errorCount;
    /**
     * Destination port; starts equal to localPort and is overwritten with the sender's port of
     * each received datagram, which new packets in sendFrame then use.
     */
    public int serverPort;
    /**
     * Set only when the host is not an IP literal; run resolves it through URL.getHost, which
     * needs a scheme to parse.
     */
    public String serverUrl;
    /**
     * True only when both login and password are non-empty; passed to buildPacket for every frame.
     */
    public boolean hasCredentials;
    /**
     * Single work area shared by receiving and by building every outgoing frame; receivePacket
     * copies a request out and zero-fills the buffer before a reply is written into it, and each
     * builder returns a trimmed copy.
     */
    public byte[] buffer;
    /**
     * Unix seconds; the 2018 epoch offset is subtracted only when the comments request is built.
     */
    public int fromTime;
    /**
     * Unix seconds ending the comments window, also reused when handleComments asks for more.
     */
    public int toTime;
    /**
     * Unix seconds sent in the config request after subtracting the 2018 epoch offset.
     */
    public int configTime;
    /**
     * Parcel that receives the humidity limits from command 135 and the comments parsed by
     * handleComments.
     */
    public int selectedParcelId;
    /**
     * Set after run sends its opening frame; while true, run neither paces nor sends and only
     * listens, so a multi-step exchange continues until onError or finishRound clears it.
     */
    public boolean waitingResponse;
    /**
     * Only cleared in release; the no-argument Handler constructor binds both handlers to the
     * Looper of the constructing thread, so the object must be built on a thread that has one.
     */
    public Handler mainHandler;
    public InetAddress serverAddress;
    /**
     * Every listener callback is posted here, so it runs on the constructing thread's Looper
     * instead of the server thread.
     */
    public Handler workerHandler;
    /**
     * Replaced by each startServer call; release and shutdownThread act on whichever thread is
     * current.
     */
    public ServerThread thread;
    /**
     * Zero makes run open each round with a current-data frame; any other value opens with a
     * config request.
     */
    public int configMode;
    /**
     * Set only when the host matches an IP address pattern, so run resolves it directly with
     * InetAddress.getByName.
     */
    public String hostAddress;
    
    /**
     * Stores the connection settings. When host is null or port is not positive, neither address
     * field is set, run can never resolve a server, and each paced loop pass counts an error until
     * five of them stop the thread.
     */
    public UdpLbxServer(final Context context, final StateListener listener, final String host, final int port, final String login, final String password, final int deviceType, final String deviceName, final int[] extraValues) {
        this.stopAfterSend = false;
        this.mainHandler = new Handler();
        this.workerHandler = new Handler();
        this.buffer = new byte[2048];
        this.liveData = new HashMap<Integer, LBData>();
        this.pendingData = new HashMap<Integer, LBData>();
        this.waitingResponse = false;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.errorCount = 0L;
        this.deviceKey = new byte[4];
        this.context = context;
        this.listener = listener;
        this.login = login;
        this.password = password;
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.extraValues = extraValues;
        // TextUtils.isEmpty treats null as empty, so a null login or password also means no
        // credentials.
        this.hasCredentials = (!TextUtils.isEmpty((CharSequence)login) && !TextUtils.isEmpty((CharSequence)password));
        if (host != null && port > 0) {
            // The same port serves as the local bind port and as the first destination port.
            this.localPort = (this.serverPort = port);
            // An IP literal is kept as given; anything else is treated as a host name or URL.
            if (Patterns.IP_ADDRESS.matcher(host).matches()) {
                this.hostAddress = host;
            }
            else {
                String serverUrl;
                if (host.contains("http://") || host.contains("https://")) {
                    serverUrl = host;
                }
                else {
                    serverUrl = "http://" + host;
                }
                this.serverUrl = serverUrl;
            }
        }
    }
    
    /**
     * Stops the current server thread without posting onReleased: clearing running ends the run
     * loop after its current pass, and closing the socket makes a blocked receive throw.
     */
    public static void shutdownThread(final UdpLbxServer udpLbxServer) {
        if (udpLbxServer.thread != null) {
            udpLbxServer.thread.running = false;
            udpLbxServer.thread.closeSocket();
        }
    }
    
    /**
     * Builds the current-data frame in frame, normally the shared buffer, and returns a copy
     * trimmed to its length. After the buildPacket header it writes five little-endian ints, the
     * current 2018-epoch time, the report config id, the id of the newest parcel marked send or
     * received, and two zeros, then deviceName. Example: at Unix second 1514768400 the time field
     * is 3600.
     */
    public static byte[] createDataFrame(final UdpLbxServer udpLbxServer, final byte[] frame, final byte[] fourByteField, final byte[] twoByteField) {
        final int headerEnd = buildPacket(udpLbxServer.hasCredentials, udpLbxServer.login, udpLbxServer.password, udpLbxServer.deviceType, frame, fourByteField, twoByteField, udpLbxServer.deviceKey, udpLbxServer.extraValues);
        final ParcelRepository repository = ParcelRepository.Companion.getInstance(udpLbxServer.context);
        final ParcelDao_Impl parcelDao = (ParcelDao_Impl) repository.parcelDatabase.parcelDao();
        // Picks the single newest parcel by receivedAt among those flagged send or received; only
        // its id is used below.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Parcel WHERE (send = 1 OR received = 1) ORDER BY receivedAt DESC LIMIT 1", 0);
        parcelDao.__db.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(parcelDao.__db, query, false, null);
        Parcel2 parcel;
        try {
            final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
            final int receivedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "receivedAt");
            final int reportIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "reportId");
            final int deviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceId");
            final int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int commentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "comment");
            final int tempLowIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tempLow");
            final int tempHighIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tempHigh");
            final int humLowIndex = CursorUtil.getColumnIndexOrThrow(cursor, "humLow");
            final int humHighIndex = CursorUtil.getColumnIndexOrThrow(cursor, "humHigh");
            final int intervalIndex = CursorUtil.getColumnIndexOrThrow(cursor, "interval");
            final int sendIndex = CursorUtil.getColumnIndexOrThrow(cursor, "send");
            final int receivedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "received");
            final int sentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sent");
            final int hiddenIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hidden");
            final int configIndex = CursorUtil.getColumnIndexOrThrow(cursor, "config");
            final int endedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ended");
            // No matching row leaves parcel null, which becomes report id 0.
            if (cursor.moveToFirst()) {
                parcel = new Parcel2(cursor.getInt(idIndex), cursor.getLong(createdAtIndex), cursor.getLong(receivedAtIndex), cursor.getInt(reportIdIndex), cursor.getInt(deviceIdIndex), cursor.getString(nameIndex), cursor.getString(commentIndex), cursor.getFloat(tempLowIndex), cursor.getFloat(tempHighIndex), cursor.getFloat(humLowIndex), cursor.getFloat(humHighIndex), cursor.getInt(intervalIndex), cursor.getInt(sendIndex) != 0, cursor.getInt(receivedIndex) != 0, cursor.getInt(sentIndex) != 0, cursor.getInt(hiddenIndex) != 0, cursor.getInt(configIndex), cursor.getInt(endedIndex) != 0);
            }
            else {
                parcel = null;
            }
        }
        finally {
            // Runs even when a column lookup throws, so the cursor is closed and the query
            // returned to Room's pool on every path.
            cursor.close();
            query.release();
        }
        // Integer seconds since the 2018 epoch, the unit of every time field on the wire.
        final int now = (int)(System.currentTimeMillis() / 1000L) - 1514764800;
        final int reportConfigId = repository.getReportConfigId(udpLbxServer.context);
        int reportId;
        if (parcel != null) {
            reportId = parcel.id;
        }
        else {
            reportId = 0;
        }
        // The innermost call writes first, so the order is time, config id, report id, two zero
        // ints, then the name; each helper returns the next free offset for the next one.
        final int end = writeCp1250String(frame, writeIntLittleEndian(frame, writeIntLittleEndian(frame, writeIntLittleEndian(frame, writeIntLittleEndian(frame, writeIntLittleEndian(frame, headerEnd, now), reportConfigId), reportId), 0), 0), udpLbxServer.deviceName);
        // One byte after the payload is reserved for the checksum, so total counts it.
        final int total = end + 1;
        // Runs before the checksum because isChecksumValid sums every byte, the length bytes
        // included.
        writeLengthHeader(frame, total);
        // This byte is expected to bring the sum of all total bytes to zero modulo 256, which
        // isChecksumValid rechecks on the copy.
        frame[end] = checksum(frame, total);
        // Copying detaches the frame from the shared buffer, which the next receive overwrites.
        final byte[] copy = Arrays.copyOf(frame, total);
        udpLbxServer.log("createFrameActualData config = " + reportConfigId + " reportId " + reportId + " deviceName " + udpLbxServer.deviceName);
        // A failed self-check is only logged; the frame is still returned and sent.
        if (!isChecksumValid(copy)) {
            udpLbxServer.log("createFrameActualData SUM TEST FAILED");
        }
        return copy;
    }
    
    /**
     * Builds the config request: a header without tag fields, bytes 0 and 1 overwritten, then
     * parcelId and time as big-endian ints. time is already in 2018-epoch seconds; run passes
     * configTime minus the offset.
     */
    public static byte[] createGetConfigFrame(final UdpLbxServer udpLbxServer, final byte[] frame, final byte[] fourByteField, final byte[] twoByteField, final int parcelId, final int time) {
        final int headerEnd = buildPacket(udpLbxServer.hasCredentials, udpLbxServer.login, udpLbxServer.password, udpLbxServer.deviceType, frame, null, null, udpLbxServer.deviceKey, udpLbxServer.extraValues);
        frame[0] = 1;
        // As a byte -121 is 0x87, which the receive side's & 0xFF mask reads as 135, the code the
        // dispatcher handles as the config reply.
        frame[1] = -121;
        final int end = writeIntBigEndian(frame, writeIntBigEndian(frame, headerEnd, parcelId), time);
        final int total = end + 1;
        writeLengthHeader(frame, total);
        frame[end] = checksum(frame, total);
        final StringBuilder append = new StringBuilder().append("createGetConfigFrame ").append(parcelId).append(" --> ");
        final SimpleDateFormat dateFormat = udpLbxServer.dateFormat;
        // Adds the epoch back and scales to milliseconds only for the log line.
        udpLbxServer.log(append.append(dateFormat.format(new Date((time + 1514764800) * 1000L))).toString());
        final byte[] copy = Arrays.copyOf(frame, total);
        if (!isChecksumValid(copy)) {
            udpLbxServer.log("createGetConfigFrame SUM TEST FAILED");
        }
        return copy;
    }
    
    /**
     * Builds the comments request: a header carrying the echoed tag fields, command byte -122 (134
     * once masked, the code handled by handleComments), then parcelId, from and to as big-endian
     * ints in 2018-epoch seconds. It follows a config reply, and handleComments sends it again
     * with from moved to the last parsed comment time while comments remain.
     */
    public static byte[] createGetCommentsFrame(final UdpLbxServer udpLbxServer, final byte[] frame, final byte[] fourByteField, final byte[] twoByteField, final int parcelId, final int from, final int to) {
        final int headerEnd = buildPacket(udpLbxServer.hasCredentials, udpLbxServer.login, udpLbxServer.password, udpLbxServer.deviceType, frame, fourByteField, twoByteField, udpLbxServer.deviceKey, udpLbxServer.extraValues);
        frame[0] = 1;
        frame[1] = -122;
        final int end = writeIntBigEndian(frame, writeIntBigEndian(frame, writeIntBigEndian(frame, headerEnd, parcelId), from), to);
        final int total = end + 1;
        writeLengthHeader(frame, total);
        frame[end] = checksum(frame, total);
        final StringBuilder append = new StringBuilder().append("getCommentsFrame ").append(parcelId).append(" --> ");
        final SimpleDateFormat dateFormat = udpLbxServer.dateFormat;
        final StringBuilder append2 = append.append(dateFormat.format(new Date((from + 1514764800) * 1000L))).append(" - ");
        final SimpleDateFormat dateFormat2 = udpLbxServer.dateFormat;
        udpLbxServer.log(append2.append(dateFormat2.format(new Date((to + 1514764800) * 1000L))).toString());
        final byte[] copy = Arrays.copyOf(frame, total);
        if (!isChecksumValid(copy)) {
            udpLbxServer.log("createGetCommentFrame SUM TEST FAILED");
        }
        return copy;
    }
    
    /**
     * Sums every byte as a signed value and accepts the frame when the low eight bits are zero;
     * masking makes the signed sum equal to an unsigned sum modulo 256. Example: bytes 1, 2 and -3
     * sum to 0 and pass; 1, 2 and 3 sum to 6 and fail.
     */
    public static boolean isChecksumValid(final byte[] frame) {
        int sum = 0;
        for (final byte value : frame) {
            sum += value;
        }
        return (sum & 0xFF) == 0;
    }
    
    /**
     * Every message goes through AppLogger with a fixed prefix.
     */
    public final void log(final String s) {
        AppLogger.log("[UDPLBXServer] " + s);
    }
    
    /**
     * Ends everything: drops queued mainHandler work, posts onReleased, and stops the thread the
     * same way shutdownThread does. run calls it after five errors, and the end-of-round paths
     * call it when stopAfterSend is set.
     */
    public void release() {
        this.mainHandler.removeCallbacksAndMessages((Object)null);
        this.log("Release");
        this.workerHandler.post(() -> {
            if (listener != null) {
                listener.onReleased();
            }
        });
        if (this.thread != null) {
            this.thread.running = false;
            this.thread.closeSocket();
        }
    }
    
    /**
     * Saves the round parameters, which the handlers later read from fields, and starts a new
     * ServerThread at priority 10, Thread.MAX_PRIORITY. fromTime, toTime and configTime are Unix
     * seconds.
     */
    public void startServer(final int selectedParcelId, final int configMode, final int commentsParcelId, final int fromTime, final int toTime, final int configTime) {
        this.selectedParcelId = selectedParcelId;
        this.configMode = configMode;
        this.commentsParcelId = commentsParcelId;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.configTime = configTime;
        (this.thread = new ServerThread()).setPriority(10);
        this.thread.setName("UDPLBXServerThread");
        this.thread.start();
    }
    
    /**
     * onStopped follows a receive whose retries ran out or five errors; onFinished follows an end
     * command or the last stored comments; onReleased comes from release.
     */
    public interface StateListener
    {
        void onStopped();

        /**
         * Both callers pass the negation of stopAfterSend.
         */
        void onFinished(final boolean continueRunning);

        void onReleased();
    }

    /**
     * Owns the socket and the last sent packet; all networking and database work of a round runs
     * on this thread.
     */
    public class ServerThread extends Thread
    {
        public static final int STATE_IDLE = 0;
        /**
         * Checked once per loop pass; release and shutdownThread clear it.
         */
        public boolean running = true;
        public DatagramSocket socket = null;
        /**
         * Kept so a timed-out request can be resent; cleared when retries run out, so the next
         * sendFrame builds a new packet.
         */
        public DatagramPacket lastPacket = null;
        /**
         * Time of the previous paced send; 0 means nothing has been sent yet.
         */
        public long lastTime = 0L;
        
        /**
         * Setting socket to null lets openSocket create a new one on the next send or receive;
         * nothing happens when it is already closed.
         */
        public final void closeSocket() {
            if (this.socket != null) {
                UdpLbxServer.this.log("closeSocket");
                this.socket.disconnect();
                this.socket.close();
                this.socket = null;
            }
        }
        
        /**
         * Lazily binds to localPort with a 5000 ms timeout, after which receive throws
         * SocketTimeoutException and receivePacket resends or counts an error. A SocketException
         * is only printed and leaves socket null.
         */
        public final void openSocket() {
            if (this.socket != null) {
                return;
            }
            try {
                (this.socket = new DatagramSocket(UdpLbxServer.this.localPort)).setSoTimeout(5000);
            }
            catch (SocketException ex) {
                ex.printStackTrace();
            }
        }
        
        /**
         * Waits for one datagram, checks it and acts on its command; it returns false only when
         * retries run out and the round is ended. On a receive failure with retries left it
         * resends lastPacket and calls itself with one retry fewer, so run's 3 allows four waits
         * of up to 5 s. Later calls within the same exchange get 0 retries, so a single timeout
         * ends the round.
         */
        public final boolean receivePacket(final DatagramPacket datagramPacket, final Integer retries) {
            final ParcelRepository.Companion repositories = ParcelRepository.Companion;
            UdpLbxServer.this.log("GET -> connectionsError = " + UdpLbxServer.this.errorCount + "/" + retries);
            this.openSocket();
            // Zeroing first means a short datagram leaves no bytes of an older one after its data.
            Arrays.fill(UdpLbxServer.this.buffer, (byte)0);
            // setData also resets the packet length to the full buffer, which the previous receive
            // shortened to that datagram's size.
            datagramPacket.setData(UdpLbxServer.this.buffer);
            try {
                this.socket.receive(datagramPacket);
                // Replies go back to whatever port the server answered from.
                UdpLbxServer.this.serverPort = datagramPacket.getPort();
                UdpLbxServer.this.errorCount = 0L;
            }
            catch (Exception ex) {
                final StringBuilder append = new StringBuilder().append("GET --> ").append(ex.toString()).append(" --> ");
                UdpLbxServer.this.log(append.append(this.lastPacket.getAddress().getHostAddress()).toString());
                // Only timeouts count toward the five-error stop; other exceptions still use up a
                // retry.
                if (ex instanceof SocketTimeoutException) {
                    UdpLbxServer.this.errorCount += 1L;
                }
                if (this.lastPacket != null && retries > 0) {
                    UdpLbxServer.this.log("SEND --> AGAIN " + retries);
                    try {
                        this.socket.send(this.lastPacket);
                    }
                    catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                    return this.receivePacket(datagramPacket, retries - 1);
                }
                // Retries are used up: the listener hears onStopped, the thread is stopped, and
                // finishRound waits 100 ms before clearing round state.
                this.lastPacket = null;
                UdpLbxServer.this.workerHandler.post(() -> {
                    if (UdpLbxServer.this.listener != null) {
                        UdpLbxServer.this.listener.onStopped();
                    }
                });
                shutdownThread(UdpLbxServer.this);
                UdpLbxServer.this.log("SEND --> SLEEP");
                this.finishRound(true);
                return false;
            }
            UdpLbxServer.this.log("SEND --> READ DATA");
            final byte[] received = UdpLbxServer.this.buffer;
            // Byte 1 is the command; bytes 2 and 3 hold a big-endian total length that includes
            // the checksum. Example: 0x01 0x20 gives 288.
            final int command = received[1] & 0xFF;
            final int length = ((received[2] & 0xFF) << 8) + (received[3] & 0xFF);
            // Rejects frames shorter than the command's fixed fields or longer than what arrived;
            // onError then makes run send a new opening frame on its next pass.
            if (length < this.minimumFrameLength(command) || length > datagramPacket.getLength()) {
                Arrays.fill(UdpLbxServer.this.buffer, (byte)0);
                this.onError();
                UdpLbxServer.this.log("WRONG LENGTH");
                return true;
            }
            // The request must be copied out because every reply is built in the same buffer.
            final byte[] frame = Arrays.copyOf(received, length);
            Arrays.fill(UdpLbxServer.this.buffer, (byte)0);
            // The last byte is the checksum, compared with one computed over the preceding length
            // - 1 bytes.
            final int checksumIndex = length - 1;
            final byte expected = frame[checksumIndex];
            if (checksum(frame, checksumIndex) != expected) {
                this.onError();
                UdpLbxServer.this.log("WRONG SUM");
                return true;
            }
            // Optional tagged fields: tag 13 carries 2 bytes, tag 6 carries 4 bytes
            byte[] fourByteField = new byte[0];
            byte[] twoByteField = new byte[0];
            final int frameLength = frame.length;
            int next;
            // The scan moves one byte per step over the whole frame, so a tag is found at any
            // offset; only the first tag 13 of length 2 and the first tag 6 of length 4 are kept,
            // and both go into every reply's buildPacket call.
            for (int i = 0; i < frameLength - 1; i = next) {
                final byte tag = frame[i];
                next = i + 1;
                final byte tagLength = frame[next];
                if (tag == 13 && tagLength == 2 && twoByteField.length == 0) {
                    final int start = i + 2;
                    twoByteField = Arrays.copyOfRange(frame, start, (tagLength & 0xFF) + start);
                }
                if (tag == 6 && tagLength == 4 && fourByteField.length == 0) {
                    // Does not change the stride, because next was taken before this addition.
                    i += 2;
                    fourByteField = Arrays.copyOfRange(frame, i, (tagLength & 0xFF) + i);
                }
            }
            // The name only feeds the log line below; dispatch uses command directly.
            String commandName;
            switch (command) {
                case 128: {
                    commandName = "<<<CMD current data>>>";
                    break;
                }
                case 129: {
                    commandName = "<<<CMD metadata>>>";
                    break;
                }
                case 130: {
                    commandName = "<<<CMD data>>>";
                    break;
                }
                case 131: {
                    commandName = "<<<CMD comment>>>";
                    break;
                }
                case 132: {
                    commandName = "<<<CMD GPS>>>";
                    break;
                }
                case 133: {
                    commandName = "<<<CMD end>>>";
                    break;
                }
                case 134: {
                    commandName = "<<<CMD read comments>>>";
                    break;
                }
                case 135: {
                    commandName = "<<<CMD read config>>>";
                    break;
                }
                default: {
                    commandName = "<<<CMD ERROR>>>";
                    break;
                }
            }
            UdpLbxServer.this.log("[ACTION] RECEIVE " + commandName);
            // 128 is answered with the current-data frame, this time carrying the request's tag
            // fields.
            if (command == 128) {
                this.sendFrame(createDataFrame(UdpLbxServer.this, UdpLbxServer.this.buffer, fourByteField, twoByteField));
            }
            else if (command == 129) {
                // The time window is the last eight bytes before the checksum; at the minimum
                // length 9, last is 8 and from and to are read at offsets 0 and 4.
                final int last = frame.length - 1;
                final int from = readIntBigEndian(frame, last - 8);
                final int to = readIntBigEndian(frame, last - 4);
                // Parcel times are stored in milliseconds, so the window is converted to Unix
                // milliseconds for the query.
                final long fromMillis = (from + 1514764800) * 1000L;
                final long toMillis = (to + 1514764800) * 1000L;
                final StringBuilder append = new StringBuilder().append("getMetadata Time: --> ");
                final StringBuilder append2 = append.append(UdpLbxServer.this.dateFormat.format(new Date(fromMillis))).append(" - ");
                UdpLbxServer.this.log(append2.append(UdpLbxServer.this.dateFormat.format(new Date(toMillis))).toString());
                final byte[] out = UdpLbxServer.this.buffer;
                final int headerEnd = buildPacket(UdpLbxServer.this.hasCredentials, UdpLbxServer.this.login, UdpLbxServer.this.password, UdpLbxServer.this.deviceType, out, fourByteField, twoByteField, UdpLbxServer.this.deviceKey, UdpLbxServer.this.extraValues);
                // Replies set byte 0 to 65 and byte 1 to -127, which masks to 129, the request's
                // own code.
                out[0] = 65;
                out[1] = -127;
                final ParcelDatabase database = repositories.getInstance(UdpLbxServer.this.context).parcelDatabase;
                final ParcelDao_Impl parcelDao = (ParcelDao_Impl) database.parcelDao();
                // Only the earliest sent-or-received parcel in the window is reported.
                final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Parcel WHERE (send = 1 OR received = 1) AND receivedAt >= ? AND receivedAt <= ? ORDER BY receivedAt ASC LIMIT 1", 2);
                query.bindLong(1, fromMillis);
                query.bindLong(2, toMillis);
                parcelDao.__db.assertNotSuspendingTransaction();
                final Cursor cursor = DBUtil.query(parcelDao.__db, query, false, null);
                Parcel2 parcel;
                try {
                    final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    final int createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                    final int receivedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "receivedAt");
                    final int reportIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "reportId");
                    final int deviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceId");
                    final int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                    final int commentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "comment");
                    final int tempLowIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tempLow");
                    final int tempHighIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tempHigh");
                    final int humLowIndex = CursorUtil.getColumnIndexOrThrow(cursor, "humLow");
                    final int humHighIndex = CursorUtil.getColumnIndexOrThrow(cursor, "humHigh");
                    final int intervalIndex = CursorUtil.getColumnIndexOrThrow(cursor, "interval");
                    final int sendIndex = CursorUtil.getColumnIndexOrThrow(cursor, "send");
                    final int receivedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "received");
                    final int sentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sent");
                    final int hiddenIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hidden");
                    final int configIndex = CursorUtil.getColumnIndexOrThrow(cursor, "config");
                    final int endedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ended");
                    if (cursor.moveToFirst()) {
                        parcel = new Parcel2(cursor.getInt(idIndex), cursor.getLong(createdAtIndex), cursor.getLong(receivedAtIndex), cursor.getInt(reportIdIndex), cursor.getInt(deviceIdIndex), cursor.getString(nameIndex), cursor.getString(commentIndex), cursor.getFloat(tempLowIndex), cursor.getFloat(tempHighIndex), cursor.getFloat(humLowIndex), cursor.getFloat(humHighIndex), cursor.getInt(intervalIndex), cursor.getInt(sendIndex) != 0, cursor.getInt(receivedIndex) != 0, cursor.getInt(sentIndex) != 0, cursor.getInt(hiddenIndex) != 0, cursor.getInt(configIndex), cursor.getInt(endedIndex) != 0);
                    }
                    else {
                        parcel = null;
                    }
                }
                finally {
                    cursor.close();
                    query.release();
                }
                int end;
                // Each writeValue overload is chosen by the static type of its argument, so the
                // byte and short casts set the field widths.
                if (parcel != null) {
                    final float humLow = parcel.humLow;
                    final float humHigh = parcel.humHigh;
                    // Equal humidity limits mean no humidity channel, giving type 1 and channel
                    // count 0; otherwise type 2 with 2 channels.
                    final boolean hasHumidity = humLow != humHigh;
                    final int id = parcel.id;
                    final String name = parcel.name;
                    final byte type = (byte)(hasHumidity ? 2 : 1);
                    final int deviceId = parcel.deviceId;
                    final byte channels = (byte)(hasHumidity ? 2 : 0);
                    // Integer division: an interval of 600 becomes 10.
                    final short interval = (short)(parcel.interval / 60);
                    // Limits go out as tenths, truncated toward zero: 4.5 becomes 45 and -2.35
                    // becomes -23.
                    final short tempLowValue = (short)(int)(parcel.tempLow * 10.0f);
                    final short humLowValue = (short)(int)(humLow * 10.0f);
                    final short tempHighValue = (short)(int)(parcel.tempHigh * 10.0f);
                    final short humHighValue = (short)(int)(humHigh * 10.0f);
                    final short config = (short)parcel.config;
                    // Millisecond timestamps become 2018-epoch seconds.
                    final int createdAt = (int)(parcel.createdAt / 1000L) - 1514764800;
                    final int receivedAt = (int)(parcel.receivedAt / 1000L) - 1514764800;
                    int endedAt;
                    // An ended parcel reports its received time as its end; an open one sends 0.
                    if (parcel.ended) {
                        endedAt = receivedAt;
                    }
                    else {
                        endedAt = 0;
                    }
                    // Written in order id, name, type, deviceId, the constant byte 1, channels,
                    // interval, tempLow, tempHigh, humLow, humHigh, config, receivedAt, createdAt,
                    // endedAt.
                    end = writeValue(out, writeValue(out, writeValue(out, writeValue(out, writeValue(out, writeValue(out, writeValue(out, writeValue(out, writeValue(out, writeValue(out, writeValue(out, writeValue(out, writeValue(out, writeValue(out, writeValue(out, headerEnd, id), name), type), deviceId), (byte)1), channels), interval), tempLowValue), tempHighValue), humLowValue), humHighValue), config), receivedAt), createdAt), endedAt);
                    UdpLbxServer.this.log("createFrameMetadata ID = " + parcel.id + "\nCONFIG = " + parcel.config + "\nREAD_TIME = " + UdpLbxServer.this.dateFormat.format(new Date(parcel.receivedAt)) + "\nFROM = " + UdpLbxServer.this.dateFormat.format(new Date((createdAt + 1514764800) * 1000L)) + "\nTO = " + UdpLbxServer.this.dateFormat.format(new Date((endedAt + 1514764800) * 1000L)));
                }
                else {
                    // With no parcel in the window the payload is a single zero byte.
                    out[headerEnd] = 0;
                    final long epochMillis = 1514764800 * 1000L;
                    UdpLbxServer.this.log("createFrameMetadata null \nFROM = " + UdpLbxServer.this.dateFormat.format(new Date(epochMillis)) + "\nTO = " + UdpLbxServer.this.dateFormat.format(new Date(epochMillis)));
                    end = headerEnd + 1;
                }
                final int total = end + 1;
                writeLengthHeader(out, total);
                out[end] = checksum(out, total);
                final byte[] copy = Arrays.copyOf(out, total);
                if (!isChecksumValid(copy)) {
                    UdpLbxServer.this.log("createFrameMetadata SUM TEST FAILED");
                }
                this.sendFrame(copy);
            }
            else if (command == 130) {
                // Fields are counted back from the checksum: parcel id at last - 13, input
                // selector at last - 9, then from and to; at the minimum length 14, last is 13 and
                // they sit at offsets 0, 4, 5 and 9.
                final int last = frame.length - 1;
                final int parcelId = readIntBigEndian(frame, last - 13);
                final int input = frame[last - 9] & 0xFF;
                final int from = readIntBigEndian(frame, last - 8);
                final int to = readIntBigEndian(frame, last - 4);
                // Data rows keep timestamp in Unix seconds, so unlike the parcel, comment and GPS
                // queries this one binds seconds.
                final long fromSeconds = from + 1514764800;
                final long toSeconds = to + 1514764800;
                final StringBuilder append = new StringBuilder().append("GetData parcelId ").append(parcelId).append(" Input: ").append(input).append(" --> ");
                final StringBuilder append2 = append.append(UdpLbxServer.this.dateFormat.format(new Date(fromSeconds * 1000L))).append(" - ");
                UdpLbxServer.this.log(append2.append(UdpLbxServer.this.dateFormat.format(new Date(toSeconds * 1000L))).toString());
                final byte[] out = UdpLbxServer.this.buffer;
                final int headerEnd = buildPacket(UdpLbxServer.this.hasCredentials, UdpLbxServer.this.login, UdpLbxServer.this.password, UdpLbxServer.this.deviceType, out, fourByteField, twoByteField, UdpLbxServer.this.deviceKey, UdpLbxServer.this.extraValues);
                out[0] = 65;
                out[1] = -126;
                final ParcelDatabase database = repositories.getInstance(UdpLbxServer.this.context).parcelDatabase;
                final DataDao_Impl dataDao = (DataDao_Impl) database.dataDao();
                final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Data WHERE parcelId = ? AND timestamp >= ? AND timestamp <= ? ORDER BY timestamp", 3);
                query.bindLong(1, parcelId);
                query.bindLong(2, fromSeconds);
                query.bindLong(3, toSeconds);
                dataDao.__db.assertNotSuspendingTransaction();
                final Cursor cursor = DBUtil.query(dataDao.__db, query, false, null);
                ArrayList<DataRecord> list;
                try {
                    final int parcelIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "parcelId");
                    final int deviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceId");
                    final int temperatureIndex = CursorUtil.getColumnIndexOrThrow(cursor, "temperature");
                    final int humidityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "humidity");
                    final int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    final int hasHumidityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hasHumidity");
                    list = new ArrayList<DataRecord>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new DataRecord(cursor.getInt(parcelIdIndex), cursor.getInt(deviceIdIndex), cursor.getFloat(temperatureIndex), cursor.getFloat(humidityIndex), cursor.getInt(timestampIndex), cursor.getInt(hasHumidityIndex) != 0));
                    }
                }
                finally {
                    cursor.close();
                    query.release();
                }
                final int size = list.size();
                // At most 160 readings are sent; with 200 rows the count byte reads 255 and 160
                // readings follow, with 50 rows it reads 50.
                final int min = Math.min(size, 160);
                int position = headerEnd + 1;
                out[headerEnd] = (byte)((size > 160 ? 255 : size) & 0xFF);
                for (int j = 0; j < min; ++j) {
                    final DataRecord dataRecord = list.get(j);
                    // Each reading is an int 2018-epoch time followed by a short value in tenths.
                    final int valueStart = writeValue(out, position, dataRecord.timestamp - 1514764800);
                    // Input 0 selects temperature; any other value selects humidity.
                    if (input == 0) {
                        position = writeValue(out, valueStart, (short)(int)(dataRecord.temperature * 10.0f));
                    }
                    else {
                        position = writeValue(out, valueStart, (short)(int)(dataRecord.humidity * 10.0f));
                    }
                }
                final int total = position + 1;
                writeLengthHeader(out, total);
                out[position] = checksum(out, total);
                UdpLbxServer.this.log("createReportFrame parcelId " + parcelId + "  Count: " + min);
                final byte[] copy = Arrays.copyOf(out, total);
                if (!isChecksumValid(copy)) {
                    UdpLbxServer.this.log("createReportFrame SUM TEST FAILED");
                }
                this.sendFrame(copy);
            }
            else if (command == 131) {
                // Parcel id at last - 12, then from and to; at the minimum length 13 they sit at
                // offsets 0, 4 and 8.
                final int last = frame.length - 1;
                final int parcelId = readIntBigEndian(frame, last - 12);
                final int from = readIntBigEndian(frame, last - 8);
                final int to = readIntBigEndian(frame, last - 4);
                final long fromMillis = (from + 1514764800) * 1000L;
                final long toMillis = (to + 1514764800) * 1000L;
                final StringBuilder append = new StringBuilder().append("GetComments parcelId ").append(parcelId).append(" ");
                UdpLbxServer.this.log(append.append(UdpLbxServer.this.dateFormat.format(new Date(fromMillis))).append(" - ").append(UdpLbxServer.this.dateFormat.format(new Date(toMillis))).toString());
                final byte[] out = UdpLbxServer.this.buffer;
                final int headerEnd = buildPacket(UdpLbxServer.this.hasCredentials, UdpLbxServer.this.login, UdpLbxServer.this.password, UdpLbxServer.this.deviceType, out, fourByteField, twoByteField, UdpLbxServer.this.deviceKey, UdpLbxServer.this.extraValues);
                out[0] = 65;
                out[1] = -125;
                final ParcelRepository repository = repositories.getInstance(UdpLbxServer.this.context);
                // Comments are listed only for an existing parcel; otherwise a zero count is
                // followed by one entry with time 0 and an empty text.
                final Parcel2 parcel = repository.getParcel(parcelId);
                int count;
                int position;
                if (parcel != null) {
                    final ParcelCommentDao_Impl commentDao = (ParcelCommentDao_Impl) repository.parcelDatabase.parcelCommentDao();
                    final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM ParcelComment WHERE parcelId = ? AND createdAt >= ? AND createdAt <= ? ORDER BY createdAt", 3);
                    query.bindLong(1, parcel.id);
                    query.bindLong(2, fromMillis);
                    query.bindLong(3, toMillis);
                    commentDao.__db.assertNotSuspendingTransaction();
                    final Cursor cursor = DBUtil.query(commentDao.__db, query, false, null);
                    ArrayList<ParcelComment> list;
                    try {
                        final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                        final int createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                        final int parcelIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "parcelId");
                        final int textIndex = CursorUtil.getColumnIndexOrThrow(cursor, "text");
                        list = new ArrayList<ParcelComment>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            list.add(new ParcelComment(cursor.getInt(idIndex), cursor.getLong(createdAtIndex), cursor.getInt(parcelIdIndex), cursor.getString(textIndex)));
                        }
                    }
                    finally {
                        cursor.close();
                        query.release();
                    }
                    count = list.size();
                    position = headerEnd + 1;
                    // Provisional count, overwritten after the loop with the number actually
                    // written.
                    out[headerEnd] = (byte)(count & 0xFF);
                    int used = 0;
                    int written = 0;
                    for (int k = 0; k < count; ++k) {
                        final ParcelComment parcelComment = list.get(k);
                        final String text = parcelComment.text;
                        final int time = (int)(parcelComment.createdAt / 1000L - 1514764800L);
                        // Each accepted entry adds its text length plus 2 to used. Example: from
                        // used 0, a 10-character text passes because 12 is under 960, and used
                        // becomes 12.
                        final int usedWithTime = used + 1;
                        // Comment payload is limited to 960 bytes
                        if (text.length() + usedWithTime + 1 < 960) {
                            used = text.length() + 1 + usedWithTime;
                            position = writeCp1250String(out, writeValue(out, position, time), text);
                            written++;
                            UdpLbxServer.this.log("createCommentFrame text: " + text + " --> " + UdpLbxServer.this.dateFormat.format(new Date((time + 1514764800) * 1000L)));
                        }
                        else {
                            // A text that does not fit is skipped, and later shorter texts can
                            // still be written.
                            UdpLbxServer.this.log("createCommentFrame the limit has been reached");
                        }
                    }
                    // The count byte reflects only written entries, which can be fewer than count.
                    out[headerEnd] = (byte)(written & 0xFF);
                }
                else {
                    out[headerEnd] = 0;
                    position = writeCp1250String(out, writeValue(out, headerEnd + 1, 0), "");
                    count = 0;
                }
                final int total = position + 1;
                writeLengthHeader(out, total);
                out[position] = checksum(out, total);
                UdpLbxServer.this.log("createCommentsFrame ID: " + parcelId + " count: " + count + " --> " + UdpLbxServer.this.dateFormat.format(new Date(fromMillis)) + " " + UdpLbxServer.this.dateFormat.format(new Date(toMillis)));
                final byte[] copy = Arrays.copyOf(out, total);
                if (!isChecksumValid(copy)) {
                    UdpLbxServer.this.log("createCommentsFrame SUM TEST FAILED");
                }
                this.sendFrame(copy);
            }
            else if (command == 132) {
                this.sendGpsData(frame, fourByteField, twoByteField);
            }
            else if (command == 135) {
                // Temperature mode at last - 10, humidity mode at last - 9, then four
                // little-endian shorts; at the minimum length 11, last is 10 and the shorts start
                // at offset 2.
                final int last = frame.length - 1;
                final int tempLow = readShortLittleEndian(frame, last - 8);
                final int tempHigh = readShortLittleEndian(frame, last - 6);
                int humLow = readShortLittleEndian(frame, last - 4);
                int humHigh = readShortLittleEndian(frame, last - 2);
                final int temperatureMode = frame[last - 10] & 0xFF;
                final int humidityMode = frame[last - 9] & 0xFF;
                // Humidity mode 0 zeroes both limits, which makes them equal and so skips the
                // update below.
                if (humidityMode == 0) {
                    humLow = 0;
                    humHigh = 0;
                }
                final ParcelRepository instance = repositories.getInstance(UdpLbxServer.this.context);
                final Parcel2 parcel = instance.getParcel(UdpLbxServer.this.selectedParcelId);
                // The parcel changes only when both ranges are non-empty, and only its humidity
                // limits are set before receiveParcel stores it.
                if (parcel != null && tempLow != tempHigh && humLow != humHigh) {
                    parcel.humLow = (float)humLow;
                    parcel.humHigh = (float)humHigh;
                    instance.receiveParcel(UdpLbxServer.this.context, parcel);
                }
                UdpLbxServer.this.log("responseConfig --> " + (temperatureMode == 1) + "/" + (humidityMode == 2) + " <" + tempLow + ", " + tempHigh + ">, <" + humLow + ", " + humHigh + ">");
                // The config step is followed by a comments request; fromTime and toTime are
                // converted from Unix seconds here.
                this.sendFrame(createGetCommentsFrame(UdpLbxServer.this, UdpLbxServer.this.buffer, fourByteField, twoByteField, UdpLbxServer.this.commentsParcelId, UdpLbxServer.this.fromTime - 1514764800, UdpLbxServer.this.toTime - 1514764800));
            }
            else if (command == 134) {
                this.handleComments(frame, fourByteField, twoByteField);
            }
            else if (command == 133) {
                // End command: no reply is sent, and the thread stops whether or not stopAfterSend
                // is set.
                if (UdpLbxServer.this.stopAfterSend) {
                    UdpLbxServer.this.release();
                }
                shutdownThread(UdpLbxServer.this);
                UdpLbxServer.this.workerHandler.post(() -> {
                    if (UdpLbxServer.this.listener != null) {
                        UdpLbxServer.this.listener.onFinished(!UdpLbxServer.this.stopAfterSend);
                    }
                });
                this.finishRound(!UdpLbxServer.this.stopAfterSend);
            }
            else {
                // Any other code ends the exchange through onError, so run starts over.
                this.onError();
            }
            return true;
        }
        
        /**
         * Smallest total length, checksum included, for which the fields read back from the end
         * stay inside the frame: 129 reads two ints (8 + 1), 130 an int, a byte and two ints (13 +
         * 1), 131 and 132 three ints (12 + 1), 135 two bytes and four shorts (10 + 1). Other codes
         * need only bytes 0 to 3 and the checksum.
         */
        private int minimumFrameLength(final int command) {
            switch (command) {
                case 129:
                    return 9;
                case 130:
                    return 14;
                case 131:
                case 132:
                    return 13;
                case 135:
                    return 11;
                default:
                    return 5;
            }
        }
        
        /**
         * Abandons the current exchange: records being sent are unmarked instead of becoming sent,
         * waitingResponse is cleared so run paces and sends a new opening frame, and the socket
         * closes. The thread keeps running.
         */
        public final void onError() {
            final int size = UdpLbxServer.this.liveData.size();
            for (int i = 0; i < size; ++i) {
                ((LBData)UdpLbxServer.this.liveData.values().toArray()[i]).sending = false;
            }
            UdpLbxServer.this.log("ERROR");
            UdpLbxServer.this.waitingResponse = false;
            this.closeSocket();
        }
        
        /**
         * Answers command 132 with the GPS fixes of the requested parcel in the requested window:
         * a count byte capped at 65, a zero byte, then per fix three big-endian ints, 2018-epoch
         * seconds and the float bits of latitude and longitude. Example: 80 fixes give a count of
         * 65 followed by 65 records.
         */
        public final void sendGpsData(final byte[] frame, final byte[] fourByteField, final byte[] twoByteField) {
            final int last = frame.length - 1;
            final int parcelId = readIntBigEndian(frame, last - 12);
            final int from = readIntBigEndian(frame, last - 8);
            final int to = readIntBigEndian(frame, last - 4);
            final long fromMillis = (from + 1514764800) * 1000L;
            final long toMillis = (to + 1514764800) * 1000L;
            final StringBuilder append = new StringBuilder().append("responseCommandGPSData parcelId ").append(parcelId).append(" --> ");
            final StringBuilder append2 = append.append(UdpLbxServer.this.dateFormat.format(new Date(fromMillis))).append(" - ");
            UdpLbxServer.this.log(append2.append(UdpLbxServer.this.dateFormat.format(new Date(toMillis))).toString());
            final byte[] out = UdpLbxServer.this.buffer;
            final int headerEnd = buildPacket(UdpLbxServer.this.hasCredentials, UdpLbxServer.this.login, UdpLbxServer.this.password, UdpLbxServer.this.deviceType, out, fourByteField, twoByteField, UdpLbxServer.this.deviceKey, UdpLbxServer.this.extraValues);
            out[0] = 65;
            out[1] = -124;
            final Context context = UdpLbxServer.this.context;
            ParcelDatabase database;
            if (context != null) {
                database = ParcelRepository.Companion.getInstance(context).parcelDatabase;
            }
            else {
                database = null;
            }
            final ParcelGpsDao_Impl gpsDao = (ParcelGpsDao_Impl) database.parcelGpsDao();
            final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM ParcelGps WHERE parcelId = ? AND timestamp >= ? AND timestamp <= ? ORDER BY timestamp", 3);
            query.bindLong(1, parcelId);
            query.bindLong(2, fromMillis);
            query.bindLong(3, toMillis);
            gpsDao.__db.assertNotSuspendingTransaction();
            final Cursor cursor = DBUtil.query(gpsDao.__db, query, false, null);
            ArrayList<ParcelGps> list;
            try {
                final int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                final int parcelIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "parcelId");
                final int latIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lat");
                final int lngIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lng");
                list = new ArrayList<ParcelGps>(cursor.getCount());
                while (cursor.moveToNext()) {
                    list.add(new ParcelGps(cursor.getLong(timestampIndex), cursor.getInt(parcelIdIndex), cursor.getDouble(latIndex), cursor.getDouble(lngIndex)));
                }
            }
            finally {
                cursor.close();
                query.release();
            }
            int size = list.size();
            final int countPosition = headerEnd + 1;
            out[headerEnd] = (byte)(0xFF & (size > 65 ? 65 : size));
            int position = countPosition + 1;
            out[countPosition] = 0;
            if (size > 65) {
                size = 65;
            }
            for (int l = 0; l < size; ++l) {
                final ParcelGps parcelGps = list.get(l);
                // Coordinates are narrowed from double to float before their raw IEEE 754 bits are
                // written.
                position = writeIntBigEndian(out, writeIntBigEndian(out, writeIntBigEndian(out, position, (int)(parcelGps.timestamp / 1000L - 1514764800L)), Float.floatToRawIntBits((float)parcelGps.lat)), Float.floatToRawIntBits((float)parcelGps.lng));
                AppLogger.log("GPS " + parcelGps.lat + " " + parcelGps.lng + " " + UdpLbxServer.this.dateFormat.format(new Date(parcelGps.timestamp)));
            }
            final int total = position + 1;
            writeLengthHeader(out, total);
            out[position] = checksum(out, total);
            final byte[] copy = Arrays.copyOf(out, total);
            if (!isChecksumValid(copy)) {
                UdpLbxServer.this.log("createReportGPSFrame SUM TEST FAILED");
            }
            this.sendFrame(copy);
        }
        
        /**
         * Closes a round: records still marked sending become sent, the socket closes, an optional
         * 100 ms pause follows, waitingResponse is cleared, and pendingData moves into liveData.
         * Because the merge comes last, records queued during the exchange are not marked sent.
         */
        public final void finishRound(final boolean wait) {
            final int size = UdpLbxServer.this.liveData.size();
            for (int i = 0; i < size; ++i) {
                // values().toArray() is rebuilt on every step, so the index walks a fresh array of
                // the map's values.
                final LBData lbData = (LBData)UdpLbxServer.this.liveData.values().toArray()[i];
                if (lbData.sending) {
                    lbData.sent = true;
                }
                lbData.sending = false;
            }
            this.closeSocket();
            if (wait) {
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException ex) {}
            }
            UdpLbxServer.this.waitingResponse = false;
            if (UdpLbxServer.this.pendingData.size() > 0) {
                UdpLbxServer.this.liveData.putAll(UdpLbxServer.this.pendingData);
                UdpLbxServer.this.pendingData.clear();
            }
        }
        
        /**
         * Parses a comments reply, stores each text for selectedParcelId, then asks for more or
         * ends the round. remaining starts at the advertised count and drops per stored text; if
         * any remain, another request starts from the time last read, otherwise the round ends as
         * for the end command. Example: a count of 5 with three complete texts leaves 2 and
         * triggers another request.
         */
        public final void handleComments(final byte[] frame, final byte[] fourByteField, final byte[] twoByteField) {
            final ParcelRepository repository = ParcelRepository.Companion.getInstance(UdpLbxServer.this.context);
            final Parcel2 parcel = repository.getParcel(UdpLbxServer.this.selectedParcelId);
            int time = 0;
            int remaining = 0;
            if (parcel != null) {
                int position = 0;
                int count = 0;
                int timeStart = 0;
                int textStart = 0;
                boolean found = false;
                // Look for the "lbxs\0" marker followed by the comment count
                try {
                    while (position < frame.length - 1) {
                        final byte first = frame[position];
                        final int next = position + 1;
                        final byte second = frame[next];
                        final byte third = frame[position + 2];
                        final byte fourth = frame[position + 3];
                        final byte fifth = frame[position + 4];
                        if (first == 108 && second == 98 && third == 120 && fourth == 115 && fifth == 0) {
                            position += 5;
                            // Computed from the already advanced position, so the first text lands
                            // after the count byte and the four time bytes that start at position
                            // + 1.
                            textStart = position + 5;
                            count = frame[position];
                            timeStart = position + 1;
                            found = true;
                            break;
                        }
                        position = next;
                    }
                }
                catch (Exception ex) {
                    // Running off the end during the five-byte look-ahead throws and is treated as
                    // no marker.
                    found = false;
                }
                if (found) {
                    remaining = count;
                    try {
                        time = readIntBigEndian(frame, timeStart);
                        UdpLbxServer.this.log("Comments count: " + remaining);
                        int start = textStart;
                        // Each zero byte ends a text; the next entry's four time bytes follow it,
                        // and the start of the next text is set to five bytes past the terminator.
                        for (int i = textStart; i < frame.length - 1; i++) {
                            if (frame[i] == 0) {
                                // Texts are decoded as windows-1250.
                                final String text = new String(Arrays.copyOfRange(frame, start, i), Charset.forName("windows-1250"));
                                remaining--;
                                final long createdAt = (time + 1514764800) * 1000L;
                                final ParcelComment parcelComment = new ParcelComment(0, createdAt, parcel.id, text);
                                final RoomDatabase database = repository.parcelDatabase;
                                final InsertCommentTask task = new InsertCommentTask(repository, parcelComment);
                                // Each insert runs in its own transaction, so comments stored
                                // before a later parse exception are kept.
                                database.beginTransaction();
                                try {
                                    task.run();
                                    database.setTransactionSuccessful();
                                }
                                finally {
                                    database.endTransaction();
                                }
                                UdpLbxServer.this.log("Comment: " + text + " Time: " + UdpLbxServer.this.dateFormat.format(Long.valueOf(createdAt)));
                                time = readIntBigEndian(frame, i + 1);
                                i += 5;
                                start = i;
                            }
                        }
                    }
                    catch (Exception ex) {
                        // keeps the comments stored so far
                    }
                }
            }
            // A null parcel or a missing marker leaves remaining at 0, which ends the round.
            if (remaining > 0) {
                UdpLbxServer.this.log("GET MORE COMMENTS FROM SERVER");
                // Continues from the last time read, with the same window end taken from toTime.
                this.sendFrame(createGetCommentsFrame(UdpLbxServer.this, UdpLbxServer.this.buffer, fourByteField, twoByteField, UdpLbxServer.this.commentsParcelId, time, UdpLbxServer.this.toTime - 1514764800));
            }
            else {
                if (UdpLbxServer.this.stopAfterSend) {
                    UdpLbxServer.this.release();
                }
                shutdownThread(UdpLbxServer.this);
                UdpLbxServer.this.workerHandler.post(() -> {
                    if (UdpLbxServer.this.listener != null) {
                        UdpLbxServer.this.listener.onFinished(!UdpLbxServer.this.stopAfterSend);
                    }
                });
                this.finishRound(!UdpLbxServer.this.stopAfterSend);
            }
        }
        
        /**
         * Sends src to the server, reusing lastPacket when it exists so receivePacket can resend
         * the latest frame after a timeout. A new packet takes the current serverAddress and
         * serverPort; setData on a reused one swaps payload and length but keeps its destination.
         */
        public final void sendFrame(final byte[] src) {
            UdpLbxServer.this.log("SEND");
            this.openSocket();
            final DatagramPacket packet = this.lastPacket;
            if (packet == null) {
                try {
                    this.lastPacket = new DatagramPacket(src, src.length, UdpLbxServer.this.serverAddress, UdpLbxServer.this.serverPort);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                packet.setData(src);
            }
            try {
                this.socket.send(this.lastPacket);
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        
        /**
         * Each pass resolves the server once, paces opening sends at least 10 s apart, stops after
         * five errors, sends the opening frame and waits for a reply. While waitingResponse stays
         * true across passes, the loop skips pacing and sending and keeps calling receivePacket
         * with 0 retries, which is how multi-step exchanges continue.
         */
        @Override
        public void run() {
            final DatagramPacket datagramPacket = new DatagramPacket(UdpLbxServer.this.buffer, UdpLbxServer.this.buffer.length);
            while (this.running) {
                try {
                    final String hostAddress = UdpLbxServer.this.hostAddress;
                    // Resolution runs only while serverAddress is null, so one successful lookup
                    // is kept for the object's lifetime; failures are swallowed and counted
                    // further down.
                    if (hostAddress != null) {
                        if (UdpLbxServer.this.serverAddress == null) {
                            UdpLbxServer.this.serverAddress = InetAddress.getByName(hostAddress);
                        }
                    }
                    else if (UdpLbxServer.this.serverAddress == null) {
                        UdpLbxServer.this.serverAddress = InetAddress.getByName(new URL(UdpLbxServer.this.serverUrl).getHost());
                    }
                }
                catch (Exception ex) {}
                try {
                    if (!UdpLbxServer.this.waitingResponse) {
                        long sleepTime = 0L;
                        // The first pass backdates lastTime by 10 s so it does not wait.
                        if (this.lastTime == 0L) {
                            this.lastTime = System.currentTimeMillis() - 10000L;
                        }
                        final long elapsed = System.currentTimeMillis() - this.lastTime;
                        // Example: 3000 ms since the last send sleeps 7000 ms; 12000 ms sleeps 0.
                        if (elapsed <= 10000L && 10000L - elapsed >= 0L) {
                            sleepTime = 10000L - elapsed;
                        }
                        try {
                            Thread.sleep(sleepTime);
                        }
                        catch (InterruptedException ex2) {}
                        this.lastTime = System.currentTimeMillis();
                    }
                    // Five errors end the object: onStopped and onReleased are posted, release
                    // clears running, and continue goes back to the while check, which then exits.
                    if (UdpLbxServer.this.errorCount >= 5L) {
                        if (UdpLbxServer.this.listener != null) {
                            UdpLbxServer.this.workerHandler.post(() -> {
                                if (UdpLbxServer.this.listener != null) {
                                    UdpLbxServer.this.listener.onStopped();
                                }
                            });
                        }
                        UdpLbxServer.this.release();
                        continue;
                    }
                    // Without an address nothing is sent; each such paced pass adds an error until
                    // the stop above.
                    if (UdpLbxServer.this.serverAddress == null) {
                        UdpLbxServer.this.errorCount += 1L;
                        continue;
                    }
                    int retries = 0;
                    if (!UdpLbxServer.this.waitingResponse) {
                        byte[] frame;
                        // configMode picks the opening frame: current data, or a config request
                        // for commentsParcelId at configTime.
                        if (UdpLbxServer.this.configMode == 0) {
                            frame = createDataFrame(UdpLbxServer.this, UdpLbxServer.this.buffer, null, null);
                        }
                        else {
                            frame = createGetConfigFrame(UdpLbxServer.this, UdpLbxServer.this.buffer, null, null, UdpLbxServer.this.commentsParcelId, UdpLbxServer.this.configTime - 1514764800);
                        }
                        this.sendFrame(frame);
                        UdpLbxServer.this.waitingResponse = true;
                        // Only the opening frame gets three resends; replies inside the exchange
                        // get none.
                        retries = 3;
                    }
                    if (UdpLbxServer.this.waitingResponse) {
                        this.receivePacket(datagramPacket, retries);
                    }
                }
                catch (Exception ex3) {
                    // Any other exception is logged and the loop goes on while running stays true.
                    UdpLbxServer.this.log(ex3.toString());
                }
            }
        }
    }
}
