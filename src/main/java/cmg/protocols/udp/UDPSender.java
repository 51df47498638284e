/*
 * Sends each byte array as one datagram to the given address and port, through a socket that is
 * opened and bound elsewhere and only held here.
 */
package cmg.protocols.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends datagrams from a given socket.
 */
public class UDPSender {

	private final DatagramSocket socket;

	public UDPSender(DatagramSocket socket) {
		this.socket = socket;
	}

	public void sendPacket(InetAddress address, int port, byte[] data) throws IOException {
		socket.send(new DatagramPacket(data, data.length, address, port));
	}
}
