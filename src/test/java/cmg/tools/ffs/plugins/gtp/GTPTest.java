package cmg.tools.ffs.plugins.gtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.requests.EchoRequest;
import cmg.protocols.gtp.requests.GTPRequest;
import cmg.services.mapevent.MapEvent;
import cmg.services.mapevent.MapEventFactory;
import cmg.tools.ffs.engine.result.Result;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GTP as the test tool runs it, against a responder on 127.0.0.1 that answers with the request's
 * type + 1, its sequence number and a Cause.
 */
public class GTPTest {

	/**
	 * Bound to any free port; destPort names it, so every request the plugin sends lands here.
	 */
	private final DatagramSocket peer;

	private final BlockingQueue<byte[]> requests = new LinkedBlockingQueue<byte[]>();

	/** below 0: no answer */
	private volatile int cause = 128;

	private final GTP gtp = new GTP();

	private final Map<String, Object> settings = new HashMap<String, Object>();

	/**
	 * ownPort gets a port that was free a moment ago: a socket binds any free port and is closed
	 * at once, so the plugin can bind that port itself in init.
	 */
	public GTPTest() throws Exception {
		peer = new DatagramSocket();
		DatagramSocket free = new DatagramSocket();
		settings.put("ownPort", String.valueOf(free.getLocalPort()));
		free.close();
		settings.put("ownIP", "127.0.0.1");
		settings.put("destIP", "127.0.0.1");
		settings.put("destPort", String.valueOf(peer.getLocalPort()));
		settings.put("ProtocolClass", "cmg.protocols.gtp.GTPHexPayLoadHandler");
		settings.put("ResponseTimeout", "2000");
		settings.put("Poolsize", "1");
	}

