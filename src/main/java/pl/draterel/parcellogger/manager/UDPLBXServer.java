/*
 * Runs a UDP request/reply exchange with a remote LBX server on a background thread, answering its
 * numbered commands with frames built from stored parcels, readings, comments and GPS points. Each
 * pass of UDPLBXServerThread waits out a 10 s period, sends either a current-data frame or a
 * config request, then receives replies in getData. getData checks each reply's length and
 * checksum and hands the command to a response method that sends the next frame. An exchange ends
 * on command 0x85 or when no comments remain pending, after which responseCommandSleep resets the
 * shared state for the next pass. One 2048-byte buffer is shared for receiving and building
 * frames, and results reach ServerLBXListener through a Handler.
 */
package pl.draterel.parcellogger.manager;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;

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
import java.util.regex.Pattern;

import pl.draterel.parcellogger.common.MMLogManager;
import pl.draterel.parcellogger.model.Data;
import pl.draterel.parcellogger.model.LBData;
import pl.draterel.parcellogger.model.Parcel;
import pl.draterel.parcellogger.model.ParcelComment;
import pl.draterel.parcellogger.model.ParcelGps;

public class UDPLBXServer extends UDPHelper {

	/**
	 * A receive waits at most this long; each timeout counts toward connectionsError.
	 */
	private static final int SOCKET_TIMEOUT = 5 * 1000;
	/**
	 * Minimum spacing between the starts of two exchanges in run.
	 */
	private static final int THREAD_SLEEP = 10 * 1000;
	/**
	 * Used as the 100 ms pause in responseCommandSleep; close multiplies it by 1200 to get a
	 * 120000 ms (2 min) fallback release.
	 */
	private static final int TIMEOUT = 100;
	// Protocol timestamps are seconds counted from 2018-01-01 00:00:00 UTC
	private static final int INIT_TIME = 1514764800;

	/**
	 * Destination port for new packets; getData replaces it with the source port of each received
	 * reply, while port keeps the configured value.
	 */
	private int lbxPort;
	private int port;
	/**
	 * Set only when the address is a literal IP; otherwise urlAddress holds it and run resolves
	 * the host.
	 */
	private String ipAddress;

	/**
	 * Set by close while an exchange is running; responseCommandSleep turns it into isEnding once
	 * that exchange finishes.
	 */
	private boolean shouldStartEnding = false;
	private boolean isEnding = false;

	/**
	 * Shared by receiving and by every frame builder, so received data is copied out and the
	 * buffer zeroed before a reply is built.
	 */
	private byte frame[] = new byte[2048];
	private Context context;

	private int version[];
	/**
	 * Both Handlers bind to the looper of the constructing thread, so listener callbacks and the
	 * delayed release run there rather than on the socket thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Time of the last valid receive; 0 means no reply has ever arrived, which makes close release
	 * at once.
	 */
	private long timestampLastConnection = 0;
	private String urlAddress;
	/**
	 * Resolved lazily in run and stays null while resolution fails.
	 */
	private InetAddress inetAddress;
	private boolean proxy;
	private String proxyLogin;
	private String proxyPassword;
	private int deviceId;
	private String deviceName;
	private UDPLBXServerThread udplbxServerThread;
	private ServerLBXListener callback;
	private Handler handlerCall = new Handler();

	public interface ServerLBXListener {
		void onSendEnded(boolean success);

		void onServerError();

		void onServerReleased();
	}

	private int parcelConfigId;
	private int communicationType;
	private int deviceConfigId;
	private int timestampCommentsFrom;
	private int timestampCommentsTo;
	private int timestampConfig;
	/**
	 * Entries are flagged in responseCommandError and responseCommandSleep; tmpValues is merged
	 * into values only after an exchange ends.
	 */
	private HashMap<Integer, LBData> values = new HashMap<>();
	private HashMap<Integer, LBData> tmpValues = new HashMap<>();
	/**
	 * Written into the current-data frame; a null location sends zero for both coordinates.
	 */
	private Location location;
	/**
	 * True from the opening send in run until responseCommandError or responseCommandSleep clears
	 * it; while true, run skips its wait and only receives.
	 */
	private boolean isSending = false;
	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Counts consecutive receive timeouts and passes without a resolved address; any successful
	 * receive resets it, and at 5 run gives up.
	 */
	private long connectionsError = 0;
	private byte activeSession[] = new byte[4];

	public UDPLBXServer(Context context, ServerLBXListener callback, String ipAddress, int lbxPort, String proxyLogin, String proxyPassword,
	                    int deviceId, String deviceName, int[] version) {
		this.context = context;
		this.callback = callback;
		this.proxyLogin = proxyLogin;
		this.proxyPassword = proxyPassword;
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.version = version;
		// Proxy mode needs both a login and a password; either one empty disables it.
		this.proxy = !TextUtils.isEmpty(proxyLogin) && !TextUtils.isEmpty(proxyPassword);

		// With a null address or a port of 0 or less, neither address field is set and run never
		// resolves a host, so the loop ends through the connection error limit.
		if (ipAddress != null && lbxPort > 0) {
			this.lbxPort = lbxPort;
			this.port = lbxPort;
			Pattern pattern = Patterns.IP_ADDRESS;
			if (pattern.matcher(ipAddress).matches()) {
				this.ipAddress = ipAddress;
			} else {
				this.urlAddress = !ipAddress.contains("http://") && !ipAddress.contains("https://") ?
						"http://" + ipAddress
						: ipAddress;
			}
		}
	}

