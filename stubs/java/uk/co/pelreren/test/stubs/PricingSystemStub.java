/*
 * STAND-IN for the partner's pricing web service, which can't be had here. It serves the
 * PricingSystem port type over HTTPS on localhost:8181, with a self-signed key that keytool makes
 * at its first start, and over HTTP on localhost:8084 for its WSDL. Offers are kept in memory.
 */
package uk.co.pelreren.test.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.ws.Endpoint;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import uk.co.pelreren.test.ws.Offer;
import uk.co.pelreren.test.ws.PricingSystem;
import uk.co.pelreren.test.ws.PricingSystemException;
import uk.co.pelreren.test.ws.PricingSystemException_Exception;

@WebService(serviceName = "PricingSystemService", portName = "PricingSystemPort",
		targetNamespace = "http://ws.test.pelreren.co.uk/", endpointInterface = "uk.co.pelreren.test.ws.PricingSystem")
public class PricingSystemStub implements PricingSystem {

	/** the key store that the client JVM is given as its trust store. */
	private static final File KEY_STORE = new File("target/stub-key.p12");

	private static final String PATH = "/SevenWS/PricingSystemService";

	private static final char[] PASSWORD = "changeit".toCharArray();

	private static final Map<String, Double> PRICES = new HashMap<String, Double>();
	static {
		PRICES.put("ENTRANCE-TICKET", 32.0);
		PRICES.put("TASTY-ELEPHANT-TREAT", 8.5);
		PRICES.put("T-SHIRT", 24.9);
	}

	/** offer id to its state: OFFERED, BOUGHT or CANCELLED. */
	private final Map<String, String> offers = new ConcurrentHashMap<String, String>();

	public String state(String offerId) {
		return offers.get(offerId);
	}

	@Override
	public Offer getPrice(String productId) {
		final Double price = PRICES.get(productId);
		if(price == null) {
			throw new IllegalArgumentException("unknown product " + productId);
		}
		final Offer o = new Offer();
		o.setOfferId(UUID.randomUUID().toString());
		o.setProductId(productId);
		o.setPrice(price);
		offers.put(o.getOfferId(), "OFFERED");
		System.out.println("pricing service: offered " + o.getOfferId() + " for " + productId + " at " + price);
		return o;
	}

	@Override
	public void purchaseOffer(String offerId) throws PricingSystemException_Exception {
		change(offerId, "BOUGHT", "OFFERED");
	}

	@Override
	public void cancel(String offerId) throws PricingSystemException_Exception {
		change(offerId, "CANCELLED", "OFFERED", "BOUGHT");
	}

	private synchronized void change(String offerId, String to, String... from) throws PricingSystemException_Exception {
		final String state = offerId == null ? null : offers.get(offerId);
		for(String f : from) {
			if(f.equals(state)) {
				offers.put(offerId, to);
				System.out.println("pricing service: " + to + " " + offerId);
				return;
			}
		}
		throw new PricingSystemException_Exception("offer " + offerId + " is " + (state == null ? "unknown" : state), new PricingSystemException());
	}

	/**
	 * Publishes a new stand-in over HTTPS and HTTP, making its key first if there is none.
	 */
	public static PricingSystemStub start() throws Exception {
		if(!KEY_STORE.exists()) {
			KEY_STORE.getParentFile().mkdirs();
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
					"-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
					"-storetype", "PKCS12", "-keystore", KEY_STORE.getPath(), "-storepass", new String(PASSWORD))
					.inheritIO().start().waitFor();
		}
		final KeyStore keys = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, PASSWORD);
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		final HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 8181), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		final HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 8084), 0);
		final PricingSystemStub stub = new PricingSystemStub();
		for(HttpServer server : new HttpServer[] {https, http}) {
			Endpoint.create(stub).publish(server.createContext(PATH));
			server.start();
		}
		return stub;
	}
}
