/*
 * Gives callers a JAX-WS client for the pricing service: a static initializer resolves the WSDL
 * location once at class load, the no-argument constructor hands it with the fixed service name to
 * the Service base class, and the port methods ask that base class for a PricingSystem proxy. The
 * other constructor takes a caller-chosen location and service name instead.
 */
package uk.co.pelreren.test.ws;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "PricingSystemService", 
                  wsdlLocation = "http://pricing-host.example:8084/SevenWS/PricingSystemService?wsdl",
                  targetNamespace = "http://ws.test.pelreren.co.uk/") 
public class PricingSystemService
    extends Service
{

    /**
     * Null when the URL could not be built, in which case the no-argument constructor passes null
     * to Service.
     */
    private final static URL PRICINGSYSTEMSERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(uk.co.pelreren.test.ws.PricingSystemService.class.getName());

    static {
        // Kept as a local so the final field is assigned exactly once, after the try, whether or
        // not building the URL failed.
        URL url = null;
        try {
            URL baseUrl;
            baseUrl = uk.co.pelreren.test.ws.PricingSystemService.class.getResource(".");
            // The spec is an absolute URL, so the base from getResource does not change the
            // result.
            url = new URL(baseUrl, "http://pricing-host.example:8084/SevenWS/PricingSystemService?wsdl");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'http://pricing-host.example:8084/SevenWS/PricingSystemService?wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        PRICINGSYSTEMSERVICE_WSDL_LOCATION = url;
    }

    public PricingSystemService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public PricingSystemService() {
        super(PRICINGSYSTEMSERVICE_WSDL_LOCATION, new QName("http://ws.test.pelreren.co.uk/", "PricingSystemService"));
    }

    /**
     * 
     * @return
     *     returns PricingSystem
     */
    @WebEndpoint(name = "PricingSystemPort")
    public PricingSystem getPricingSystemPort() {
        return super.getPort(new QName("http://ws.test.pelreren.co.uk/", "PricingSystemPort"), PricingSystem.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns PricingSystem
     */
    @WebEndpoint(name = "PricingSystemPort")
    public PricingSystem getPricingSystemPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://ws.test.pelreren.co.uk/", "PricingSystemPort"), PricingSystem.class, features);
    }

}
