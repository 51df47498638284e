/*
 * Drives GTP request/response exchanges over UDP: init reads the settings, opens a pool of
 * receiver sockets on consecutive ports with one sender bound to each, and registers the request
 * builders. Each exec call takes a sequence number, builds the request, records its Result in a
 * shared map under that number, sends it and waits on the Result's monitor. A receive loop reads
 * the sequence number from each incoming datagram, stores the bytes in the matching Result and
 * notifies the waiting caller, which then decodes the response and sets the outcome. init must run
 * before exec, and terminate stops the loops.
 */
package cmg.tools.ffs.plugins.gtp;

import cmg.protocols.gtp.GTPElementRepository;
import cmg.protocols.gtp.GTPPayLoadHandler;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.protocols.gtp.requests.EchoRequest;
import cmg.protocols.gtp.requests.GTPDataTransferRequest;
import cmg.protocols.gtp.requests.GTPNodeAliveRequest;
import cmg.protocols.gtp.requests.GTPRequest;
import cmg.protocols.udp.UDPReceiver;
import cmg.protocols.udp.UDPSender;
import cmg.runtime.engine.activity.NamedThreadFactory;
import cmg.services.mapevent.MapEvent;
import cmg.services.mapevent.MapEventFactory;
import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GTP extends AbstractFramework {

	private final List<String> mandatoryArguments = new ArrayList<String>();
	
	
	/**
	 * Passed, with udp_queuesize, to every UDPReceiver created by ReceiveThread.
	 */
	private static int udp_Buffer = 1024;

	private static int udp_queuesize = 1000000;


	private UDPSender[] senders;
	
	private String destIp;

	private int destPort;

	private int ownPort;

	/**
	 * Keys are the RequestType values exec accepts; init writes this map and exec only reads it,
	 * building a fresh request per call through getInstance.
	 */
	private final Map<String, GTPRequest> requestMap = new HashMap<String, GTPRequest>();

	/**
	 * Shared between exec callers and the receive loops, hence concurrent; an entry lives from
	 * just before sending until exec returns. Keys repeat after 65000 calls, and put replaces any
	 * entry still held under that number.
	 */
	private final Map<Integer, Result> requestSequenceMap = new ConcurrentHashMap<Integer, Result>();

	/**
	 * Lets exec find its request again after the wait, to decode the response bytes stored in the
	 * Result.
	 */
	private final Map<Result, GTPRequest> gtpRequestSequenceMap = new ConcurrentHashMap<Result, GTPRequest>();

	/**
	 * Read by every receive loop, cleared by terminate and set again by init.
	 */
	volatile boolean isAlive = true;

	/**
	 * receiving response thread
	 */
	private ReceiveThread rcThread = null;

	/**
	 * how long to wait for a response to come
	 */
	private long requestTimeout = -1;

	private int counter = 0;
	
	
	private ExecutorService myThreadPool;
	
	/**
	 * init always replaces this, with 30 when Poolsize is absent.
	 */
	private int poolsize=15;
	
	private int UDPBUFSIZE=50000;

	
	/**
	 * class responsible for receiving UDP messages for this framework.
	 */
	private class ReceiveThread extends Thread {
		
		

		private final UDPReceiver receiver;

		/**
		 * creates a ReceiveThread and starts its UDP receiver; the thread
		 * itself has to be started by the caller
		 * 
		 * @throws SocketException
		 */
		public ReceiveThread(String name, int index) throws SocketException {
			super(name);
			try {
				// Thread i listens on ownPort+i, so with ownPort 5000 and poolsize 30 the sockets
				// use ports 5000 to 5029.
				receiver = new UDPReceiver(ownPort+index, 100, udp_Buffer, udp_queuesize);
				receiver.initialise();
				receiver.getSocket().setSendBufferSize(UDPBUFSIZE);
				receiver.getSocket().setReceiveBufferSize(UDPBUFSIZE);
				receiver.start();
			} catch (SocketException e) {
				throw e;
			}
		}

		public void run() {
			Result result = null;
			try {
				while (isAlive) {
					// Blocks until a datagram is queued. Any exception, including one from a
					// datagram shorter than six bytes in getSeqNumber, ends the loop and stops the
					// receiver.
					DatagramPacket dp = receiver.take();
					byte[] gtpData = dp.getData();
					int seqNumber = getSeqNumber(gtpData);

					// Every loop reads the same shared map, so a response is matched whichever
					// socket it arrives on.
					result = requestSequenceMap.get(seqNumber);
					if (result != null) {

						// single thread Result object monitor here! do not
						// forget to
						// wake it up...
						synchronized (result) {
							result.setIncommingTrafficData(gtpData);
							result.stop();
							result.notify();
						}

					} else {
						logWarning("Response received for a missing request.");
					}
				}
				// ended by terminate between two takes
				receiver.stop();
			} catch (Exception e) {
				logWarning("Exception received " + exceptionMessage(e));
				receiver.stop();
			}
		}

		public UDPReceiver getReceiver() {
			return receiver;
		}

		/**
		 * Reads header bytes 4 and 5 as an unsigned big-endian number: bytes 0x01 and 0x2C give
		 * 256 + 44 = 300.
		 */
		private int getSeqNumber(byte[] gtpDataByte) {
			try {
				int seq = (0xff & gtpDataByte[4]) * 256;
				seq += (0xff & gtpDataByte[5]);
				return seq;
			} catch (NumberFormatException ne) {
				logWarning(("Non-numeric sequence number in "
						+ "byte array"));
				return -1;
			}
		}
	}

	public GTP() throws Exception {
		super("cmg.tools.ffs.plugins.gtp.GTP");
		
		mandatoryArguments.add("ownIP");
		mandatoryArguments.add("ownPort");
		mandatoryArguments.add("destIP"); 
		mandatoryArguments.add("destPort");
		mandatoryArguments.add("ProtocolClass");
	}

	/**
	 * inits the protocol, loading the payload handler class and setting up the
	 * reply listeners. All settings are read from the arguments.
	 */
	public void init(boolean shallLogData, Map<String, Object> arguments)
			throws Exception {
		// Runs first so that defaults for ResponseTimeout, Poolsize and UDPBUFSIZE are set before
		// the optional values below are parsed.
		checkMandatorySettings(arguments);
		String className = null;

		try {
			// try/catch block effectively equivalent to
			// assuming init arguments
			// are strings (and not, e.g., byte arrays). This is not checked or
			// enforced.
			ownPort = Integer.parseInt(getValueFromKey("ownPort",
							arguments));
			destPort = Integer.parseInt(getValueFromKey("destPort",
							arguments));
			destIp = getValueFromKey("destIP", arguments);
			className = getValueFromKey("ProtocolClass", arguments);
			// missing values keep the defaults set in checkMandatorySettings
			if (getValueFromKey("ResponseTimeout", arguments) != null)
				requestTimeout = Long.parseLong(getValueFromKey(
								"ResponseTimeout", arguments));
			if (getValueFromKey("Poolsize", arguments) != null)
				poolsize =  Integer.parseInt(getValueFromKey("Poolsize", arguments));
			if (getValueFromKey("UDPBUFSIZE", arguments) != null)
				UDPBUFSIZE =  Integer.parseInt(getValueFromKey("UDPBUFSIZE", arguments));
		} catch (Exception ex) {
			logWarning("problems while reading parameter values during initialization"
					+ ex);
			throw ex;
		}

		try {
			isAlive = true; // again, after an earlier terminate
			// Each ReceiveThread is submitted as a Runnable, so its loop runs on one of the
			// poolsize pool threads rather than as its own thread.
			myThreadPool = Executors.newFixedThreadPool(poolsize, new NamedThreadFactory("GTPFFSResponseReceiver-FixedPool"));
			senders= new UDPSender[poolsize];
			for(int i=0;i<poolsize;i++)
			{	
				rcThread = new ReceiveThread("GTPFFSResponseReceiver_"+i,i);
				// The sender reuses the receiver's socket, so a request leaves from the same port
				// whose loop listens for replies.
				senders[i] = new UDPSender(rcThread.getReceiver().getSocket());
				myThreadPool.submit(rcThread);
			}
		} catch (Exception e) {
			logWarning("UDP Receiver could not be started" + e);
			// Shuts the pool down, which also stops any loops already submitted before the
			// failure.
			terminate();
			throw e;
		}
		
		// init the element repository
		GTPElementRepository.instance();
		
		requestMap.put("EchoRequest", new EchoRequest(getLogger()));
		requestMap.put("NodeAliveRequest", new GTPNodeAliveRequest(getLogger()));
		

		// now load the payload handler class
		try {
			// The class needs a public no-argument constructor and must be a GTPPayLoadHandler;
			// any failure here leaves DataTransferRequest unregistered, terminates and rethrows.
			Class payloadClass = Class.forName(className);
			GTPPayLoadHandler payLoadHandler = (GTPPayLoadHandler) payloadClass
					.newInstance();
			requestMap.put("DataTransferRequest", new GTPDataTransferRequest(payLoadHandler,getLogger()));

			payLoadHandler.setLogger(getLogger());
		} catch (Exception e) {
			logWarning("GTP PayLoad Extractor could not be loaded " + e);
			terminate();
			throw e;
		}

	}
	
	public Result exec(Map<String, Object> data, final Result result) {
		final String requestType = getValueFromKey("RequestType", data);
		GTPRequest newgtpRequest = null;
		int seqNumber;
		int sequenceNumber;
		try {

			synchronized (this) {
				// Gives values 1 to 64999 and then wraps to 0, so every number fits the two header
				// bytes read by getSeqNumber. The lock keeps concurrent exec calls from taking the
				// same value.
				counter += 1;
				counter = counter % 65000;
				seqNumber = counter;
			}
			// Writes the number into the caller's map so the built request carries it in its
			// header.
			data.put("GTPHeaderSequenceNumber", String.valueOf(seqNumber));
			MapEvent event = MapEventFactory.createMapEvent();
			event.putAll(data);
			GTPRequest gtpRequest = requestMap.get(requestType);
			if (gtpRequest == null)
				throw new GTPValidationException("Unknown RequestType " + requestType);
			newgtpRequest = gtpRequest.getInstance(event);
		} catch (GTPValidationException ex) {
			logWarning("Exception received while creating and before Sending Request"
					+ ex);

			result.markAsFailed();
			return result;
		}

		try {

			sequenceNumber = newgtpRequest.getHeaderPacket().getIncomingElementbyName("GTPHeaderSequenceNumber").getIntValue();
			// The map key is the counter value taken above, the same number put into the request
			// data.
			sequenceNumber = seqNumber;
			// this line has to work before a thread (call to object) is added to
			// the map!.
			requestSequenceMap.put(sequenceNumber, result);
			gtpRequestSequenceMap.put(result, newgtpRequest);
		} catch (IllegalTypeFormatException e1) {
			logWarning("IllegalTypeFormatException Exception received while obtaining Request Sequence Number"
					+ e1);

			result.markAsException(e1);
			return result;
		}

		

		try {
			byte[] gtpDataByte = newgtpRequest.getInputPacket();
			String requestString = prepareHexString(gtpDataByte)
					+ " \nInterpreted Request Value "
					+ newgtpRequest.getRequestMap().toString()
					+ "\n";
			result.setOutgoingTrafficData(requestString);
		} catch (Exception ex) {
			logWarning("Exception received while Stringifying Request Data"
					+ ex);
			result.markAsException(ex);
			return result;
		}

		// Holding the monitor across start, send and wait makes the receive loop block until wait
		// releases it.
		synchronized (result) {
			try {
				result.start(); 
				
				// seqNumber % poolsize spreads requests over the senders; with poolsize 30, number
				// 95 goes out through sender 5. After terminate, senders is null, so the call
				// lands in the generic catch and is marked failed.
				senders[seqNumber%poolsize].sendPacket(InetAddress.getByName(destIp), destPort,
						newgtpRequest.getInputPacket());
				
				// woken up by the receive thread when the response arrives
				result.wait(requestTimeout);               
			} catch (UnknownHostException e) {
				logWarning("Unknown Host Exception Received while Sending request "
						+ e);

				requestSequenceMap.remove(sequenceNumber);
				gtpRequestSequenceMap.remove(result);
				result.markAsException(e);
				return result;
			} catch (IOException e) {
				logWarning("IOException Received while Sending request " + e);

				requestSequenceMap.remove(sequenceNumber);
				gtpRequestSequenceMap.remove(result);
				result.markAsException(e);

				return result;
			} catch (InterruptedException e) {
				logWarning("InterruptedException Received while Sending request "
						+ e);

				requestSequenceMap.remove(sequenceNumber);
				gtpRequestSequenceMap.remove(result);
				
				result.markAsTimeout();
				return result;

			} catch (Exception ex) {
				logWarning("Exception Received while Sending request " + ex);

				requestSequenceMap.remove(sequenceNumber);
				gtpRequestSequenceMap.remove(result);
				result.markAsFailed();
				return result;
			}
		}

		
		try {
			GTPRequest request = gtpRequestSequenceMap.get(result);
			byte[] responseBytes = null;
			try {
				// An incoming value equal to the empty string is taken to mean the wait ended
				// without a response.
				if (result.getIncommingTrafficData().equals("")) {
					logWarning("The request has timed out for sequence number"
							+ request.getHeaderPacket()
									.getIncomingElementbyName("GTPHeaderSequenceNumber").getIntValue());
									
					requestSequenceMap.remove(sequenceNumber);
					gtpRequestSequenceMap.remove(result);
					result.markAsTimeout();
					return result;
				}
				responseBytes = (byte[]) result.getIncommingTrafficData();
			} catch (Exception ex) {
				logWarning("Unfortunate Warning during cast do not know how to resolve "
						+ ex);
				requestSequenceMap.remove(sequenceNumber);
				gtpRequestSequenceMap.remove(result);
				result.markAsFailed();
				return result;
			}
			Map<String, String> responsemap = request
					.decodeReceiverResponse(responseBytes);


			String responseString = prepareHexString(request.getOutputPacket())
					+ "\nInterpreted Response Value"
					+ responsemap.toString()
					+ "\n";
			// Replaces the raw response bytes with the hex and decoded text form.
			result.setIncommingTrafficData(responseString);
			result.markAsOK();
			
			if(request instanceof GTPDataTransferRequest)
			{	
			 // A missing or non-numeric cause value throws and is caught below as a failure.
			 int cause = Integer.parseInt(responsemap.get("GTPPacketTransferResponseCauseValue"));
			
			 // Any cause value other than 128 overrides the OK mark with failed.
			 if (cause!=128)
				{
				 result.markAsFailed();
				}
			}
			
			requestSequenceMap.remove(sequenceNumber);
			gtpRequestSequenceMap.remove(result);
			return result;
		} catch (GTPValidationException e) {
			logWarning("GTPValidationException Received while decoding received response "
					+ e);
			requestSequenceMap.remove(sequenceNumber);
			gtpRequestSequenceMap.remove(result);
			e.printStackTrace();
			result.markAsFailed();
		    return result;
		} catch (Exception e) {
			logWarning("Exception Received while decoding received response "
					+ e);
			requestSequenceMap.remove(sequenceNumber);
			gtpRequestSequenceMap.remove(result);
			e.printStackTrace();
			result.markAsFailed();
		    return result;
		}
	}
	
	
	
	/**
	 * Formats each byte as two uppercase hex digits with no separators, so {0x32, -1} gives
	 * "32FF"; an empty array gives "".
	 */
	private String prepareHexString(byte[] input) {

		StringBuilder str = new StringBuilder();
		for (int i = 0; i < input.length; i++) {
			str.append(String.format("%1$02X", input[i]));
		}
		return str.toString();

	}

	// shut down the listener
	public void terminate() { 
		// shutdownNow interrupts the receive loops, which then stop their receivers; any exception
		// from it, such as when init never ran, is ignored.
		isAlive = false;
		// Set before the pool shuts down, so exec calls made from now on fail at the sender
		// lookup.
		senders = null;
		try{
		myThreadPool.shutdownNow();
		}
		catch(Exception e)
		{}
		rcThread = null;
	}

	/**
	 * Returns the live list filled by the constructor.
	 */
	public List<String> getMandatoryArguments() {
		return mandatoryArguments;
	}

	
	private void checkMandatorySettings(Map<String, Object> arguments) throws Exception {

		// Throws on the first missing key, checked in the order ownIP, ownPort, destIP, destPort,
		// ProtocolClass.
		if (null == getValueFromKey("ownIP",arguments)) {
			throw new GTPException("ownIP is missing");
		}
		if (null == getValueFromKey("ownPort",arguments)) {
			throw new GTPException("own Port is missing");
		}
		if (null == getValueFromKey("destIP",arguments)) {
			throw new GTPException("destIP is missing");
		}
		if (null == getValueFromKey("destPort",arguments)) {
			throw new GTPException("destPort is missing");
		}
		
		if (null == getValueFromKey("ProtocolClass",arguments)) {
			throw new GTPException("ProtocolClass is missing");
		}
		// Fills defaults only for absent optional keys; init parses any value that is present.
		if (null == getValueFromKey("ResponseTimeout",arguments)) {
			requestTimeout = 3000000;
		}
		
		if (null == getValueFromKey("Poolsize",arguments)) {
			poolsize = 30;
		}
		
		if (null == getValueFromKey("UDPBUFSIZE",arguments)) {
			UDPBUFSIZE = 50000;
		}
	}
}
