package cmg.protocols.gtp;

/**
 * A named value of a GTP' packet, such as a header field.
 */
public class GTPElement {

	private final String name;

	private final String value;

	public GTPElement(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @throws IllegalTypeFormatException when the value is not a whole number
	 */
	public int getIntValue() throws IllegalTypeFormatException {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IllegalTypeFormatException(name + " is not a number: " + value);
		}
	}
}
