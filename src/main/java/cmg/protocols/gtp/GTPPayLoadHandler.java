package cmg.protocols.gtp;

import cmg.services.mapevent.MapEvent;

import java.util.logging.Logger;

/**
 * Makes the content of the Data Record Packet element of a Data Record Transfer Request; the
 * ProtocolClass setting names the implementation, which needs a public no-argument constructor.
 */
public interface GTPPayLoadHandler {

	byte[] getPayLoad(MapEvent event) throws GTPValidationException;

	void setLogger(Logger logger);
}
