package cmg.protocols.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Receives the datagrams of one UDP port on a thread of its own and queues them for take(); when the
 * queue is full, new ones are dropped.
 */
public class UDPReceiver implements Runnable {

	private final int port;

	/**
	 * milliseconds a receive waits
	 */
	private final int timeout;

	private final int bufferSize;

	private final BlockingQueue<DatagramPacket> queue;

	private DatagramSocket socket;

	public UDPReceiver(int port, int timeout, int bufferSize, int queueSize) {
		this.port = port;
		this.timeout = timeout;
		this.bufferSize = bufferSize;
		queue = new LinkedBlockingQueue<DatagramPacket>(queueSize);
	}

	/**
	 * binds the socket to the port
	 */
	public void initialise() throws SocketException {
		socket = new DatagramSocket(port);
		socket.setSoTimeout(timeout);
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	public void start() {
		new Thread(this, "UDPReceiver-" + port).start();
	}

	public void run() {
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(new byte[bufferSize], bufferSize);
			try {
				socket.receive(packet);
				queue.offer(packet);
			} catch (IOException e) {
				// timed out, or closed by stop
			}
		}
	}

	/**
	 * @return the next received datagram, waiting for it
	 */
	public DatagramPacket take() throws InterruptedException {
		return queue.take();
	}

	/**
	 * closes the socket, which ends the receiving thread
	 */
	public void stop() {
		socket.close();
	}
}
