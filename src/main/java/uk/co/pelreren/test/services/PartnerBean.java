/*
 * Wraps the remote pricing service: getOffer asks for a price and records it as an OFFERED
 * CommsLog row, while purchase and cancel call the service and then move that row to BOUGHT or
 * CANCELLED. Every method runs in a new transaction, so its row change commits apart from the
 * caller's.
 */
package uk.co.pelreren.test.services;

import static javax.ejb.TransactionAttributeType.REQUIRES_NEW;
import static uk.co.pelreren.test.Roles.REGISTERED;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import uk.co.pelreren.test.CommsStatus;
import uk.co.pelreren.test.data.CommsLog;
import uk.co.pelreren.test.data.Product;
import uk.co.pelreren.test.ws.Offer;
import uk.co.pelreren.test.ws.PricingSystem;
import uk.co.pelreren.test.ws.PricingSystemException_Exception;

@Stateless
@DeclareRoles(REGISTERED)
@TransactionManagement(TransactionManagementType.CONTAINER)
public class PartnerBean implements PartnerBeanLocal {

	@Resource
	private SessionContext sessionContext;
	
	@PersistenceContext(unitName="SevenJPA")
	private EntityManager em;
	
	/**
	 * Runs on a container thread after ValidationInterceptor has checked the parameters; the
	 * OFFERED row commits on return even if the caller later rolls back, which lets the cleanup
	 * timer find it. Example: a remote call of 120 ms stores timeTaken 120 and whenSent as the
	 * start time.
	 */
	@Override
	@Asynchronous
	@RolesAllowed(REGISTERED)
	@Interceptors(ValidationInterceptor.class)
	@TransactionAttribute(REQUIRES_NEW)
	public Future<Offer> getOffer(final Product product, final UUID purchaseId) {
		final long start = System.currentTimeMillis();
		final PricingSystem proxy = PricingSystemFactory.createPricingSystem();
		final Offer o = proxy.getPrice(product.getId());
		final CommsLog clog = new CommsLog();
		clog.setPurchaseUuid(purchaseId.toString());
		clog.setOfferId(o.getOfferId());
		clog.setPrice(o.getPrice());
		clog.setProductId(o.getProductId());
		clog.setSender(sessionContext.getCallerPrincipal().getName());
		clog.setStatus(CommsStatus.OFFERED.toString());
		clog.setTimeTaken((int)(System.currentTimeMillis() - start));
		clog.setWhenSent(new Timestamp(start));
		em.persist(clog);
		return new AsyncResult<Offer>(o);
	}

	/**
	 * The remote purchase happens before the row is looked up, so if updateClog throws, this
	 * transaction rolls back after the partner call has gone through; if the partner throws, the
	 * status is unchanged.
	 */
	@Override
	@RolesAllowed(REGISTERED)
	@TransactionAttribute(REQUIRES_NEW)
	public void purchase(String offerId) throws PricingSystemException_Exception {
		final PricingSystem proxy = PricingSystemFactory.createPricingSystem();
		proxy.purchaseOffer(offerId);
		updateClog(offerId, CommsStatus.BOUGHT);
	}

	@Override
	@TransactionAttribute(REQUIRES_NEW)
	public void cancel(String offerId) throws PricingSystemException_Exception {
		final PricingSystem proxy = PricingSystemFactory.createPricingSystem();
		proxy.cancel(offerId);
		updateClog(offerId, CommsStatus.CANCELLED);
	}

	/**
	 * Requires exactly one row per offer id: none or several throw IllegalStateException. The row
	 * is managed, so the new status is written at commit without a merge.
	 */
	private void updateClog(String offerId, CommsStatus status) {
		TypedQuery<CommsLog> q = em.createQuery("select clog from CommsLog clog where clog.offerId = :offerId", CommsLog.class);
		q.setParameter("offerId", offerId);
		List<CommsLog> clogs = q.getResultList();
		if(clogs.isEmpty()) {
			throw new IllegalStateException("failed to find offer " + offerId + " in CLOG.");
		}
		if(clogs.size() > 1) {
			throw new IllegalStateException("too many CLOGS for offer " + offerId);
		}
		clogs.get(0).setStatus(status.toString());
	}

}
