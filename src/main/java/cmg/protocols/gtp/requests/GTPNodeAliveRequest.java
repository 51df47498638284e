package cmg.protocols.gtp.requests;

import cmg.protocols.gtp.GTPValidationException;
import cmg.services.mapevent.MapEvent;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Node Alive Request (type 4), with a Node Address element from GTPNodeAddress, an IPv4 or IPv6
 * address.
 */
public class GTPNodeAliveRequest extends GTPRequest {

	public GTPNodeAliveRequest(Logger logger) {
		super(4, logger);
	}

	protected Map<Integer, byte[]> getElements(MapEvent event) throws GTPValidationException {
		String address = String.valueOf(event.get("GTPNodeAddress"));
		try {
			// an address, not a host name to look up
			if (address.contains(":") || address.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
				return Collections.singletonMap(251, InetAddress.getByName(address).getAddress());
			}
		} catch (UnknownHostException e) {
			// refused below
		}
		throw new GTPValidationException("GTPNodeAddress is missing or not an IP address: " + address);
	}
}
