/*
 * Runs one order per execute call: it requests three offers in parallel from PartnerBeanLocal,
 * waits for all, buys each, persists a Purchase row, queues a confirmation text message and
 * finally applies any test command. These steps share execute's container transaction, while the
 * partner calls commit in their own. The JMS connection, session and sender are opened once per
 * bean instance in init and reused by every call.
 */
package uk.co.pelreren.test.services;

import static javax.ejb.TransactionAttributeType.REQUIRED;
import static uk.co.pelreren.test.Constants.LOCALE;
import static uk.co.pelreren.test.Roles.REGISTERED;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.interceptor.Interceptors;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import uk.co.pelreren.test.BusinessException;
import uk.co.pelreren.test.data.Product;
import uk.co.pelreren.test.data.Purchase;
import uk.co.pelreren.test.ws.Offer;
import uk.co.pelreren.test.ws.PricingSystemException;
import uk.co.pelreren.test.ws.PricingSystemException_Exception;

@DeclareRoles(REGISTERED)
@Stateless
@TransactionManagement(TransactionManagementType.CONTAINER)
public class OrchestrationBean implements OrchestrationBeanLocal {
	
	@EJB
	private PartnerBeanLocal partner;

	@Resource(mappedName="jms/destinationResource")   
	private Queue q;   
	
	@Resource(mappedName="jmsConnectionPool")   
	private QueueConnectionFactory qcf;
	
	@Resource
	private SessionContext sessionContext;

	@PersistenceContext(unitName="SevenJPA")
	private EntityManager em;
	
	/**
	 * Set by init and shared by all calls on this instance.
	 */
	private QueueConnection qc = null;
	private QueueSession qs = null;
	private QueueSender qSender = null;
		
	@PostConstruct
	protected void init() {
		try{
			qc = qcf.createQueueConnection();
			// transacted session, so the acknowledge mode is not used
			qs = qc.createQueueSession(true, Session.SESSION_TRANSACTED);			
			qSender = qs.createSender(q);
		} catch (JMSException e){
			// An unchecked exception here makes creating the bean instance fail instead of leaving
			// it without a sender.
			throw new RuntimeException("unable to create ejb", e);
		}
	}

	@PreDestroy
	protected void close() {
		if(qc != null){
			try { qc.close(); } catch (JMSException e) {throw new RuntimeException("unable to destroy ejb", e);}
		}
	}
	
	@Override
	@RolesAllowed(REGISTERED)
	@TransactionAttribute(REQUIRED)
	@Interceptors(PerformanceInterceptor.class)
	public String execute(String command)throws BusinessException {

		// Any failure caught below replaces this greeting with a FAILED text; the catch for
		// Exception also takes BusinessException, so it does not leave execute from these steps.
		String ret = "hello " + sessionContext.getCallerPrincipal() + ", you gave command: " + command;
		try {
			// If buying fails, no Purchase is persisted and no mail is queued; handleCommand runs
			// last so it can act on everything done before.
			UUID purchaseId = UUID.randomUUID();
			
			purchaseItems(purchaseId, command);
			addPurchaseToDB(purchaseId);
			sendAsyncEmail(purchaseId);
			handleCommand(command);
		} catch (final JMSException e) {
			ret = "FAILED JMS: " + e.getMessage();
		} catch (final EJBException e) {
			ret = "FAILED EJB: ";
			if(e.getCause() != null) {
				ret += e.getCause().getMessage();
			} else {
				ret += e.getMessage();
			}
		} catch (final ExecutionException e) {
			ret = "FAILED EXEC: ";
			if(e.getCause() != null) {
				if(e.getCause().getCause() != null) {
					// the ejb exception (when the error was on the server in the partner system, eg. in PricingSystemException for example)
					ret += e.getCause().getCause().getMessage();
				} else {
					// the validation interceptor type of exceptions... 
					ret += e.getCause().getMessage();
				}
			} else {
				ret += e.getMessage();
			}
		} catch (Exception e) {
			ret = "FAILED: " + e.getMessage();
		} 
		
		// Checked after the whole order has run; command must be non-null, since equals is called
		// on it throughout. An unchecked exception from a session bean rolls back its transaction,
		// undoing the Purchase row.
		if(command.equals("systemException")) {
			throw new RuntimeException("simulating a system exception");
		}
		
		return ret;
	}

	private void purchaseItems(UUID purchaseId, String command)
			throws PricingSystemException_Exception, BusinessException, InterruptedException,
			ExecutionException {
		final long start = System.currentTimeMillis();
		// get offers in parallel
		List<Future<Offer>> offers = getOffersInParallel(command);

		final AsyncTracker<Offer> tracker = new AsyncTracker<Offer>(); 
		// Polls until every future is done or cancelled, so the get calls that follow do not
		// block.
		tracker.waitForCompletion(offers);
		
		logOfferResults(start, offers);

		purchaseOffers(command, offers);
	}

