package uk.co.pelreren.test.data;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A Zoo Pack bought by a customer; its purchaseUuid is the e-ticket number in the confirmation mail.
 */
@Entity
public class Purchase {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Looked up by the tests as the e-ticket expected in the confirmation mail.
	 */
	private String purchaseUuid;

	/**
	 * Holds the user name; the tests count purchases with customer equal to that user.
	 */
	private String customer;

	/**
	 * The tests take the newest purchase by this time, so two purchases with the same time would
	 * tie.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date whenBought;

	public void setPurchaseUuid(String purchaseUuid) {
		this.purchaseUuid = purchaseUuid;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public void setWhenBought(Date whenBought) {
		this.whenBought = whenBought;
	}
}
