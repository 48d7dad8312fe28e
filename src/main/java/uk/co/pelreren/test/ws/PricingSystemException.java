package uk.co.pelreren.test.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the PricingSystemException fault bean; the fault's message travels as its
 * faultstring.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PricingSystemException")
public class PricingSystemException {
}
