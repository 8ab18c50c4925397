package com.teldavik.logsdk.logger.log4j;

import com.teldavik.logsdk.LogConstants;
import com.teldavik.logsdk.logger.EnvisionLogger;
import com.teldavik.logsdk.util.JsonUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.net.ZeroConfSupport;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Queues each event with the appId/host JSON prefix, and one thread sends it by UDP to a random
 * host. With ack on, an unanswered datagram is resent to the next host.
 */
public class EnvisionUdpAppender extends AppenderSkeleton {

	/**
	 * Send UDP datagram packets to a remote host. You can specify the following
	 * properties to configure the appender. There is a set method for
	 * each property:
	 * 
	 * 
	 * <table border="1" cellpadding="4" cellspacing="1">
	 * <thead>
	 * <tr>
	 * <th>Property</th>
	 * <th>Default</th>
	 * <th>Description</th>
	 * </tr>
	 * </thead> <tbody>
	 * <tr>
	 * <td>RemoteHost</td>
	 * <td>none</td>
	 * <td>The remote hosts to forward logging data to.</td>
	 * </tr>
	 * <tr>
	 * <td>Port</td>
	 * <td>14560</td>
	 * <td>the UDP port on the remote host to send to.</td>
	 * </tr>
	 * <tr>
	 * <td>Application</td>
	 * <td>none</td>
	 * <td>Application name to include in sent events.</td>
	 * </tr>
	 * <tr>
	 * <td>LocationInfo</td>
	 * <td>false</td>
	 * <td>Should location information be extracted from the events? By default
	 * location information is not extracted.</td>
	 * </tr>
	 * <tr>
	 * <td>AdvertiseViaMulticastDNS</td>
	 * <td>false</td>
	 * <td>Should this appender try to announce itself via ZeroConf?</td>
	 * </tr>
	 * <tr>
	 * <td>Ack</td>
	 * <td>true</td>
	 * <td>Determines if ack is needed.If not, the effciency can be greatly
	 * improved, but a certain PacketLoss Ratio will exist.</td>
	 * </tr>
	 * <tr>
	 * <td>TIMEOUTMILLION</td>
	 * <td>6000</td>
	 * <td>Milliseconds to wait for an ack before a packet is resent.</td>
	 * </tr>
	 * <tr>
	 * <td>COREPOOLSIZE</td>
	 * <td>20</td>
	 * <td>Core pool size of thread pool used for retransmission.</td>
	 * </tr>
	 * <tr>
	 * <td>MAXSENTTIME</td>
	 * <td>5</td>
	 * <td>The max transmission times if no ack is received for many times</td>
	 * </tr>
	 * </tbody>
	 * </table>
	 * 
	 */

	private static final String DEFAULT_LAYOUT_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %5p [%t] %m%n";

	private String LOCAL_HOST;

	private String DEFAULT_APPID;

	/**
	 * Every send, resends included, takes a fresh number; udpSend pads it to 20 digits as the
	 * datagram prefix and the ack key.
	 */
	private AtomicLong sequence = new AtomicLong(0);

	private Random random = new Random();

	/**
	 * Only the exact string "false" turns acks off. It must be set before activateOptions, which
	 * decides whether the listener and executor start.
	 */
	public void setAck(String a) {
		if (a != null) {
			if (a.equals("false")) {
				ack = false;
			}
		}

	}

	private boolean ack = true;

	public static final int MAX_WAIT = 1000;

	/**
	 * Bounded at MAX_WAIT; when the queue is full, add throws and append drops the event with a
	 * warning.
	 */
	private BlockingQueue<Packet> waitQueue = new ArrayBlockingQueue<Packet>(
			MAX_WAIT);

	/**
	 * Maps a sent sequence string to its pending resend. Whichever of the listener or the timer
	 * removes the entry first decides the outcome, since remove is atomic.
	 */
	private ConcurrentHashMap<String, ScheduledFuture<?>> sentPool = new ConcurrentHashMap<String, ScheduledFuture<?>>();

