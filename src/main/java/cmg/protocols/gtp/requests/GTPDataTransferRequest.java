package cmg.protocols.gtp.requests;

import cmg.protocols.gtp.GTPPayLoadHandler;
import cmg.protocols.gtp.GTPValidationException;
import cmg.services.mapevent.MapEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Data Record Transfer Request (type 240), with the Packet Transfer Command "send data record
 * packet" and a Data Record Packet element made by the payload handler.
 */
public class GTPDataTransferRequest extends GTPRequest {

	private static final byte SEND_DATA_RECORD_PACKET = 1;

	private final GTPPayLoadHandler payLoadHandler;

	public GTPDataTransferRequest(GTPPayLoadHandler payLoadHandler, Logger logger) {
		super(240, logger);
		this.payLoadHandler = payLoadHandler;
	}

	protected Map<Integer, byte[]> getElements(MapEvent event) throws GTPValidationException {
		Map<Integer, byte[]> elements = new LinkedHashMap<Integer, byte[]>();
		elements.put(126, new byte[] { SEND_DATA_RECORD_PACKET });
		elements.put(252, payLoadHandler.getPayLoad(event));
		return elements;
	}
}
