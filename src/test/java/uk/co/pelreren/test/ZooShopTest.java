/*
 * Integration tests that start PricingSystemStub, a GreenMail SMTP server and one embeddable EJB
 * container for the whole class, then drive commands through Main.execute. They check the results
 * in the database, in the offer states held by PricingSystemStub and in the mail inbox. Each test
 * first takes a baseline, either the highest CommsLog uid or this user's Purchase count, so rows
 * left by earlier tests or runs do not change its outcome.
 */
package uk.co.pelreren.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.annotation.Resource;
import javax.ejb.embeddable.EJBContainer;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import uk.co.pelreren.test.data.CommsLog;
import uk.co.pelreren.test.stubs.PricingSystemStub;
import uk.co.pelreren.test.stubs.Stubs;

/**
 * Runs each job in the embeddable container as Main does, against the stand-ins.
 */
public class ZooShopTest {

	/**
	 * These credentials must belong to a user the container's realm accepts;
	 * onlyRegisteredUsersBuy relies on a wrong password being refused.
	 */
	private static final String USER = "visitor@zoo.example";
	private static final String PASSWORD = "zoo";

	/**
	 * Kept so tests can read each offer's state at the pricing service through state().
	 */
	private static PricingSystemStub partner;
	private static GreenMail mail;
	private static EJBContainer container;

	@PersistenceContext(unitName = "SevenJPA")
	private EntityManager em;

	@Resource
	private UserTransaction tx;

	@BeforeClass
	public static void start() throws Exception {
		partner = PricingSystemStub.start();
		mail = new GreenMail(Stubs.SMTP);
		mail.start();
		container = EJBContainer.createEJBContainer(Main.settings());
	}

	@AfterClass
	public static void stop() {
		container.close();
		mail.stop();
	}

	@Before
	public void inject() throws Exception {
		// Binding the instance under inject makes OpenEJB fill em and tx on this object; without
		// it, em stays null and every helper that queries fails.
		container.getContext().bind("inject", this);
	}

	@Test
	public void buyTheZooPack() {
		final long last = lastLogId();
		final long purchases = purchases();
		assertEquals("hello " + USER + ", you gave command: buy", Main.execute(USER, PASSWORD, "buy"));
		// Selects the rows with a uid above the baseline, that is those written since it was
		// taken, provided new uids are larger.
		final List<CommsLog> logs = logsAfter(last);
		// A buy writes three rows, each BOUGHT locally and at the pricing service, all sharing one
		// purchaseUuid, plus exactly one new Purchase.
		assertEquals(3, logs.size());
		for(CommsLog log : logs) {
			assertEquals("BOUGHT", log.getStatus());
			assertEquals("BOUGHT", partner.state(log.getOfferId()));
			assertEquals(logs.get(0).getPurchaseUuid(), log.getPurchaseUuid());
		}
		assertEquals(purchases + 1, purchases());
	}

	@Test
	public void confirmationMailCarriesTheStoredETicket() throws Exception {
		final long purchases = purchases();
		Main.execute(USER, PASSWORD, "buy");
		// Takes this user's newest purchase by whenBought as the ticket expected in the mail.
		final String ticket = em.createQuery("select p.purchaseUuid from Purchase p where p.customer = :c order by p.whenBought desc", String.class)
				.setParameter("c", USER).setMaxResults(1).getSingleResult();
		assertEquals(purchases + 1, purchases());
		// Polls for up to 30 seconds for an inbox message whose body holds the ticket sentence;
		// GreenMail has no user for the address until a mail for it has arrived, hence the null
		// check.
		assertTrue(waitFor(30, () -> {
			final GreenMailUser user = mail.getUserManager().getUserByEmail(USER);
			if(user != null) {
				for(StoredMessage m : mail.getManagers().getImapHostManager().getInbox(user).getMessages()) {
					if(GreenMailUtil.getBody(m.getMimeMessage()).contains("Your e-ticket number is: " + ticket + ".")) {
						return true;
					}
				}
			}
			return false;
		}));
	}

