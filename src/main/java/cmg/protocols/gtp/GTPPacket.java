package cmg.protocols.gtp;

import java.util.Map;

/**
 * The named values of a GTP' packet.
 */
public class GTPPacket {

	private final Map<String, String> elements;

	public GTPPacket(Map<String, String> elements) {
		this.elements = elements;
	}

	/**
	 * @return the element of that name, or null
	 */
	public GTPElement getIncomingElementbyName(String name) {
		return elements.containsKey(name) ? new GTPElement(name, elements.get(name)) : null;
	}
}