	/**
	 * Valid when the low 8 bits of the sum of every byte, checksum included, are zero. For example
	 * 0x41 and 0xBF give 65 + (-65) = 0, so the test passes; signed bytes do not matter because
	 * only the low byte is tested.
	 */
	private static boolean checkSum(byte[] bytes) {
		boolean result = true;
		int sum = 0;

		for (byte b : bytes) {
			sum += b;
		}
		if ((sum & 0xFF) != 0) {
			result = false;
		}
		return result;
	}

	/**
	 * All-zero settings give communicationType 0, so run opens with a current-data frame; the
	 * config and comment path needs the six-argument form.
	 */
	public void start() {
		start(0, 0, 0, 0, 0, 0);
	}

	/**
	 * The stored values are read later by run and the response methods; each call starts another
	 * thread.
	 */
	public void start(int parcelConfigId, int communicationType, int deviceConfigId, int timestampCommentsFrom, int timestampCommentsTo, int timestampConfig) {
		this.parcelConfigId = parcelConfigId;
		this.communicationType = communicationType;
		this.deviceConfigId = deviceConfigId;
		this.timestampCommentsFrom = timestampCommentsFrom;
		this.timestampCommentsTo = timestampCommentsTo;
		this.timestampConfig = timestampConfig;
		startThread();
	}

	private void logE(String text) {
		MMLogManager.writeLog("[UDPLBXServer] " + text);
	}

	private void startThread() {
		this.udplbxServerThread = new UDPLBXServerThread();
		// 10 is Thread.MAX_PRIORITY.
		udplbxServerThread.setPriority(10);
		udplbxServerThread.setName("UDPLBXServerThread");
		udplbxServerThread.start();
	}

	/**
	 * Builds the reply to 0x80 and the opening frame for communicationType 0: timestamp, report
	 * config id, last received parcel id, latitude, longitude and device name. Unlike the other
	 * builders it writes no command bytes itself.
	 */
	private byte[] createFrameActualData(byte[] frame, byte[] frame06, byte[] frame0A) {
		int startIndex = preapareFrameOption(proxy, proxyLogin, proxyPassword, deviceId, frame, frame06, frame0A, activeSession, version);
		ParcelManager parcelManager = ParcelManager.Companion.getInstance(context);
		Parcel parcel = parcelManager.getLastReceivedParcel();

		// Converts the current Unix time to protocol seconds, e.g. 1514764860 becomes 60.
		int timestamp = (int) (System.currentTimeMillis() / 1000) - INIT_TIME;
		int config = parcelManager.getReportConfigId(context);
		// Stays 0 when no parcel has been received yet.
		int reportId = 0;
		if (parcel != null) {
			reportId = parcel.getId();
		}

		startIndex = add4bValueHL(frame, startIndex, timestamp);
		startIndex = add4bValueHL(frame, startIndex, config);
		startIndex = add4bValueHL(frame, startIndex, reportId);
		if (location != null) {
			// Coordinates are narrowed to float and sent as their raw IEEE 754 bits in a 4-byte
			// int.
			startIndex = add4bValueHL(frame, startIndex, Float.floatToRawIntBits((float) location.getLatitude()));
			startIndex = add4bValueHL(frame, startIndex, Float.floatToRawIntBits((float) location.getLongitude()));
		} else {
			startIndex = add4bValueHL(frame, startIndex, 0);
			startIndex = add4bValueHL(frame, startIndex, 0);
		}
		startIndex = addText(frame, startIndex, deviceName);
		// Reserves one trailing byte: addLength receives the full frame size including it, and the
		// checksum is then stored in that byte.
		startIndex++;
		addLength(frame, startIndex);

		byte sum = calculateSum(frame, startIndex);
		frame[startIndex - 1] = sum;

		// The copy detaches the frame from the shared buffer, which the next receive overwrites.
		byte result[] = Arrays.copyOf(frame, startIndex);
		logE("createFrameActualData config = " + config + " reportId " + reportId + " deviceName " + deviceName);
		// A failed self-check is only logged; the frame is still returned and sent.
		if (!checkSum(result)) {
			logE("createFrameActualData SUM TEST FAILED");
		}
		return result;
	}

