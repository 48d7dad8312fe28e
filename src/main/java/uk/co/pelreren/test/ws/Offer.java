package uk.co.pelreren.test.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for offer complex type: a price the partner offers for a product, bought or
 * cancelled by its offerId.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "offer", propOrder = {"offerId", "productId", "price"})
public class Offer {

    // With FIELD access the field names are the XML element names, and propOrder lists them, so
    // renaming a field means changing propOrder too.
    protected String offerId;
    protected String productId;
    // A primitive, so an offer whose reply carries no price reads as 0.0.
    protected double price;

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

}
