package uk.co.pelreren.test.services;

import java.util.Map;

import javax.xml.ws.BindingProvider;

import uk.co.pelreren.test.ws.PricingSystem;
import uk.co.pelreren.test.ws.PricingSystemService;

public final class PricingSystemFactory {
	
	private PricingSystemFactory() {}
	
	/**
	 * Creates a new service and proxy on every call.
	 */
	public static PricingSystem createPricingSystem() {
        final PricingSystemService pricingSystem = new PricingSystemService();
        final PricingSystem proxy = pricingSystem.getPricingSystemPort();
        //override the endpoint url... but how to handle the location in different environments?
		final Map<String, Object> map = ((BindingProvider)proxy).getRequestContext();
		//if wsdl: "http://localhost:8181/SevenWS/PricingSystemService?wsdl", this is:
		final String url = "https://localhost:8181/SevenWS/PricingSystemService";
		// Overrides the address from the WSDL with a fixed HTTPS endpoint.
		map.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
        return proxy;
	}

}
