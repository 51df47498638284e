package cmg.protocols.gtp;

/**
 * Thrown when the value of a GTP' element is not of the type asked for.
 */
public class IllegalTypeFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalTypeFormatException(String message) {
		super(message);
	}
}