	/**
	 * Read only in connect, so it must be set before activateOptions.
	 */
	public void setCOREPOOLSIZE(int COREPOOLSIZE) {
		this.COREPOOLSIZE = COREPOOLSIZE;
	}

	private int COREPOOLSIZE = 20;

	public void setTIMEOUTMILLION(int TIMEOUTMILLION) {
		this.TIMEOUTMILLION = TIMEOUTMILLION;
	}

	private int TIMEOUTMILLION = 6000;

	public void setMAXSENTTIME(int MAXSENTTIME) {
		this.MAXSENTTIME = MAXSENTTIME;
	}

	private int MAXSENTTIME = 5;

	private ScheduledExecutorService ses;

	private String remoteHost;

	public static final int DEFAULT_SEND_PORT = 14560;

	ArrayList<InetAddress> address;

	int port = DEFAULT_SEND_PORT;

	protected String encoding;

	/**
	 * Used both to encode outgoing datagrams and to decode ack replies.
	 */
	private Charset charset = Charset.forName("UTF-8");

	/**
	 * An unsupported name falls back to UTF-8, while encoding still records the name given.
	 */
	public void setEncoding(String encoding) {
		try {
			charset = Charset.forName(encoding);
		} catch (UnsupportedCharsetException e) {
			charset = Charset.forName("UTF-8");
		}

		this.encoding = encoding;
	}

	private boolean locationInfo = false;

	private String application;

	private Listener listener;

	private SendingThread sendingThread;

	private boolean advertiseViaMulticastDNS;

	private ZeroConfSupport zeroConf;

	/**
	 * The ZeroConf zone used when advertising via multicast DNS.
	 */
	public static final String ZONE = "_log4j_obj_" + "tcpconnect"
			+ "_appender.local.";

	private DatagramSocket client;

	public EnvisionUdpAppender() {
		LOCAL_HOST = EnvisionLogger.lookupLocalAddr();
		DEFAULT_APPID = EnvisionLogger.readApp();
	}

	@Override
	public void activateOptions() {

		if (advertiseViaMulticastDNS) {
			zeroConf = new ZeroConfSupport(ZONE, port, getName());
			zeroConf.advertise();
		}

		connect();

	}

	/**
	 * Close this appender instance. The underlying socket is also
	 * closed.
	 * 
	 * <p>
	 * Closed appenders cannot be reused.
	 */
	public synchronized void close() {

		// Repeat calls do nothing.
		if (this.closed) {
			return;
		}

		this.closed = true;

		if (advertiseViaMulticastDNS) {
			zeroConf.unadvertise();
		}
		// Stops what connect() started; closing the socket ends the listener's receive.
		if (listener != null) {
			listener.setRunning(false);
		}
		if (sendingThread != null) {
			sendingThread.setRunning(false);
			sendingThread.interrupt();
		}
		if (ses != null) {
			ses.shutdownNow();
		}
		cleanUp();
	}

	/**
	 * Close the underlying datagram socket if it has been created.
	 */
	private void cleanUp() {
		if (client != null) {
			client.close();
		}

	}

	/**
	 * Any earlier socket is closed first, and a socket failure is only logged. The sending thread
	 * starts regardless of ack; the listener and executor start only with ack on.
	 */
	private void connect() {
		cleanUp();
		try {
			client = new DatagramSocket();
		} catch (SocketException e) {
			LogLog.warn("establish socket failure");
		}
		// send thread
		fireSending();
		if (ack) {			
			fireListener();
			ses = Executors.newScheduledThreadPool(COREPOOLSIZE);
		}

	}