	/**
	 * Reply to 0x81: describes the parcel found for the requested range, or sends a single 0x00
	 * byte when there is none.
	 */
	private byte[] createFrameMetadata(byte[] frame, byte[] frame06, byte[] frame0A, int timeFrom, int timeTo) {
		int startIndex = preapareFrameOption(proxy, proxyLogin, proxyPassword, deviceId, frame, frame06, frame0A, activeSession, version);

		byte endNumber = (byte) 0x01;

		frame[0] = (byte) 0x41;
		frame[1] = (byte) 0x81;

		ParcelManager parcelManager = ParcelManager.Companion.getInstance(context);
		// timeFrom and timeTo arrive as Unix seconds and are queried in milliseconds.
		Parcel parcel = parcelManager.getParcelByDate(timeFrom * 1000L, timeTo * 1000L);

		if (parcel != null) {
			// Differing humidity limits mark a parcel with both sensors, which changes the two
			// count bytes from 1 and 0 to 2 and 2.
			boolean isTempHumeSensors = parcel.getHumLow() != parcel.getHumHigh();
			int id = parcel.getId();
			String name = parcel.getName();
			byte endNumber1 = isTempHumeSensors ? (byte) 2 : (byte) 1;
			int deviceId = parcel.getDeviceId();
			byte endNumber3 = isTempHumeSensors ? (byte) 2 : (byte) 0;
			// getInterval() is divided by 60 in whole numbers, e.g. 300 becomes 5.
			short interval = (short) (parcel.getInterval() / 60);
			// Limits are sent as tenths in a short, e.g. 21.5 becomes 215 and -3.2 becomes -32.
			short itemLow = (short) (parcel.getTempLow() * 10);
			// itemHigh holds humLow; the frame order below is temperature low, temperature high,
			// humidity low, humidity high.
			short itemHigh = (short) (parcel.getHumLow() * 10);
			short itemTempHigh = (short) (parcel.getTempHigh() * 10);
			short itemHumHigh = (short) (parcel.getHumHigh() * 10);
			short config = (short) parcel.getConfig();
			// Milliseconds are converted to protocol seconds.
			int timestampStart = (int) (parcel.getCreatedAt() / 1000) - INIT_TIME;
			int timestampReceived = (int) (parcel.getReceivedAt() / 1000) - INIT_TIME;
			int timestampStop = timestampReceived;
			// A parcel that has not ended reports a stop time of 0.
			if (!parcel.getEnded()) {
				timestampStop = 0;
			}

			// The addValue overload is chosen by each variable's declared type (int, String, byte,
			// short), so the casts above decide what is written.
			startIndex = addValue(frame, startIndex, id);
			startIndex = addValue(frame, startIndex, name);
			startIndex = addValue(frame, startIndex, endNumber1);
			startIndex = addValue(frame, startIndex, deviceId);
			startIndex = addValue(frame, startIndex, endNumber);
			startIndex = addValue(frame, startIndex, endNumber3);
			startIndex = addValue(frame, startIndex, interval);
			startIndex = addValue(frame, startIndex, itemLow);
			startIndex = addValue(frame, startIndex, itemTempHigh);
			startIndex = addValue(frame, startIndex, itemHigh);
			startIndex = addValue(frame, startIndex, itemHumHigh);
			startIndex = addValue(frame, startIndex, config);
			// The received time is written before the start and stop times.
			startIndex = addValue(frame, startIndex, timestampReceived);
			startIndex = addValue(frame, startIndex, timestampStart);
			startIndex = addValue(frame, startIndex, timestampStop);
			logE("createFrameMetadata ID = " + parcel.getId() + "\nCONFIG = " + parcel.getConfig() +
					"\nREAD_TIME = " +
					simpleDateFormat.format(new Date(parcel.getReceivedAt())) +
					"\nFROM = " +
					simpleDateFormat.format(new Date((timestampStart + INIT_TIME) * 1000L)) +
					"\nTO = " +
					simpleDateFormat.format(new Date((timestampStop + INIT_TIME) * 1000L)));
		} else {
			// With no parcel only the 0x00 marker is written, with no fields after it.
			endNumber = (byte) 0x00;
			frame[startIndex] = endNumber;
			startIndex++;

			logE("createFrameMetadata null " + "\nFROM = " +
					simpleDateFormat.format(new Date(INIT_TIME * 1000L)) +
					"\nTO = " +
					simpleDateFormat.format(new Date(INIT_TIME * 1000L)));
		}

		startIndex++;
		addLength(frame, startIndex);

		byte sum = calculateSum(frame, startIndex);
		frame[startIndex - 1] = sum;

		byte result[] = Arrays.copyOf(frame, startIndex);

		if (!checkSum(result)) {
			logE("createFrameMetadata SUM TEST FAILED");
		}
		return result;
	}

	/**
	 * Reply to 0x82: up to 160 readings of one parcel, each a timestamp plus either temperature or
	 * humidity in tenths.
	 */
	private byte[] createReportFrame(byte[] frame, byte[] frame06, byte[] frame0A, int id, int input, int from, int to) {
		int startIndex = preapareFrameOption(proxy, proxyLogin, proxyPassword, deviceId, frame, frame06, frame0A, activeSession, version);

		frame[0] = (byte) 0x41;
		frame[1] = (byte) 0x82;

		ParcelManager parcelManager = ParcelManager.Companion.getInstance(context);
		// from and to are passed in seconds, without the millisecond conversion the other queries
		// use.
		ArrayList<Data> datas = parcelManager.getData(id, from, to);
		int count = datas.size();
		int maxCount = 160;
		int currentCount = Math.min(count, maxCount);
		// The count byte holds the real count up to 160 and 255 above it, while at most 160 rows
		// follow; 40 rows send 40, 200 rows send 255 and 160 rows.
		startIndex = add1bValue(frame, startIndex, count > maxCount ? 255 : count);

		Data data;

		for (int i = 0; i < currentCount; i++) {
			data = datas.get(i);

			startIndex = addValue(frame, startIndex, data.getTimestamp() - INIT_TIME);
			// Input 0 selects temperature; any other value selects humidity.
			if (input == 0) {
				startIndex = addValue(frame, startIndex, (short) (data.getTemperature() * 10));
			} else {
				startIndex = addValue(frame, startIndex, (short) (data.getHumidity() * 10));
			}
		}
		startIndex++;

		addLength(frame, startIndex);

		byte sum = calculateSum(frame, startIndex);
		frame[startIndex - 1] = sum;
		logE("createReportFrame parcelId " + id + "  Count: " + currentCount);
		byte result[] = Arrays.copyOf(frame, startIndex);
		if (!checkSum(result)) {
			logE("createReportFrame SUM TEST FAILED");
		}
		return result;
	}

