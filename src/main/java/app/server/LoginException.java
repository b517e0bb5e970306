/*
 * Checked exception, so callers of ServerClient.login must handle a refused login.
 */
package app.server;

/**
 * The web service refused the login of the current session.
 */
public class LoginException extends Exception {
	public LoginException(String message) {
		super(message);
	}
}
