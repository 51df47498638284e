package cmg.protocols.gtp;

/**
 * Thrown when a GTP' request can not be made from its data, or a response does not answer it.
 */
public class GTPValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public GTPValidationException(String message) {
		super(message);
	}
}
