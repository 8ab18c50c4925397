/*
 * Attaches an EnvisionUdpAppender to one logger per test and watches what reaches local UDP
 * sockets. UdpCollector answers each datagram with its first 20 characters as an ack, while plain
 * sockets never answer. The tests cover delivery once per event with acks, hosts that cannot be
 * resolved, rendered objects and stack traces, resending to alternating hosts, sending once
 * without acks, the multicast DNS option and thread shutdown on close. Every socket opened goes
 * into sockets, and closeAll detaches the appender and closes those sockets after each test.
 */
package com.teldavik.logsdk.logger.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.teldavik.logsdk.logger.EnvisionLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

import standin.UdpCollector;

public class EnvisionUdpAppenderTest {

	/**
	 * Group 1 is the 20-digit sequence at the start of every datagram. The level is padded to "
	 * INFO", and the appender's JSON always carries test-app, not the udp-app id passed to
	 * getLogger.
	 */
	private static final String LINE = "(\\d{20})\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}  INFO \\[main\\] "
			+ "\\{\"appId\":\"test-app\",\"host\":\"[^\"]+\"\\} \\{[^}]*\\} %s\n";

	private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();

	private String loggerName;

	/** Configures logger name with one EnvisionUdpAppender U as a user's log4j.properties would. */
	private EnvisionLogger configure(String name, String... options) {
		// Builds the EnvisionLogger first. The properties applied below then give its log4j logger
		// the U appender.
		EnvisionLogger logger = EnvisionLogger.getLogger("udp-app", name);
		loggerName = name;
		Properties props = new Properties();
		props.setProperty("log4j.logger." + name, "INFO, U");
		// Without additivity false, events would also reach the appenders that
		// config/log4j.properties gives the root logger.
		props.setProperty("log4j.additivity." + name, "false");
		props.setProperty("log4j.appender.U", EnvisionUdpAppender.class.getName());
		// Options come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < options.length; i += 2) {
			props.setProperty("log4j.appender.U." + options[i], options[i + 1]);
		}
		// Applied to the global repository, so the appender outlives the test until closeAll
		// removes it.
		new EnvisionPropertyConfigurator().doConfigure(props, LogManager.getLoggerRepository());
		return logger;
	}

	private DatagramSocket receiver(String address, int port) throws IOException {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), port));
		sockets.add(socket);
		return socket;
	}

	/** Each datagram that arrives within millis, as "index of its socket:text", in arrival order. */
	private static List<String> receiveAll(long millis, DatagramSocket... from) throws IOException {
		// Each socket waits at most 20 ms per turn, so the loop can run a little past millis. Each
		// entry starts with a one-digit socket index and a colon, and callers cut that off with
		// substring(2).
		List<String> got = new ArrayList<String>();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (int i = 0; i < from.length; i++) {
				DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
				// A short timeout keeps one quiet socket from holding up the others.
				from[i].setSoTimeout(20);
				try {
					from[i].receive(packet);
					got.add(i + ":" + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				} catch (SocketTimeoutException e) {
					// nothing on this socket yet
				}
			}
		}
		return got;
	}

	@After
	public void closeAll() {
		// Takes U off the shared logger so that it cannot send to sockets closed just below.
		Logger.getLogger(loggerName).removeAllAppenders();
		for (DatagramSocket socket : sockets) {
			socket.close();
		}
	}

	@Test
	public void ackedEventsArriveOnce() throws Exception {
		// Port 0 gets a free ephemeral port, which the test reads back for the Port option.
		final UdpCollector collector = new UdpCollector(0, "127.0.0.1");
		sockets.add(collector.getSocket());
		EnvisionLogger logger = configure("udp.acked", "RemoteHost", "127.0.0.1", "Port",
				"" + collector.getSocket().getLocalPort(), "TIMEOUTMILLION", "200");
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		// After a second with no datagram, receive throws SocketTimeoutException, an IOException,
		// which ends the receiving thread.
		collector.getSocket().setSoTimeout(1000);
		Thread receiving = new Thread() {
			public void run() {
				try {
					while (true) {
						// Each receive also sends the ack for the datagram it returns.
						got.add(collector.receive());
					}
				} catch (IOException e) {
					// a second without datagrams
				}
			}
		};
		receiving.start();
		// several events, since an ack that came back before its send was pooled was missed
		for (int i = 0; i < 20; i++) {
			logger.info("acked message " + i);
		}
		// Returns only after a full second of silence, when every send and any resend has had time
		// to arrive.
		receiving.join();

		// Exactly 20 means no event was resent, so every ack was matched to its event.
		assertEquals(got.toString(), 20, got.size());
		for (int i = 0; i < 20; i++) {
			// The datagrams must come in logging order, each with its own message number.
			assertTrue(got.get(i), got.get(i).matches(String.format(LINE, "acked message " + i)));
		}
	}

	@Test
	public void anUnresolvableHostIsPassedOver() throws Exception {
		UdpCollector collector = new UdpCollector(0, "127.0.0.1");
		sockets.add(collector.getSocket());
		// RemoteHost takes a comma-separated list. The first name cannot be resolved, and delivery
		// must still reach 127.0.0.1.
		EnvisionLogger logger = configure("udp.unresolvable", "RemoteHost", "nohost.invalid, 127.0.0.1", "Port",
				"" + collector.getSocket().getLocalPort(), "TIMEOUTMILLION", "100");
		for (int i = 0; i < 10; i++) {
			logger.info("message " + i);
		}
		collector.getSocket().setSoTimeout(1000);
		Set<String> messages = new HashSet<String>();
		try {
			while (true) {
				String text = collector.receive();
				// Keeps the text after the last "} ", the message and its newline. The set merges
				// any resent copies, so 10 entries mean every message arrived at least once.
				messages.add(text.substring(text.lastIndexOf("} ") + 2));
			}
		} catch (SocketTimeoutException e) {
			// a second without datagrams
		}
		assertEquals(messages.toString(), 10, messages.size());
	}

	@Test
	public void sendsRenderedNonStringMessagesAndStackTraces() throws IOException {
		DatagramSocket socket = receiver("127.0.0.1", 0);
		// Ack false, because a plain socket never answers.
		EnvisionLogger logger = configure("udp.objects", "RemoteHost", "127.0.0.1", "Port", "" + socket.getLocalPort(),
				"Ack", "false");
		Logger.getLogger("udp.objects").info(Collections.singletonMap("k", "v"));
		logger.error("failed", new IllegalStateException("boom"));

		List<String> got = receiveAll(500, socket);
		assertEquals(got.toString(), 2, got.size());
		// The map logged through raw log4j arrives rendered as {k=v} after the two JSON parts.
		assertTrue(got.get(0), got.get(0).endsWith("} {k=v}\n"));
		assertTrue(got.get(1), got.get(1).contains(" failed\njava.lang.IllegalStateException: boom\n\tat "));
	}

	@Test
	public void unansweredEventIsResentToTheNextHostUntilMaxSentTime() throws IOException {
		DatagramSocket first = receiver("127.0.0.1", 0);
		// Binds a second loopback address on the same port, so the single Port option reaches both
		// hosts.
		DatagramSocket second = receiver("127.0.0.2", first.getLocalPort());
		configure("udp.unanswered", "RemoteHost", "127.0.0.1, 127.0.0.2", "Port", "" + first.getLocalPort(),
				"TIMEOUTMILLION", "150", "MAXSENTTIME", "3").info("unanswered message");

		List<String> got = receiveAll(1500, first, second);
		// Three datagrams in all, the first send and two resends.
		assertEquals(got.toString(), 3, got.size());
		Set<String> sequences = new HashSet<String>();
		for (int i = 0; i < got.size(); i++) {
			String text = got.get(i).substring(2);
			assertTrue(text, text.matches(String.format(LINE, "unanswered message")));
			sequences.add(text.substring(0, 20));
			if (i > 0) {
				// Consecutive copies arrive on different sockets, so each resend goes to the other
				// host in the list.
				assertNotEquals(got.get(i - 1).charAt(0), got.get(i).charAt(0));
			}
		}
		// Each copy carries a new 20-digit sequence, not the first one repeated.
		assertEquals(3, sequences.size());
	}

	@Test
	public void withoutAckAnEventIsSentOnce() throws IOException {
		DatagramSocket socket = receiver("127.0.0.1", 0);
		configure("udp.noack", "RemoteHost", "127.0.0.1", "Port", "" + socket.getLocalPort(), "Ack", "false",
				"TIMEOUTMILLION", "100").info("unacked message");

		List<String> got = receiveAll(800, socket);
		// With Ack false, nothing is resent, even though 800 ms outlasts several timeouts of 100.
		assertEquals(got.toString(), 1, got.size());
		assertTrue(got.get(0).substring(2).matches(String.format(LINE, "unacked message")));
	}

	@Test
	public void advertisingViaMulticastDnsStillSends() throws IOException {
		DatagramSocket socket = receiver("127.0.0.1", 0);
		configure("udp.mdns", "RemoteHost", "127.0.0.1", "Port", "" + socket.getLocalPort(), "Ack", "false",
				"AdvertiseViaMulticastDNS", "true").info("advertised message");

		assertEquals(1, receiveAll(500, socket).size());
	}

	@Test
	public void closeEndsTheAppendersThreads() throws Exception {
		// Snapshot taken before configure, so the difference below counts threads started since,
		// the appender's among them.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		DatagramSocket socket = receiver("127.0.0.1", 0);
		configure("udp.close", "RemoteHost", "127.0.0.1", "Port", "" + socket.getLocalPort()).info("before close");
		assertEquals(1, receiveAll(300, socket).size());

		List<Thread> started = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		// Configuring and sending one event must have started at least three new threads.
		assertTrue(started.size() >= 3);
		Logger.getLogger("udp.close").getAppender("U").close();
		for (Thread thread : started) {
			// Each thread gets up to two seconds to end after close.
			thread.join(2000);
			assertFalse(thread.getName(), thread.isAlive());
		}
	}

}
