package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the log collection server that EnvisionUdpAppender sends to: it prints the text of
 * every datagram it gets and answers each with the datagram's first 20 characters, the sequence
 * that the appender waits for as its ack.
 * 
 * Usage: java stubs/standin/UdpCollector.java PORT [BIND_ADDRESS]   (bind address 127.0.0.1)
 */
public class UdpCollector {

	private final DatagramSocket socket;

	public UdpCollector(int port, String bindAddress) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(bindAddress), port));
	}

	/**
	 * Waits for one datagram, acks it and returns its text.
	 */
	public String receive() throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		socket.receive(packet);
		String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
		byte[] ack = text.substring(0, Math.min(20, text.length())).getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
		return text;
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	public static void main(String[] args) throws IOException {
		UdpCollector collector = new UdpCollector(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "127.0.0.1");
		System.out.println("listening on UDP " + collector.socket.getLocalSocketAddress());
		while (true) {
			System.out.print(collector.receive());
		}
	}

}
