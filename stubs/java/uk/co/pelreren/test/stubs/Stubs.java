/*
 * Starts the STAND-INS for the servers the module reaches and can't be had here: the partner's
 * pricing service (PricingSystemStub) and an SMTP server (GreenMail on localhost:3025). It prints
 * each mail it receives until it is stopped.
 */
package uk.co.pelreren.test.stubs;

import java.util.HashSet;
import java.util.Set;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public final class Stubs {

	public static final ServerSetup SMTP = new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP);

	private Stubs() {}

	public static void main(String[] args) throws Exception {
		PricingSystemStub.start();
		final GreenMail mail = new GreenMail(SMTP);
		mail.start();
		System.out.println("stand-ins up: pricing service on https://localhost:8181 and http://localhost:8084, SMTP on localhost:3025");
		final Set<StoredMessage> printed = new HashSet<StoredMessage>();
		while(true) {
			Thread.sleep(500);
			for(GreenMailUser user : mail.getUserManager().listUser()) {
				for(StoredMessage m : mail.getManagers().getImapHostManager().getInbox(user).getMessages()) {
					if(printed.add(m)) {
						System.out.println("mail to " + user.getEmail() + ": " + GreenMailUtil.getBody(m.getMimeMessage()));
					}
				}
			}
		}
	}
}
