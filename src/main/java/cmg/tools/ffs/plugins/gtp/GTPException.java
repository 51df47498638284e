package cmg.tools.ffs.plugins.gtp;

/**
 * Simple exception class for mistakes in GTP framework.
 */
public class GTPException extends Exception {

	private static final long serialVersionUID = 1L;

	public GTPException() {
		super();
	}

	/**
	 * Carries the name of the missing argument from checkMandatorySettings.
	 */
	public GTPException(String exceptionMessage) {
		super(exceptionMessage);
	}
}