	/**
	 * Reply to 0x83: the comments of a parcel in the requested range, limited by a text budget.
	 */
	private byte[] createCommentsFrame(byte[] frame, byte[] frame06, byte[] frame0A, int id, int from, int to) {
		int startIndex = preapareFrameOption(proxy, proxyLogin, proxyPassword, deviceId, frame, frame06, frame0A, activeSession, version);

		frame[0] = (byte) 0x41;
		frame[1] = (byte) 0x83;

		ParcelManager parcelManager = ParcelManager.Companion.getInstance(context);
		Parcel parcel = parcelManager.getParcel(id);
		int count = 0;

		if (parcel != null) {
			ArrayList<ParcelComment> comments = parcelManager.getParcelComments(parcel.getId(), from * 1000L, to * 1000L);
			count = comments.size();
			// The count is written again once the comments that fit are known.
			int countIndex = startIndex;
			int written = 0;
			startIndex = add1bValue(frame, startIndex, count);
			int length = 0;

			for (int i = 0; i < count; i++) {
				ParcelComment comment = comments.get(i);

				String text = comment.getText();
				int timestamp = (int) ((comment.getCreatedAt() / 1000) - INIT_TIME);
				// Each comment costs its text length plus 2, and the total must stay under 960.
				// With texts of 500 and 500 chars, the first (502) fits and the second (1004) does
				// not. The loop keeps going, so a later shorter comment can still fit.
				if (length + 1 + text.length() + 1 < 960) {
					length += 1 + text.length() + 1;
					startIndex = addValue(frame, startIndex, timestamp);
					startIndex = addText(frame, startIndex, text);
					written++;

					logE("createCommentFrame text: " + comment.getText() + " --> " + simpleDateFormat.format(new Date((timestamp + INIT_TIME) * 1000L)));
				} else {
					logE("createCommentFrame the limit has been reached");
				}
			}
			// Overwrites the placeholder count with the number of comments actually written.
			add1bValue(frame, countIndex, written);
		} else {
			// With an unknown parcel the frame still holds one empty entry behind a zero count.
			startIndex = add1bValue(frame, startIndex, 0);
			startIndex = addValue(frame, startIndex, 0);
			startIndex = addText(frame, startIndex, "");
		}
		startIndex++;

		addLength(frame, startIndex);

		byte sum = calculateSum(frame, startIndex);
		frame[startIndex - 1] = sum;

		logE("createCommentsFrame ID: " + id + " count: " + count + " --> " + simpleDateFormat.format(new Date(from * 1000L)) + " " + simpleDateFormat.format
				(new Date(to * 1000L)));

		byte result[] = Arrays.copyOf(frame, startIndex);
		if (!checkSum(result)) {
			logE("createCommentsFrame SUM TEST FAILED");
		}
		return result;
	}

	/**
	 * Reply to 0x84: up to 65 GPS points of a parcel, each a timestamp, latitude and longitude in
	 * 4 bytes apiece.
	 */
	private byte[] createReportGPSFrame(byte[] frame, byte[] frame06, byte[] frame0A, int id, int from, int to) {
		int startIndex = preapareFrameOption(proxy, proxyLogin, proxyPassword, deviceId, frame, frame06, frame0A, activeSession, version);

		frame[0] = (byte) 0x41;
		frame[1] = (byte) 0x84;

		ParcelManager parcelManager = ParcelManager.Companion.getInstance(context);
		ArrayList<ParcelGps> parcelGps = parcelManager.getParcelGps(id, from * 1000L, to * 1000L);
		int count = parcelGps.size();
		int maxCount = 65;

		// Capping at 65 keeps the points at 780 bytes; the second byte is always 0.
		startIndex = add1bValue(frame, startIndex, count > maxCount ? maxCount : count);
		startIndex = add1bValue(frame, startIndex, 0);

		for (int i = 0; i < (count > maxCount ? maxCount : count); i++) {
			ParcelGps gps = parcelGps.get(i);

			// Uses add4bValue, not the add4bValueHL used for the current-data frame.
			startIndex = add4bValue(frame, startIndex, (int) ((gps.getTimestamp() / 1000) - INIT_TIME));
			startIndex = add4bValue(frame, startIndex, Float.floatToRawIntBits((float) gps.getLat()));
			startIndex = add4bValue(frame, startIndex, Float.floatToRawIntBits((float) gps.getLng()));
			MMLogManager.writeLog("GPS " + gps.getLat() + " " + gps.getLng() + " " + simpleDateFormat.format(new Date(gps.getTimestamp())));
		}

		startIndex++;

		addLength(frame, startIndex);

		byte sum = calculateSum(frame, startIndex);
		frame[startIndex - 1] = sum;

		byte result[] = Arrays.copyOf(frame, startIndex);
		if (!checkSum(result)) {
			logE("createReportGPSFrame SUM TEST FAILED");
		}
		return result;
	}

