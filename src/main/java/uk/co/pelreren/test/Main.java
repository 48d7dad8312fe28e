package uk.co.pelreren.test;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;

import uk.co.pelreren.test.services.OrchestrationBeanLocal;

/**
 * Runs the module in the embeddable EJB container: Main USER PASSWORD, then one command a line on
 * standard input, each executed as that user.
 */
public final class Main {

	private Main() {}

	public static void main(String[] args) throws Exception {
		// The container is closed in the finally block even when reading standard input throws.
		final EJBContainer container = EJBContainer.createEJBContainer(settings());
		try {
			final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String command;
			while((command = in.readLine()) != null) {
				// With fewer than two arguments this fails only when the first line arrives; empty
				// input ends without an error.
				System.out.println(execute(args[0], args[1], command));
			}
		} finally {
			container.close();
		}
	}

	/**
	 * The container's settings, from container.properties.
	 */
	public static Properties settings() throws Exception {
		final Properties settings = new Properties();
		// A missing container.properties gives a null stream, and Properties.load then throws a
		// NullPointerException.
		try(InputStream in = Main.class.getResourceAsStream("/container.properties")) {
			settings.load(in);
		}
		return settings;
	}

	/**
	 * Logs the user in against the container's realm for this one call only, and answers what
	 * execute returns or the message of the exception that escapes.
	 */
	public static String execute(String user, String password, String command) {
		final Properties login = new Properties();
		login.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		login.put(Context.SECURITY_PRINCIPAL, user);
		login.put(Context.SECURITY_CREDENTIALS, password);
		try {
			final Context ctx = new InitialContext(login);
			try {
				return ((OrchestrationBeanLocal) ctx.lookup("OrchestrationBeanLocal")).execute(command);
			} finally {
				// Closed in finally, so the context is closed even when execute throws.
				ctx.close();
			}
		} catch(Exception e) {
			// Every failure, including a rejected login, becomes the answer line, so one bad
			// command does not end the loop in main.
			return "FAILED CALL: " + e;
		}
	}
}
