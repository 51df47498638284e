package cmg.protocols.gtp.requests;

import cmg.protocols.gtp.GTPElementRepository;
import cmg.protocols.gtp.GTPPacket;
import cmg.protocols.gtp.GTPValidationException;
import cmg.services.mapevent.MapEvent;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A GTP' request. The instances that GTP keeps are prototypes: getInstance makes a new request of
 * the same kind from the data of an event. The 6-octet header holds, big-endian, the flags, the
 * message type, the length of what follows the header and the sequence number.
 */
public abstract class GTPRequest implements Cloneable {

	/** version 2, protocol type GTP', spare 111, 6-octet header */
	private static final int HEADER_FLAGS = 0x4E;

	private static final int HEADER_LENGTH = 6;

	protected final Logger logger;

	private final int messageType;

	private GTPPacket headerPacket;

	private byte[] inputPacket;

	private byte[] outputPacket;

	private Map<String, String> requestMap;

	protected GTPRequest(int messageType, Logger logger) {
		this.messageType = messageType;
		this.logger = logger;
	}

	/**
	 * @return the information elements of a request made from the event: type to value, in order
	 */
	protected abstract Map<Integer, byte[]> getElements(MapEvent event) throws GTPValidationException;

	/**
	 * @return a new request of this kind, encoded from the event
	 * @throws GTPValidationException when GTPHeaderSequenceNumber is missing or bad, or the elements
	 *             can not be made
	 */
	public GTPRequest getInstance(MapEvent event) throws GTPValidationException {
		String text = String.valueOf(event.get("GTPHeaderSequenceNumber"));
		if (!text.matches("\\d{1,5}") || Integer.parseInt(text) > 0xFFFF) {
			throw new GTPValidationException("Bad GTPHeaderSequenceNumber " + text);
		}
		int sequenceNumber = Integer.parseInt(text);
		ByteArrayOutputStream elements = new ByteArrayOutputStream();
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Map.Entry<Integer, byte[]> element : getElements(event).entrySet()) {
			GTPElementRepository.instance().encode(element.getKey(), element.getValue(), elements, values);
		}
		GTPRequest request;
		try {
			request = (GTPRequest) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		request.requestMap = header(messageType, elements.size(), sequenceNumber);
		request.headerPacket = new GTPPacket(new LinkedHashMap<String, String>(request.requestMap));
		request.requestMap.putAll(values);
		request.inputPacket = ByteBuffer.allocate(HEADER_LENGTH + elements.size()).put((byte) HEADER_FLAGS)
				.put((byte) messageType).putShort((short) elements.size())
				.putShort((short) sequenceNumber).put(elements.toByteArray()).array();
		return request;
	}

	private static Map<String, String> header(int messageType, int length, int sequenceNumber) {
		Map<String, String> header = new LinkedHashMap<String, String>();
		header.put("GTPHeaderMessageType", String.valueOf(messageType));
		header.put("GTPHeaderLength", String.valueOf(length));
		header.put("GTPHeaderSequenceNumber", String.valueOf(sequenceNumber));
		return header;
	}

	/**
	 * Decodes the response to this request; data may end in zeros past the length its header gives.
	 * 
	 * @return name and value of the header fields and the information elements
	 * @throws GTPValidationException when data is shorter than the header or its length says, the
	 *             type does not answer this request or an element is unknown
	 */
	public Map<String, String> decodeReceiverResponse(byte[] data) throws GTPValidationException {
		if (data.length < HEADER_LENGTH) {
			throw new GTPValidationException("Response shorter than its GTP' header");
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		int length = buffer.getShort(2) & 0xFFFF;
		if (data.length < HEADER_LENGTH + length) {
			throw new GTPValidationException("Response shorter than its GTP' header says");
		}
		int type = data[1] & 0xFF;
		if (type != messageType + 1) {
			throw new GTPValidationException("Response type " + type + " does not answer request type " + messageType);
		}
		outputPacket = Arrays.copyOf(data, HEADER_LENGTH + length);
		Map<String, String> response = header(type, length, buffer.getShort(4) & 0xFFFF);
		GTPElementRepository.instance().decode(outputPacket, HEADER_LENGTH, response);
		return response;
	}

	/**
	 * @return GTPHeaderMessageType, GTPHeaderLength and GTPHeaderSequenceNumber
	 */
	public GTPPacket getHeaderPacket() {
		return headerPacket;
	}

	public byte[] getInputPacket() {
		return inputPacket;
	}

	public byte[] getOutputPacket() {
		return outputPacket;
	}

	public Map<String, String> getRequestMap() {
		return requestMap;
	}
}