	/**
	 * Request started by the app (first byte 0x01, where replies use 0x41): asks the server for
	 * comments of a config id between two times. Callers pass the times already in protocol
	 * seconds.
	 */
	private byte[] createGetCommentFrame(byte[] frame, byte[] frame06, byte[] frame0A, int parcelConfigId, int timestampFrom, int timestampTo) {
		int startIndex = preapareFrameOption(proxy, proxyLogin, proxyPassword, deviceId, frame, frame06, frame0A, activeSession, version);
		frame[0] = (byte) 0x01;
		frame[1] = (byte) 0x86;

		startIndex = add4bValue(frame, startIndex, parcelConfigId);
		startIndex = add4bValue(frame, startIndex, timestampFrom);
		startIndex = add4bValue(frame, startIndex, timestampTo);

		startIndex++;
		addLength(frame, startIndex);

		byte sum = calculateSum(frame, startIndex);
		frame[startIndex - 1] = sum;

		logE("getCommentsFrame " + parcelConfigId + " --> " + simpleDateFormat.format(new Date((timestampFrom + INIT_TIME) * 1000L)) + " - "
				+ simpleDateFormat.format(new Date((timestampTo + INIT_TIME) * 1000L)));
		byte result[] = Arrays.copyOf(frame, startIndex);
		if (!checkSum(result)) {
			logE("createGetCommentFrame SUM TEST FAILED");
		}
		return result;
	}

	/**
	 * Request started by the app asking for the config of an id changed since a protocol-second
	 * timestamp; run sends it when communicationType is not 0.
	 */
	private byte[] createGetConfigFrame(byte[] frame, byte[] frame06, byte[] frame0A, int configId, int timestamp) {
		int startIndex = preapareFrameOption(proxy, proxyLogin, proxyPassword, deviceId, frame, frame06, frame0A, activeSession, version);

		frame[0] = (byte) 0x01;
		frame[1] = (byte) 0x87;

		startIndex = add4bValue(frame, startIndex, configId);
		startIndex = add4bValue(frame, startIndex, timestamp);

		startIndex++;
		addLength(frame, startIndex);

		byte sum = calculateSum(frame, startIndex);
		frame[startIndex - 1] = sum;

		logE("createGetConfigFrame " + configId + " --> " + simpleDateFormat.format(new Date((timestamp + INIT_TIME) * 1000L)));
		byte result[] = Arrays.copyOf(frame, startIndex);
		if (!checkSum(result)) {
			logE("createGetConfigFrame SUM TEST FAILED");
		}
		return result;
	}

	/**
	 * Called at the end of an exchange so the next completed exchange releases the server.
	 */
	private void startEnding() {
		shouldStartEnding = false;
		isEnding = true;
	}

	/**
	 * Before any reply has ever arrived this releases at once. Otherwise a release is scheduled 2
	 * min later as a fallback. The flags let the next finished exchange release earlier: if one is
	 * running, it must finish first and responseCommandSleep promotes the flag.
	 */
	public void close() {
		if (timestampLastConnection != 0) {
			handler.postDelayed(() -> release(), TIMEOUT * 20 * 60);
			if (!isSending) {
				logE("Stop not sending");
				isEnding = true;
				shouldStartEnding = false;
			} else {
				logE("Stop is sending");
				shouldStartEnding = true;
			}
		} else {
			logE("Close no LBX connection");
			release();
		}
	}

	private void closeSocket() {
		if (udplbxServerThread != null) udplbxServerThread.closeSocket();
	}

	/**
	 * Clearing isActive ends the run loop after its current pass; closing the socket makes a
	 * blocked receive fail without waiting for the timeout.
	 */
	private void stopServer() {
		if (udplbxServerThread != null) {
			udplbxServerThread.isActive = false;
		}
		closeSocket();
	}

	public void release() {
		// Also drops the fallback release scheduled by close.
		handler.removeCallbacksAndMessages(null);
		logE("Release");
		handlerCall.post(() -> callback.onServerReleased());
		stopServer();
	}

	private class UDPLBXServerThread extends Thread {

		/**
		 * The only exit condition of run; cleared through stopServer.
		 */
		private volatile boolean isActive = true;

		private volatile DatagramSocket serverSocket = null;
		private DatagramPacket datagramPacket = null;
		private long loopTime = 0;

