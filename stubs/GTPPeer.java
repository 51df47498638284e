import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;

/**
 * Stand-in for a GTP' peer, the charging gateway that answers the plugin: java stubs/GTPPeer.java PORT.
 * Each request is answered with type + 1 and its flags and sequence number: an Echo with a Recovery
 * element, a Data Record Transfer with a Cause (128 when its Data Record Packet holds as many records
 * as it says, else 193) and Requests Responded. Prints a line for each message.
 */
public class GTPPeer {

	private static final int RESTART_COUNTER = 0;

	public static void main(String[] args) throws Exception {
		DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]));
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
			socket.receive(packet);
			ByteBuffer request = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
			byte flags = request.get();
			int type = request.get() & 0xFF;
			request.getShort();
			short sequenceNumber = request.getShort();
			ByteArrayOutputStream elements = new ByteArrayOutputStream();
			if (type == 1) {
				elements.write(new byte[] { 14, RESTART_COUNTER });
			} else if (type == 240) {
				elements.write(new byte[] { 1, (byte) cause(request), (byte) 253, 0, 2, (byte) (sequenceNumber >> 8),
						(byte) sequenceNumber });
			}
			ByteBuffer response = ByteBuffer.allocate(6 + elements.size()).put(flags).put((byte) (type + 1))
					.putShort((short) elements.size()).putShort(sequenceNumber).put(elements.toByteArray());
			socket.send(new DatagramPacket(response.array(), response.capacity(), packet.getSocketAddress()));
			System.out.printf("type %d sequence number %d from %s: answered %X%n", type, sequenceNumber & 0xFFFF,
					packet.getSocketAddress(), new BigInteger(1, response.array()));
		}
	}

	/**
	 * @return 128 when the elements hold a Data Record Packet with as many records as it says, else 193
	 */
	private static int cause(ByteBuffer elements) {
		try {
			while (elements.hasRemaining()) {
				int type = elements.get() & 0xFF;
				// the TV elements of these requests have a 1-octet value
				int length = type < 128 ? 1 : elements.getShort() & 0xFFFF;
				ByteBuffer value = elements.slice();
				value.limit(length);
				elements.position(elements.position() + length);
				if (type == 252) {
					int records = 0;
					for (value.position(4); value.hasRemaining(); records++) {
						value.position(value.position() + 2 + (value.getShort() & 0xFFFF));
					}
					return records == (value.get(0) & 0xFF) ? 128 : 193;
				}
			}
		} catch (RuntimeException malformed) {
			// an element or record longer than the packet
		}
		return 193;
	}
}
