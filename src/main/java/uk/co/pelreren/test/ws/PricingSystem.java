/*
 * JAX-WS port type of the pricing service. getPrice yields an Offer whose offerId is then passed
 * to purchaseOffer or cancel, and those two calls are the ones declared to fail with the service's
 * fault.
 */
package uk.co.pelreren.test.ws;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.ResponseWrapper;

/**
 * The partner's pricing service port type.
 */
@WebService(name = "PricingSystem", targetNamespace = "http://ws.test.pelreren.co.uk/")
public interface PricingSystem {

    /**
     * The parameter is an unqualified element named arg0, and the result takes the default name
     * return, so the service's WSDL must use the same names.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    public Offer getPrice(@WebParam(name = "arg0", targetNamespace = "") String productId);

    /**
     * The response carries no value, but the wrapper class PurchaseOfferResponse still names its
     * empty element.
     */
    @WebMethod
    @ResponseWrapper(localName = "purchaseOfferResponse", targetNamespace = "http://ws.test.pelreren.co.uk/", className = "uk.co.pelreren.test.ws.PurchaseOfferResponse")
    public void purchaseOffer(@WebParam(name = "arg0", targetNamespace = "") String offerId) throws PricingSystemException_Exception;

    @WebMethod
    public void cancel(@WebParam(name = "arg0", targetNamespace = "") String offerId) throws PricingSystemException_Exception;

}
