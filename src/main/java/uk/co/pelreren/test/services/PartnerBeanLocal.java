/*
 * Local view used by the orchestration and cleanup beans: getOffer returns a Future at once, while
 * purchase and cancel report partner failures as PricingSystemException_Exception.
 */
package uk.co.pelreren.test.services;

import java.util.UUID;
import java.util.concurrent.Future;

import javax.ejb.Local;

import uk.co.pelreren.test.data.Product;
import uk.co.pelreren.test.ws.Offer;
import uk.co.pelreren.test.ws.PricingSystemException_Exception;

@Local
public interface PartnerBeanLocal {
	
	public Future<Offer> getOffer(final Product product, final UUID purchaseId);

	public void purchase(String offerId) throws PricingSystemException_Exception;
	
	public void cancel(String offerId) throws PricingSystemException_Exception;
}
