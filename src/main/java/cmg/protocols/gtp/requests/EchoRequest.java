/*
 * Makes GTP' Echo Requests, message type 1, with no information elements, so getInstance gives a
 * 6-octet header whose length field is 0.
 */
package cmg.protocols.gtp.requests;

import cmg.services.mapevent.MapEvent;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Echo Request (type 1), with no information element.
 */
public class EchoRequest extends GTPRequest {

	public EchoRequest(Logger logger) {
		super(1, logger);
	}

	protected Map<Integer, byte[]> getElements(MapEvent event) {
		return Collections.emptyMap();
	}
}