	/**
	 * Append an event to the remote host.
	 * 
	 * <p>
	 * The event is prefixed with the appId and host, formatted by the layout
	 * and queued for the sending thread, which sends it as a udp datagram to
	 * a randomly chosen remote host.
	 * 
	 * <p>
	 * The lazy fields of the event are evaluated before it is queued.
	 */
	public void append(LoggingEvent event) {

		if (event == null) {
			return;
		}

		// Without setRemoteHost every event is dropped.
		if (address == null) {
			LogLog.warn("No remote host is set for SocketAppender named \"" + this.name + "\".");

			return;
		}
		if (client != null && locationInfo) {
			event.getLocationInformation();
		}
		if (application != null)
			event.setProperty("application", application);
		event.getNDC();
		event.getThreadName();
		event.getMDCCopy();
		event.getRenderedMessage();
		event.getThrowableStrRep();

		String msg = event.getRenderedMessage();

		Map<String, Object> kvs = new HashMap<String, Object>();
		kvs.put(LogConstants.APPID_KEY, DEFAULT_APPID);
		kvs.put(LogConstants.HOST_KEY, LOCAL_HOST);

		String json = JsonUtil.toJson(kvs);
		StringBuilder builder = new StringBuilder(json);
		if (msg != null) {
			builder.append(" ").append(msg);
		}
		String logMsg = builder.toString();

		LoggingEvent newEvent = new LoggingEvent(this.getClass().getName(),
				event.getLogger(), event.getLevel(), logMsg, null);
		// The layout leaves out throwables, so the original event's stack trace lines follow the
		// formatted text.
		StringBuilder text = new StringBuilder(layout.format(newEvent));
		String[] stackTrace = event.getThrowableStrRep();
		if (stackTrace != null) {
			for (String line : stackTrace) {
				text.append(line).append(Layout.LINE_SEP);
			}
		}

		try {
			// The random index picks the first host to try. The layout formats the rebuilt event,
			// not the original.
			waitQueue.add(new Packet(text.toString(), Math.abs(random.nextInt())%address.size()));
		} catch (Exception e) {
			LogLog.warn("message:  " + layout.format(event)
					+ "has not been sent successfully because of adding to waitQueue");
		}

	}

	public void setAdvertiseViaMulticastDNS(boolean advertiseViaMulticastDNS) {
		this.advertiseViaMulticastDNS = advertiseViaMulticastDNS;
	}

	public boolean isAdvertiseViaMulticastDNS() {
		return advertiseViaMulticastDNS;
	}

	void fireListener() {
		if (listener == null) {
			listener = new Listener();
			listener.setDaemon(true);
			listener.setPriority(Thread.MIN_PRIORITY);
			listener.start();
		}
	}

	private void fireSending() {
		if (sendingThread == null) {
			sendingThread = new SendingThread();
			sendingThread.setDaemon(true);
			sendingThread.setPriority(Thread.MIN_PRIORITY);
			sendingThread.start();
		}
	}

	/**
	 * Returns null on failure and restores the interrupt flag if the lookup was interrupted.
	 */
	static InetAddress getAddressByName(String host) {
		try {
			return InetAddress.getByName(host);
		} catch (Exception e) {
			if (e instanceof InterruptedIOException
					|| e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}

			LogLog.warn("Could not find address of [" + host + "].", e);
			return null;
		}
	}

	/**
	 * This appender formats events with its layout. Hence, this method returns
	 * <code>true</code>.
	 */
	public boolean requiresLayout() {
		return true;
	}

	/**
	 * Ignores the given layout and always uses the default pattern layout.
	 */
	@Override
	public void setLayout(Layout layout) {
		super.setLayout(new PatternLayout(DEFAULT_LAYOUT_PATTERN));
	}

	/**
	 * The <b>RemoteHost</b> option takes a comma-separated list of hosts to
	 * send logging events to.
	 */
	public void setRemoteHost(String host) {

		// Tokens are trimmed and resolved once, here. An unresolvable host leaves a null entry, so
		// indices still match the token order.
		StringTokenizer st = new StringTokenizer(host, ",");

		address = new ArrayList<InetAddress>();

		while (st.hasMoreTokens())
			address.add(getAddressByName(st.nextToken().trim()));

		remoteHost = host;
	}

	/**
	 * Returns value of the <b>RemoteHost</b> option.
	 */
	public String getRemoteHost() {
		return remoteHost;
	}

