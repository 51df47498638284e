package cmg.protocols.gtp;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The GTP' information elements in use, by type: encodes them for requests and decodes them from
 * responses. A TV element is its type and a value of fixed length, a TLV element its type, a
 * 2-octet length and the value.
 */
public class GTPElementRepository {

	private static GTPElementRepository instance;

	/**
	 * value length of the TV elements (types below 128), all in use having 1 octet
	 */
	private static final int TV_LENGTH = 1;

	private final Map<Integer, String> names = new HashMap<Integer, String>();

	private GTPElementRepository() {
		names.put(1, "GTPPacketTransferResponseCauseValue");
		names.put(14, "GTPRecoveryRestartCounter");
		names.put(126, "GTPPacketTransferCommand");
		names.put(251, "GTPNodeAddress");
		names.put(252, "GTPDataRecordPacket");
		names.put(253, "GTPRequestsResponded");
	}

	public static synchronized GTPElementRepository instance() {
		if (instance == null) {
			instance = new GTPElementRepository();
		}
		return instance;
	}

	/**
	 * Writes the element to out, and its name and decoded value to values.
	 */
	public void encode(int type, byte[] value, ByteArrayOutputStream out, Map<String, String> values) {
		out.write(type);
		if (type >= 128) {
			out.write(value.length >> 8);
			out.write(value.length);
		}
		out.write(value, 0, value.length);
		describe(type, value, values);
	}

	/**
	 * Decodes the elements from offset to the end of data into name and value.
	 * 
	 * @throws GTPValidationException for an unknown type or an element longer than data
	 */
	public void decode(byte[] data, int offset, Map<String, String> values) throws GTPValidationException {
		ByteBuffer buffer = ByteBuffer.wrap(data, offset, data.length - offset);
		try {
			while (buffer.hasRemaining()) {
				int type = buffer.get() & 0xFF;
				if (!names.containsKey(type)) {
					throw new GTPValidationException("Unknown information element type " + type);
				}
				byte[] value = new byte[type < 128 ? TV_LENGTH : buffer.getShort() & 0xFFFF];
				buffer.get(value);
				describe(type, value, values);
			}
		} catch (BufferUnderflowException e) {
			throw new GTPValidationException("Information element longer than its packet");
		}
	}

	/**
	 * Puts the name and the value: decimal for a TV element, upper-case hex for a TLV one.
	 */
	private void describe(int type, byte[] value, Map<String, String> values) {
		if (type < 128) {
			values.put(names.get(type), new BigInteger(1, value).toString());
			return;
		}
		StringBuilder hex = new StringBuilder();
		for (byte octet : value) {
			hex.append(String.format("%02X", octet));
		}
		values.put(names.get(type), hex.toString());
	}
}