		/**
		 * Opens a socket on a free local port with the receive timeout; if that fails serverSocket
		 * stays null, and the send or receive that follows throws into its caller's catch.
		 */
		private void createSocket() {
			if (serverSocket == null) {
				try {
					serverSocket = new DatagramSocket();
					serverSocket.setSoTimeout(SOCKET_TIMEOUT);
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Nulling the field makes the next send or receive open a fresh socket; it is called after
		 * every exchange.
		 */
		private void closeSocket() {
			if (serverSocket != null) {
				logE("closeSocket");
				serverSocket.disconnect();
				serverSocket.close();
				serverSocket = null;
			}
		}

		/**
		 * The packet is created once with the current address and lbxPort and later only gets new
		 * data, so its destination is fixed until getData's give-up path nulls it.
		 */
		private void sendData(byte[] frame) {
			logE("SEND");
			createSocket();
			if (datagramPacket == null) {
				try {
					datagramPacket = new DatagramPacket(frame, frame.length, inetAddress, lbxPort);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				datagramPacket.setData(frame);
			}

			try {
				serverSocket.send(datagramPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * errors is the number of resends left; a reply is dispatched and true is returned unless
		 * retries run out.
		 */
		private boolean getData(DatagramPacket packet, Integer errors) {
			logE("GET -> connectionsError = " + connectionsError + "/" + errors);
			createSocket();

			Arrays.fill(frame, (byte) 0);
			packet.setData(frame);

			try {
				serverSocket.receive(packet);
				lbxPort = packet.getPort();
				connectionsError = 0;
			} catch (Exception e) {
				logE("GET --> " + e.toString() + " --> " + datagramPacket.getAddress().getHostAddress());
				if (e instanceof SocketTimeoutException) {
					connectionsError++;
				}

				// Resends the last frame and waits again with one fewer retry. run passes 3 only
				// on the opening pass, giving up to 4 receive attempts there, while later replies
				// of the same exchange get 0.
				if (datagramPacket != null && errors > 0) {
					logE("SEND --> AGAIN " + errors);
					try {
						serverSocket.send(datagramPacket);
					} catch (IOException ioException) {
						ioException.printStackTrace();
					}
					return getData(packet, --errors);
				} else {
					// Giving up drops the packet so the next send targets the current lbxPort,
					// reports failure and ends the exchange.
					datagramPacket = null;
					handlerCall.post(() -> callback.onSendEnded(false));
					stopServer();
					logE("SEND --> SLEEP");
					responseCommandSleep(true);
					return false;
				}
			}

			logE("SEND --> READ DATA");
			timestampLastConnection = System.currentTimeMillis();

			// The command is byte 1; bytes 2 and 3 give the declared frame length.
			int command = frame[1] & 0xFF;
			int length = UDPHelper.twoBytesToInt(frame, 2, true);

			// A declared length under 5 or longer than the datagram, e.g. 300 in a 120-byte
			// packet, ends the exchange through responseCommandError.
			if (length < 5 || length > packet.getLength()) {
				Arrays.fill(frame, (byte) 0);
				responseCommandError();
				logE("WRONG LENGTH");
				return true;
			}

			// Keeps exactly the declared length, so any bytes after it are ignored.
			byte[] dataReceived = Arrays.copyOf(frame, length);
			Arrays.fill(frame, (byte) 0);

			// The last byte is the checksum over all bytes before it.
			byte sumPacket = dataReceived[dataReceived.length - 1];
			byte sum = calculateSum(dataReceived, dataReceived.length - 1);

			if (sum != sumPacket) {
				responseCommandError();
				logE("WRONG SUM");
				return true;
			}

			byte[] frame06 = new byte[]{};
			byte[] frame0A = new byte[]{};
			int n, m;
			int size;
			// Scans for two option blocks whose second byte is their length: 0x0D 0x02 takes the
			// next 2 bytes and 0x06 0x04 the next 4. Only the first match of each is kept, and
			// both are echoed into every reply through preapareFrameOption.
			for (int i = 0, j = dataReceived.length; i < j - 1; i++) {
				m = dataReceived[i];
				size = j - 1;
				if (i < size) {
					n = dataReceived[i + 1];
				} else {
					n = dataReceived[size];
				}
				if ((m == (byte) 0x0D && n == (byte) 0x02) && frame0A.length == 0) {
					frame0A = Arrays.copyOfRange(dataReceived, i + 2, i + 2 + (n & 0xFF));
				}
				if ((m == (byte) 0x06 && n == (byte) 0x04) && frame06.length == 0) {
					frame06 = Arrays.copyOfRange(dataReceived, i + 2, i + 2 + (n & 0xFF));
				}
			}

			logE("[ACTION] RECEIVE " + getCmdName(command));

			// Each handled command sends its reply at once, and the next run pass receives the
			// server's following command.
			if (command == 0x80) {
				responseCommandCurrentData(frame06, frame0A);
			} else if (command == 0x81) {
				responseCommandMetadata(dataReceived, frame06, frame0A);
			} else if (command == 0x82) {
				responseCommandData(dataReceived, frame06, frame0A);
			} else if (command == 0x83) {
				responseComments(dataReceived, frame06, frame0A);
			} else if (command == 0x84) {
				responseCommandGPSData(dataReceived, frame06, frame0A);
			} else if (command == 0x87) {
				responseConfig(dataReceived, frame06, frame0A);
			} else if (command == 0x86) {
				responseComment(dataReceived, frame06, frame0A);
			} else if (command == 0x85) {
				// Command 0x85 ends the exchange, releasing first when close asked for it; the
				// pause is skipped when ending.
				if (isEnding) {
					release();
				}
				stopServer();
				handlerCall.post(() -> callback.onSendEnded(true));
				responseCommandSleep(!isEnding);
			} else {
				responseCommandError();
			}
			return true;
		}

		@Override
		public void run() {
			// One packet object, backed by the shared buffer, is reused for every receive.
			DatagramPacket packet = new DatagramPacket(frame, frame.length);

			while (isActive) {
				try {
					// Resolution is retried each pass until it succeeds; failures leave
					// inetAddress null and are counted below.
					if (ipAddress != null) {
						if (inetAddress == null) {
							inetAddress = InetAddress.getByName(ipAddress);
						}
					} else {
						if (inetAddress == null) {
							inetAddress = InetAddress.getByName(new URL(urlAddress).getHost());
						}
					}
				} catch (Exception ignored) {
				}
				try {
					if (!isSending) {
						// Starting one full period in the past makes the first pass skip the wait.
						if (loopTime == 0) {
							loopTime = System.currentTimeMillis() - THREAD_SLEEP;
						}
						long currentTime = System.currentTimeMillis() - loopTime;
						// Sleeps the rest of the period since the last pass: 3000 ms elapsed gives
						// a 7000 ms sleep, and 15000 ms elapsed is clamped to give 0.
						if (currentTime > THREAD_SLEEP || (THREAD_SLEEP - currentTime < 0)) {
							currentTime = THREAD_SLEEP;
						}
						try {
							Thread.sleep(THREAD_SLEEP - currentTime);
						} catch (InterruptedException ignored) {
						}
						loopTime = System.currentTimeMillis();
					}
					// After five errors the listener is told and the server released; continue
					// goes back to the loop test, which release has cleared.
					if (connectionsError >= 5) {
						if (callback != null) {
							handlerCall.post(() -> callback.onServerError());
						}
						release();
						continue;
					}

					if (inetAddress == null) {
						// An unresolvable host ends the loop after five passes, about 50 s.
						connectionsError++;
					} else {
						int errors = 0;

						if (!isSending) {
							// The opening frame depends on communicationType: 0 sends current
							// data, anything else asks for the config.
							sendData(communicationType == 0 ? createFrameActualData(frame, null, null)
									: createGetConfigFrame(frame, null, null, deviceConfigId, timestampConfig - INIT_TIME));
							isSending = true;
							errors = 3;
						}

						if (isSending) {
							// Later passes in the same exchange reach here with isSending true and
							// errors 0, so they just wait for the next command.
							getData(packet, errors);
						}
					}
				} catch (Exception e) {
					// Any exception is logged and the loop continues, so a single bad pass does
					// not stop the thread.
					logE(e.toString());
				}
			}
		}

		private void responseCommandCurrentData(byte[] frame06, byte[] frame0A) {
			sendData(createFrameActualData(frame, frame06, frame0A));
		}

		/**
		 * The request ends with two 4-byte protocol times before the checksum; INIT_TIME is added
		 * back to get Unix seconds.
		 */
		private void responseCommandMetadata(byte[] data, byte[] frame06, byte[] frame0A) {
			int index = data.length - 1;
			int timeFrom = fourBytesToInt(data, index - 8);
			int timeTo = fourBytesToInt(data, index - 4);
			timeFrom += INIT_TIME;
			timeTo += INIT_TIME;
			logE("getMetadata Time: --> " + simpleDateFormat.format(new Date(timeFrom * 1000L)) +
					" - " +
					simpleDateFormat.format(new Date(timeTo * 1000L)));
			sendData(createFrameMetadata(frame, frame06, frame0A, timeFrom, timeTo));
		}

		/**
		 * Layout before the checksum: 4-byte parcel id, 1-byte input, 4-byte from and 4-byte to.
		 */
		private void responseCommandData(byte[] data, byte[] frame06, byte[] frame0A) {
			int index = data.length - 1;
			int id = fourBytesToInt(data, index - 13);
			int input = data[index - 9] & 0xFF;
			int timeFrom = fourBytesToInt(data, index - 8);
			int timeTo = fourBytesToInt(data, index - 4);
			timeFrom += INIT_TIME;
			timeTo += INIT_TIME;
			logE("GetData parcelId " + id + " Input: " + input + " --> " + simpleDateFormat.format(new Date(timeFrom * 1000L)) +
					" - " +
					simpleDateFormat.format(new Date(timeTo * 1000L)));

			sendData(createReportFrame(frame, frame06, frame0A, id, input, timeFrom, timeTo));
		}

		/**
		 * Layout before the checksum: 4-byte parcel id, then 4-byte from and to times.
		 */
		private void responseComments(byte[] data, byte[] frame06, byte[] frame0A) {
			int index = data.length - 1;
			int id = fourBytesToInt(data, index - 12);

			int timeFrom = fourBytesToInt(data, index - 8);
			int timeTo = fourBytesToInt(data, index - 4);

			timeFrom += INIT_TIME;
			timeTo += INIT_TIME;

			logE("GetComments parcelId " + id + " " + simpleDateFormat.format(new Date(timeFrom * 1000L)) +
					" - " +
					simpleDateFormat.format(new Date(timeTo * 1000L)));

			sendData(createCommentsFrame(frame, frame06, frame0A, id, timeFrom, timeTo));
		}

		/**
		 * Same layout as the comments request: parcel id, from and to.
		 */
		private void responseCommandGPSData(byte[] data, byte[] frame06, byte[] frame0A) {
			int index = data.length - 1;
			int id = fourBytesToInt(data, index - 12);

			int timeFrom = fourBytesToInt(data, index - 8);
			int timeTo = fourBytesToInt(data, index - 4);

			timeFrom += INIT_TIME;
			timeTo += INIT_TIME;

			logE("responseCommandGPSData parcelId " + id + " --> " + simpleDateFormat.format(new Date(timeFrom * 1000L)) +
					" - " +
					simpleDateFormat.format(new Date(timeTo * 1000L)));

			sendData(createReportGPSFrame(frame, frame06, frame0A, id, timeFrom, timeTo));
		}

		/**
		 * Fields counted back from the checksum: showAverage at -10, showMax at -9, then four
		 * 2-byte values from -8 to -1.
		 */
		private void responseConfig(byte[] data, byte[] frame06, byte[] frame0A) {
			int index = data.length - 1;
			int timeHumLow = twoBytesToInt(data, index - 8);
			int timeHumHigh = twoBytesToInt(data, index - 6);
			int indexLow = twoBytesToInt(data, index - 4);
			int indexHigh = twoBytesToInt(data, index - 2);

			int showAverage = data[index - 10] & 0xFF;
			int showMax = data[index - 9] & 0xFF;
			// With showMax 0 both limits become 0, so the equality check below leaves the parcel
			// unchanged.
			if (showMax == 0) {
				indexLow = 0;
				indexHigh = 0;
			}
			ParcelManager parcelManager = ParcelManager.Companion.getInstance(context);
			Parcel parcel = parcelManager.getParcel(parcelConfigId);

			// Only differing times and differing limits update the parcel, e.g. limits 30 and 70
			// are stored while 0 and 0 are ignored.
			if (parcel != null && timeHumLow != timeHumHigh && indexLow != indexHigh) {
				parcel.setHumLow(indexLow);
				parcel.setHumHigh(indexHigh);
				parcelManager.updateParcel(context, parcel);
			}

			logE("responseConfig --> " + (showAverage == 1) + "/" + (showMax == 2) +
					" <" + timeHumLow + ", " + timeHumHigh + ">, <" + indexLow + ", " + indexHigh + ">");

			// The config answer is followed by a comment request over the range given to start.
			sendData(createGetCommentFrame(frame, frame06, frame0A, deviceConfigId, timestampCommentsFrom - INIT_TIME, timestampCommentsTo - INIT_TIME));
		}

		/**
		 * Reads comments sent after the config, stores them, then either asks for more or ends the
		 * exchange.
		 */
		private void responseComment(byte[] data, byte[] frame06, byte[] frame0A) {
			int timestamp = 0;
			int count = 0;
			ParcelManager parcelManager = ParcelManager.Companion.getInstance(context);
			Parcel parcel = parcelManager.getParcel(parcelConfigId);

			if (parcel != null) {
				try {
					for (int i = 0; i < data.length - 1; i++) {
						int letter1 = data[i];
						int letter2 = data[i + 1];
						int letter3 = data[i + 2];
						int letter4 = data[i + 3];
						int letter5 = data[i + 4];

						// comments follow the "lbxs\0" marker: count, then (timestamp, zero-terminated text) entries
						if (letter1 == (byte) 0x6c && letter2 == (byte) 0x62 && letter3 == (byte) 0x78 && letter4 == (byte) 0x73 && letter5 == (byte) 0x00) {
							i += 5;
							// After the marker, i points at the count byte; the first timestamp
							// fills the next 4 bytes and text starts at countFrom.
							int countFrom = i + 5;
							count = data[i];
							timestamp = fourBytesToInt(data, countFrom - 4);

							try {
								logE("Comments count: " + count);

								int start = countFrom;
								// Each zero byte ends one text; the 4 bytes after it are the next
								// timestamp and the next text starts 5 bytes on.
								for (int j = countFrom; j < data.length - 1; j++) {
									if (data[j] == (byte) 0x00) {
										byte[] arr = Arrays.copyOfRange(data, start, j);
										// Texts are decoded as windows-1250.
										String text = new String(arr, Charset.forName("windows-1250"));
										count--;
										parcelManager.addCommentIfNotExists(new ParcelComment(0, (timestamp + INIT_TIME) * 1000L, parcel.getId(), text));
										logE("Comment: " + text + " Time: " + simpleDateFormat.format((timestamp + INIT_TIME) * 1000L));
										timestamp = fourBytesToInt(data, j + 1);
										start = j + 5;
										j = start;
									}

								}
							} catch (Exception ignored) {
							}
							break;
						}
					}
				} catch (Exception e) {
					timestamp = 0;
				}
			}
			// A count still above zero means the server holds more comments, so the range is
			// requested again starting from the last timestamp read.
			if (count > 0) {
				logE("GET MORE COMMENTS FROM SERVER");
				sendData(createGetCommentFrame(frame, frame06, frame0A, deviceConfigId, timestamp, timestampCommentsTo - INIT_TIME));
			} else {
				// Otherwise the exchange ends exactly as it does for command 0x85.
				if (isEnding) {
					release();
				}
				stopServer();
				handlerCall.post(() -> callback.onSendEnded(true));
				responseCommandSleep(!isEnding);
			}
		}

		/**
		 * Abandons the exchange: pending entries are unmarked and the socket closed, so the next
		 * pass waits and starts over.
		 */
		private void responseCommandError() {
			int size = values.size();
			for (int i = 0; i < size; i++) {
				LBData data = (LBData) values.values().toArray()[i];
				data.trySending = false;
			}
			logE("ERROR");
			isSending = false;
			closeSocket();
		}

		/**
		 * Ends a successful exchange: entries that were being sent are marked as sent, the socket
		 * is closed, and an optional 100 ms pause follows.
		 */
		private void responseCommandSleep(boolean sleep) {
			int size = values.size();
			for (int i = 0; i < size; i++) {
				LBData data = (LBData) values.values().toArray()[i];
				if (data.trySending) {
					data.isSend = true;
				}
				data.trySending = false;
			}
			closeSocket();
			if (sleep) {
				try {
					Thread.sleep(TIMEOUT);
				} catch (InterruptedException ignored) {
				}
			}
			isSending = false;
			// A close requested while sending becomes effective here, so the next finished
			// exchange releases.
			if (shouldStartEnding) {
				startEnding();
			}
			// Entries queued during the exchange join values only after it, so the loops above
			// never see them mid-exchange.
			if (tmpValues.size() > 0) {
				values.putAll(tmpValues);
				tmpValues.clear();
			}
		}
	}
}