	private List<Future<Offer>> getOffersInParallel(String command) {
		List<Future<Offer>> results = new ArrayList<Future<Offer>>();
		// Shared by the three offers and stored as each CommsLog row's purchase UUID, which the
		// cleanup timer groups on; it differs from the purchaseId of the Purchase row.
		final UUID businessUuid = UUID.randomUUID();
		for(int i = 0; i < 3; i++) {
			Product p = new Product();
			switch(i) {
			case 0:
				p.setId("ENTRANCE-TICKET");
				break;
			case 1:
				p.setId("TASTY-ELEPHANT-TREAT");
				break;
			case 2:
				// For validationError the third product gets a much longer id for
				// ValidationInterceptor to check; a BusinessException from it surfaces as the
				// cause of an ExecutionException from get.
				if(command.equals("validationError")) {
					p.setId("T-SHIRT with some really long product ID that will fail validation");
				} else {
					p.setId("T-SHIRT");
				}
				break;
			}
			// getOffer is asynchronous, so this returns a Future at once and the three requests
			// overlap.
			results.add(partner.getOffer(p, businessUuid));
		}
		return results;
	}

	private void logOfferResults(long start, List<Future<Offer>> results)
			throws InterruptedException, ExecutionException {
		String result = "";
		for(Future<Offer> r : results) {
			// get rethrows a failed offer as ExecutionException, ending the order before anything
			// is bought.
			result += r.get().getProductId() + ": " + ((r.isDone()) ? "done" : (r.isCancelled()) ? "cancelled" : "unknown") + "; ";
		}
		System.out.println("Finished async long tasks (" + result + ") in " + (System.currentTimeMillis() - start) + "ms");
	}

	private void purchaseOffers(String command, List<Future<Offer>> results)
			throws InterruptedException, ExecutionException,
			BusinessException, PricingSystemException_Exception {
		List<Offer> offers = new ArrayList<Offer>();
		for(Future<Offer> r : results) {
			// All offers are gathered first, so nothing is bought unless all three resolved.
			if(r.isDone()) {
				offers.add(r.get());
			} else {
				throw new BusinessException("Cannot continue without three successful offers!");
			}
		}		

		final NumberFormat nf = NumberFormat.getCurrencyInstance(LOCALE);
		// Example: with command purchase, ENTRANCE-TICKET and TASTY-ELEPHANT-TREAT are bought and
		// committed by PartnerBean, then T-SHIRT throws; its row stays OFFERED, so the cleanup
		// timer later cancels all three rows of the order.
		for(Offer o : offers) {
			System.out.println("Purchasing offer " + o.getOfferId() + ", " + o.getProductId() + ", price=" + nf.format(o.getPrice()));
			if(command.equals("purchase") && o.getProductId().equals("T-SHIRT")) {
				throw new PricingSystemException_Exception("simulating an exception in the partner system", new PricingSystemException());
			} else {
				partner.purchase(o.getOfferId());
			}
		}
	}

	private void addPurchaseToDB(UUID purchaseUuid) {
		final Purchase p = new Purchase();
		p.setPurchaseUuid(purchaseUuid.toString());
		// The row commits or rolls back with execute's transaction.
		p.setCustomer(sessionContext.getCallerPrincipal().getName());
		p.setWhenBought(new Date());
		em.persist(p);
	}

	private void sendAsyncEmail(UUID purchaseUuid) throws JMSException {
		TextMessage msg = qs.createTextMessage();
		msg.setText("Thanks for purchasing the special Zoo Pack, comprising entrance, elephant treats " +
				"and T-shirt. Your e-ticket number is: " + purchaseUuid.toString() + ". Please " +
				"print this email and show it with your credit card at the Zoo when you arrive." +
				"Yours sincerely, TeamZoo");
		// MailSenderBean mails the text to this value, so it only arrives if the principal name
		// parses as an address.
		msg.setStringProperty(MailSenderBean.TO, sessionContext.getCallerPrincipal().getName());
		qSender.send(msg);
	}

	private void handleCommand(String command) throws BusinessException {
		// The first two commands mark the transaction so the Purchase row is not committed;
		// businessExceptionWithoutRollback only throws, and since execute catches it the
		// transaction still commits.
		if(command.equals("rollbackOnly")) {
			sessionContext.setRollbackOnly();
		}else if(command.equals("businessExceptionWithRollback")) {
			sessionContext.setRollbackOnly();
			throw new BusinessException("simulating a business exception (called setRollbackOnly too!)");
		}else if(command.equals("businessExceptionWithoutRollback")) {
			throw new BusinessException("simulating a business exception (didnt called setRollbackOnly!!!)");
		}
	}
}
