/*
 * Runs on a container timer to undo orders left half done. It finds CommsLog rows still OFFERED
 * more than 20 seconds after sending, then cancels every offer that shares each stale row's
 * purchase UUID, marking each row CANCELLED, or MANUAL when the partner call fails.
 */
package uk.co.pelreren.test.services;

import static javax.ejb.TransactionAttributeType.REQUIRES_NEW;

import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Schedule;
import javax.ejb.Stateless;
import javax.ejb.Timer;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import uk.co.pelreren.test.CommsStatus;
import uk.co.pelreren.test.data.CommsLog;
import uk.co.pelreren.test.ws.PricingSystemException_Exception;

@Stateless
@TransactionManagement(TransactionManagementType.CONTAINER)
public class CleanupBeanTimer {

	@PersistenceContext(unitName = "SevenJPA")
	private EntityManager em;
	
	@EJB
	private PartnerBeanLocal partner;
	
	/*
	 * ***********************************************************************************************************
	 * PLEASE NOTE: The cron format is second - minute - hour - dayOfWeek - dayOfMonth - month - year - info
	 */
	@Schedule(second="30",minute="*/1",hour="4-3",dayOfWeek="Mon-Sun",dayOfMonth="*",month="*",year="*",info="CancelFailedPurchasesTimer")
	@TransactionAttribute(REQUIRES_NEW)
	private void cancelFailedPurchases(Timer t) {
		// Fires at second 30 of each matching minute; REQUIRES_NEW gives each run its own
		// transaction, and the status changes below are written when it commits.
		long start = System.currentTimeMillis();
		System.out.println("@CancelFailedPurchases called at: " + new java.util.Date());

		TypedQuery<CommsLog> q = em.createQuery("select clog from CommsLog clog where clog.status = :status and clog.whenSent < :when", CommsLog.class);
		q.setParameter("status", CommsStatus.OFFERED.toString());
		// Example: in a run, a row sent 25 seconds earlier matches, while one sent 15 seconds
		// earlier waits for a later run, leaving an in-flight order time to reach BOUGHT.
		q.setParameter("when", new Date(System.currentTimeMillis() - 20 * 1000));	// 20 seconds before now
		
		List<CommsLog> incompleteClogs = q.getResultList();
		for(CommsLog incompleteClog : incompleteClogs) {
			// The purchase UUID is the id getOffersInParallel shares across one order's three
			// offers, so this reloads the whole order, whatever each row's status.
			q = em.createQuery("select clog from CommsLog clog where clog.purchaseUuid = :p", CommsLog.class);
			q.setParameter("p", incompleteClog.getPurchaseUuid());
			
			List<CommsLog> clogsInBC = q.getResultList();
			for(CommsLog c : clogsInBC) {
				try {
					// cancel marks the row CANCELLED in its own transaction; the setStatus below
					// sets the same value on this transaction's copy.
					partner.cancel(c.getOfferId());
					System.out.println("cancelled incomplete clog: " + c.getUid());
					c.setStatus(CommsStatus.CANCELLED.toString());
				} catch (PricingSystemException_Exception e) {
					System.err.println("FAILED TO CANCEL OFFER FROM CLOG " + c.getUid() + ". PLEASE DO IT MANUALLY. " + e.getMessage());
					// The failure is recorded, not rethrown, so the remaining offers of the order
					// are still tried.
					c.setStatus(CommsStatus.MANUAL.toString());
				}
			}
		}
		
		System.out.println("@CancelFailedPurchases finished in " + (System.currentTimeMillis() - start) + " ms");
	}
}
