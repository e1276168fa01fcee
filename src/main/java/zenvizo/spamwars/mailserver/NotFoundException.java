package zenvizo.spamwars.mailserver;

/**
 * Thrown when no SMTP server can be found for a delivery.
 */
public class NotFoundException extends Exception {

	public NotFoundException(String message) {
		super(message);
	}
}
