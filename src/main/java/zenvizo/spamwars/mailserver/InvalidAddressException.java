package zenvizo.spamwars.mailserver;

/**
 * Thrown when an email address can't be parsed (null message) or is refused (message says why).
 */
public class InvalidAddressException extends Exception {

	public InvalidAddressException() {
		super();
	}

	public InvalidAddressException(String message) {
		super(message);
	}
}