	/**
	 * The <b>Port</b> option takes a positive integer representing the port
	 * where the server is waiting for datagrams.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Returns value of the <b>Port</b> option.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * The <b>LocationInfo</b> option takes a boolean value. By default, it is
	 * set to false which means there will be no effort to extract location
	 * information related to the event.
	 */
	public void setLocationInfo(boolean locationInfo) {
		this.locationInfo = locationInfo;
	}

	public boolean getLocationInfo() {
		return locationInfo;
	}

	/**
	 * The <b>Application</b> option takes a string value which is set as the
	 * <code>application</code> property of each appended event.
	 */
	public void setApplication(String application) {
		this.application = application;
	}

	public String getApplication() {
		return application;
	}

	void udpSend(Packet packet) {
		packet.sentTime++;
		// A new sequence per attempt, e.g. number 42 and message "x" send "00000000000000000042x".
		String seq = String.format("%020d", sequence.getAndIncrement()) ;
		byte[] sendBuf = (seq + packet.getMessage()).getBytes(charset);
		DatagramPacket sendPacket = new DatagramPacket(sendBuf,
				sendBuf.length, address.get(packet.addressIndex), port);
		// The resend is scheduled even after a failed send, so that attempt counts toward
		// MAXSENTTIME. It is pooled before the send, so that an ack never arrives before it.
		if (ack) {
			packet.seq = seq;
			ScheduledFuture<?> future = ses.schedule(packet, TIMEOUTMILLION,
					TimeUnit.MILLISECONDS);
			sentPool.put(seq, future);
		}
		try {
			client.send(sendPacket);
		} catch (IOException | IllegalArgumentException e) {
			// An unresolvable host's null address fails here too; with ack the next host is tried.
			LogLog.warn("send error");
		}
	}

	/**
	 * Receives on the sending socket into a 1024-byte buffer. A reply whose text equals a pending
	 * sequence string cancels its resend; other replies are ignored.
	 */
	class Listener extends Thread {

		public void setRunning(boolean running) {
			this.running = running;
		}

		boolean running = true;

		@Override
		public void run() {
			try {
				if (client == null || client.isClosed()) {
					client = new DatagramSocket();
				}
			} catch (SocketException e) {
				LogLog.warn("this port has been used, close this thread");
				Thread.currentThread().interrupt();
			}

			byte[] data = new byte[1024];
			DatagramPacket packet = new DatagramPacket(data, data.length);

			while (running) {
				try {
					// receive receipt data
					client.receive(packet);
				} catch (IOException e) {
					LogLog.warn("receipt error");
				}
				String info = new String(packet.getData(), 0,
						packet.getLength(), charset);
				ScheduledFuture<?> p = sentPool.remove(info);					
				if (p != null) {			
					p.cancel(true);
				}
			}
		}
	}

	/**
	 * The only consumer of waitQueue, so first sends go out in queue order.
	 */
	class SendingThread extends Thread {
		public Boolean getRunning() {
			return running;
		}

		public void setRunning(Boolean running) {
			this.running = running;
		}

		private Boolean running = true;
		Packet packet;

		@Override
		public void run() {
			while (running) {
				try {
					packet = waitQueue.take();
				} catch (InterruptedException e) {
					LogLog.warn("take queue error");
					continue;
				}
				udpSend(packet);
			}
		}
	}

	/**
	 * Runs when its ack timeout expires, and acts only if its entry is still in sentPool, that is,
	 * no ack came.
	 */
	class Packet implements Runnable {
		int addressIndex = 0;

		private String seq;

		private String message;
		private int sentTime = 0;

		Packet(String msg, int index) {
			message = msg;
			addressIndex = index;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public void run() {
			ScheduledFuture<?> p = sentPool.remove(seq);
			
			if (p != null) {
				// Moves round-robin to the next host, e.g. with 3 hosts index 2 becomes 0.
				addressIndex = (addressIndex + 1) % address.size();
				// sentTime counts sends already made, so MAXSENTTIME 5 allows the first send plus
				// 4 resends.
				if (sentTime < MAXSENTTIME) {
					udpSend(this);
				} else {
					LogLog.warn("message:  " + message
							+ "has not been sent successfully because of  maxSendingTime");
				}
			}

		}

	}

}
