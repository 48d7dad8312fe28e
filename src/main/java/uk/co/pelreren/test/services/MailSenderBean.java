/*
 * Consumes text messages from the queue OrchestrationBean writes to, and mails each one's text to
 * the single address in its _to property through the container's mail session. JMS and mail
 * failures are printed and swallowed, so neither kind leaves onMessage.
 */
package uk.co.pelreren.test.services;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

@MessageDriven(activationConfig = 
		{ @ActivationConfigProperty(
	    		   propertyName = "destinationType", 
	    		   propertyValue = "javax.jms.Queue")}, 
	    		   mappedName = "jms/destinationResource")
public class MailSenderBean implements MessageListener {

	// Property name that OrchestrationBean.sendAsyncEmail sets to the caller's principal name.
	public static final String TO = "_to";

	@Resource(name="mail/Session")
	private javax.mail.Session mailSession;
	
	@Override
	public void onMessage(Message msg) {
		// A message that is not a TextMessage fails this cast before the try, so that exception is
		// not caught here.
		final TextMessage tm = (TextMessage) msg;
        try {
            final String text = tm.getText();
			System.out.println("i got a message: " + text);
			
			final InternetAddress[] addresses = new InternetAddress[1];
			// A value that does not parse throws AddressException, a MessagingException, caught
			// below.
			addresses[0] = new InternetAddress(tm.getStringProperty(TO));
            final javax.mail.Message mmsg = new MimeMessage(mailSession );
            mmsg.setText(text);
			Transport.send(mmsg, addresses);
 
        } catch (JMSException e) {
        	// we cant do much here if this fails.
			e.printStackTrace();
		} catch (MessagingException e) {
        	// we cant do much here if this fails.
			e.printStackTrace();
		}
	}
}