	@Before
	public void startResponder() {
		new Thread() {
			public void run() {
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
						peer.receive(packet);
						byte[] request = Arrays.copyOf(packet.getData(), packet.getLength());
						requests.add(request);
						// Eight octets: the flags, type + 1 (Echo 1 gives 2), length 2 for the one
						// TV element, the sequence number, then Cause type 1 and the low octet of
						// cause; 193 becomes a negative byte but decodes back to 193, since
						// GTPElementRepository reads TV values unsigned.
						byte[] answer = { request[0], (byte) (request[1] + 1), 0, 2, request[4], request[5], 1, (byte) cause };
						if (cause >= 0) {
							peer.send(new DatagramPacket(answer, 8, packet.getSocketAddress()));
						}
					}
				} catch (IOException closed) {
				}
			}
		}.start();
	}

	@After
	public void stop() {
		gtp.terminate();
		peer.close();
	}

	/**
	 * Each argument must be one key=value pair: text after a second '=' is dropped, and a pair
	 * without '=' throws ArrayIndexOutOfBoundsException.
	 */
	private Result exec(String... pairs) {
		Map<String, Object> data = new HashMap<String, Object>();
		for (String pair : pairs) {
			data.put(pair.split("=")[0], pair.split("=")[1]);
		}
		return gtp.exec(data, new Result());
	}

	@Test
	public void echoIsAnswered() throws Exception {
		gtp.init(true, settings);
		Result result = exec("RequestType=EchoRequest");
		assertEquals("OK", result.getStatus());
		assertTrue(result.getIncommingTrafficData().toString().contains("GTPHeaderMessageType=2"));
	}

	@Test
	public void nodeAliveCarriesTheNodeAddress() throws Exception {
		gtp.init(true, settings);
		assertEquals("OK", exec("RequestType=NodeAliveRequest", "GTPNodeAddress=127.0.0.1").getStatus());
		// Flags 0x4E, type 4, length 7 for the Node Address element (type 251, length 4, four
		// octets), sequence number 1, then 127, 0, 0, 1.
		assertArrayEquals(new byte[] { 0x4E, 4, 0, 7, 0, 1, (byte) 251, 0, 4, 127, 0, 0, 1 }, requests.take());
	}

	@Test
	public void dataTransferCarriesTheRecordsAndIsOKForCause128Only() throws Exception {
		gtp.init(true, settings);
		Result result = exec("RequestType=DataTransferRequest", "GTPDataRecords=0A0B,C0FFEE");
		assertEquals("OK", result.getStatus());
		assertTrue(result.getIncommingTrafficData().toString().contains("GTPPacketTransferResponseCauseValue=128"));
		// Header 4E F0, length 0x12 = 18, sequence 1; command 7E 01; Data Record Packet FC, length
		// 13: 2 records, format 1, version 0000, then 0002 0A0B and 0003 C0FFEE. As 0x4E is below
		// 0x80, toByteArray adds no sign octet.
		assertArrayEquals(new BigInteger("4EF0001200017E01FC000D0201000000020A0B0003C0FFEE", 16).toByteArray(),
				requests.take());
		cause = 193;
		assertEquals("FAILED", exec("RequestType=DataTransferRequest", "GTPDataRecords=0A0B").getStatus());
	}

	@Test
	public void badRequestDataFailsWithNothingSent() throws Exception {
		gtp.init(true, settings);
		// Each is refused while its elements are encoded: no address, five dotted parts, no
		// records (the text becomes "null", not hex) and 0XY, which is not hex although 0A before
		// it is.
		assertEquals("FAILED", exec("RequestType=NodeAliveRequest").getStatus());
		assertEquals("FAILED", exec("RequestType=NodeAliveRequest", "GTPNodeAddress=1.2.3.4.5").getStatus());
		assertEquals("FAILED", exec("RequestType=DataTransferRequest").getStatus());
		assertEquals("FAILED", exec("RequestType=DataTransferRequest", "GTPDataRecords=0A,0XY").getStatus());
		assertEquals("OK", exec("RequestType=EchoRequest").getStatus());
		assertEquals(1, requests.size());
	}

	@Test
	public void initNeedsTheMandatoryArgumentsOnly() throws Exception {
		settings.keySet().retainAll(gtp.getMandatoryArguments());
		gtp.init(true, settings);
		settings.remove("destIP");
		try {
			new GTP().init(true, settings);
			fail();
		} catch (GTPException e) {
			assertTrue(e.getMessage().contains("destIP"));
		}
	}

	@Test(expected = ClassNotFoundException.class)
	public void initRefusesAnUnknownProtocolClass() throws Exception {
		settings.put("ProtocolClass", "cmg.protocols.gtp.NoSuchHandler");
		gtp.init(true, settings);
	}

	@Test
	public void terminateFreesThePortsForANewInitWhoseTimeoutAnUnansweredRequestGets() throws Exception {
		gtp.init(true, settings);
		assertEquals("OK", exec("RequestType=EchoRequest").getStatus());
		gtp.terminate();
		Thread.sleep(300);
		settings.put("ResponseTimeout", "100");
		gtp.init(true, settings);
		assertEquals("OK", exec("RequestType=EchoRequest").getStatus());
		// With no answer, the request has to time out after the 100 ms of the second init, well
		// below a second, not after the first init's 2000 ms.
		cause = -1;
		long start = System.currentTimeMillis();
		assertEquals("TIMEOUT", exec("RequestType=EchoRequest").getStatus());
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	@Test
	public void responseOfAnotherTypeOrShorterThanItsHeaderSaysIsRefused() throws Exception {
		MapEvent event = MapEventFactory.createMapEvent();
		event.put("GTPHeaderSequenceNumber", "7");
		GTPRequest echo = new EchoRequest(gtp.getLogger()).getInstance(event);
		for (byte[] response : new byte[][] { { 0x4E, 5, 0, 0, 0, 7 }, { 0x4E, 2, 0, 2, 0, 7, 14 } }) {
			try {
				echo.decodeReceiverResponse(response);
				fail();
			} catch (GTPValidationException expected) {
			}
		}
	}
}
