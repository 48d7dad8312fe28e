/*
 * JPA entity with one row per offer exchange, keyed by a provider-generated uid and grouped by
 * purchaseUuid. The text status is set and read, while productId, price, sender, timeTaken and
 * whenSent are write-only here. Code reading a row back can see only its uid, purchaseUuid,
 * offerId and status.
 */
package uk.co.pelreren.test.data;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One exchange with the partner pricing system: an offer and what became of it.
 */
@Entity
public class CommsLog {

	/**
	 * The provider assigns this when the entity is persisted or flushed, so a new object has null
	 * until then.
	 */
	@Id
	@GeneratedValue
	private Long uid;

	/**
	 * Shared by every row written for one purchase; ZooShopTest asserts this for the three rows of
	 * a buy.
	 */
	private String purchaseUuid;

	private String offerId;

	private String productId;

	private double price;

	private String sender;

	/**
	 * a CommsStatus name.
	 */
	private String status;

	private int timeTaken;

	/**
	 * Stored with date and time of day, not the date alone.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date whenSent;

	public Long getUid() {
		return uid;
	}

	public String getPurchaseUuid() {
		return purchaseUuid;
	}

	public void setPurchaseUuid(String purchaseUuid) {
		this.purchaseUuid = purchaseUuid;
	}

	public String getOfferId() {
		return offerId;
	}

	public void setOfferId(String offerId) {
		this.offerId = offerId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTimeTaken(int timeTaken) {
		this.timeTaken = timeTaken;
	}

	public void setWhenSent(Date whenSent) {
		this.whenSent = whenSent;
	}
}