	@Test
	public void simulatedFailures() {
		long last = lastLogId();
		final long purchases = purchases();
		// Offers are requested but none are bought, so every new row must still be OFFERED; if no
		// row was written, the loop checks nothing.
		assertTrue(Main.execute(USER, PASSWORD, "validationError").startsWith("FAILED EXEC: ValidationError: "));
		for(CommsLog log : logsAfter(last)) {
			assertEquals("OFFERED", log.getStatus());
		}

		last = lastLogId();
		// Here two of the three offers are bought and the third is left offered, and each row's
		// local status must equal its state at the pricing service.
		assertEquals("FAILED: simulating an exception in the partner system", Main.execute(USER, PASSWORD, "purchase"));
		final List<String> states = new ArrayList<String>();
		for(CommsLog log : logsAfter(last)) {
			states.add(log.getStatus() + "/" + partner.state(log.getOfferId()));
		}
		// sort(null) uses natural String order, so the check does not depend on the order the
		// query returns rows in.
		states.sort(null);
		assertEquals("[BOUGHT/BOUGHT, BOUGHT/BOUGHT, OFFERED/OFFERED]", states.toString());

		// This reply looks normal, but together with the next two calls it must leave the purchase
		// count unchanged, as checked below.
		assertEquals("hello " + USER + ", you gave command: rollbackOnly", Main.execute(USER, PASSWORD, "rollbackOnly"));
		assertEquals("FAILED: simulating a business exception (called setRollbackOnly too!)", Main.execute(USER, PASSWORD, "businessExceptionWithRollback"));
		assertTrue(Main.execute(USER, PASSWORD, "systemException").startsWith("FAILED CALL: javax.ejb.EJBException"));
		assertEquals(purchases, purchases());

		// A business exception without setRollbackOnly still keeps the purchase, so the count
		// rises by one.
		assertEquals("FAILED: simulating a business exception (didnt called setRollbackOnly!!!)", Main.execute(USER, PASSWORD, "businessExceptionWithoutRollback"));
		assertEquals(purchases + 1, purchases());
	}

	@Test
	public void onlyRegisteredUsersBuy() {
		final long purchases = purchases();
		// guest logs in but is refused by the bean's security, while a wrong password fails at
		// login; both reach the text through Main's FAILED CALL message.
		assertTrue(Main.execute("guest", "guest", "buy").contains("EJBAccessException"));
		assertTrue(Main.execute(USER, "wrong", "buy").contains("AuthenticationException"));
		assertEquals(purchases, purchases());
	}

	@Test
	public void timerCancelsHalfBoughtPurchases() throws Exception {
		// two failed purchases and an offer the partner does not know, all taken by the same timer run
		final long last = lastLogId();
		Main.execute(USER, PASSWORD, "validationError");
		final List<CommsLog> offered = logsAfter(last);
		Main.execute(USER, PASSWORD, "purchase");
		// Takes the last three rows: if the highest uid is 42, then uid > 39 gives 40, 41 and 42.
		// This relies on the purchase command writing exactly three rows with consecutive uids,
		// which the next line checks.
		final List<CommsLog> logs = new ArrayList<CommsLog>(logsAfter(lastLogId() - 3));
		assertEquals(3, logs.size());

		// Committed in its own transaction so the timer, running in another one, can see the row.
		tx.begin();
		final CommsLog unknown = new CommsLog();
		unknown.setPurchaseUuid(UUID.randomUUID().toString());
		unknown.setOfferId("unknown-offer");
		unknown.setStatus("OFFERED");
		unknown.setWhenSent(new Date());
		em.persist(unknown);
		tx.commit();

		// Waits up to 150 seconds for every row of the failed purchase to be CANCELLED and for the
		// unknown-offer row to be MANUAL.
		assertTrue(waitFor(150, () -> {
			for(CommsLog log : em.createQuery("select c from CommsLog c where c.purchaseUuid = :a or c.offerId = :b", CommsLog.class)
					.setParameter("a", logs.get(0).getPurchaseUuid()).setParameter("b", unknown.getOfferId()).getResultList()) {
				if(!log.getStatus().equals(log.getOfferId().equals("unknown-offer") ? "MANUAL" : "CANCELLED")) {
					return false;
				}
			}
			return true;
		}));
		// The offers from validationError must be cancelled at the pricing service as well, not
		// only those from the purchase.
		logs.addAll(offered);
		for(CommsLog log : logs) {
			assertEquals("CANCELLED", partner.state(log.getOfferId()));
		}
	}

	private long lastLogId() {
		final Long last = em.createQuery("select max(c.uid) from CommsLog c", Long.class).getSingleResult();
		// max over an empty table is null; 0 then makes logsAfter return every row.
		return last == null ? 0 : last;
	}

	private List<CommsLog> logsAfter(long uid) {
		return em.createQuery("select c from CommsLog c where c.uid > :uid", CommsLog.class).setParameter("uid", uid).getResultList();
	}

	private long purchases() {
		// Counts only USER's purchases, so calls as guest or other users never change it.
		return em.createQuery("select count(p) from Purchase p where p.customer = :c", Long.class).setParameter("c", USER).getSingleResult();
	}

	private static boolean waitFor(int seconds, Callable<Boolean> done) throws Exception {
		// Checks done every 500 ms until it returns true or the deadline passes, then returns
		// false; 30 seconds gives 30000 ms and about 60 checks. The 1000L keeps the product a
		// long, and an exception from done propagates.
		for(long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
			if(done.call()) {
				return true;
			}
		}
		return false;
	}
}
