package uk.co.pelreren.test.ws;

import javax.xml.ws.WebFault;

/**
 * The fault the partner's pricing service throws for an unknown offer, or one in the wrong state.
 */
@WebFault(name = "PricingSystemException", targetNamespace = "http://ws.test.pelreren.co.uk/")
public class PricingSystemException_Exception extends Exception {

    private static final long serialVersionUID = 1L;

    private PricingSystemException faultInfo;

    /**
     * The message is the fault's text; faultInfo is an empty bean and carries nothing more.
     */
    public PricingSystemException_Exception(String message, PricingSystemException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS reads the fault bean through this getter when mapping a WebFault exception.
     */
    public PricingSystemException getFaultInfo() {
        return faultInfo;
    }

}
