package zenvizo.spamwars.mailserver;

/**
 * An Exception to be thrown when authentication is necessary but fails
 *
 */
public class AuthenticationException extends Exception {

}
