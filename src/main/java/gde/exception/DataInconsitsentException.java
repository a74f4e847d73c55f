package gde.exception;

/**
 * Thrown when a data buffer does not fit the record set it should be added to (spelling as the callers use it).
 */
public class DataInconsitsentException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataInconsitsentException(String message) {
		super(message);
	}
}
