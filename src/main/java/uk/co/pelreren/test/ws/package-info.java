/**
 * Sets the service's XML namespace as the default for this package's JAXB types.
 */
@XmlSchema(namespace = "http://ws.test.pelreren.co.uk/")
package uk.co.pelreren.test.ws;

import javax.xml.bind.annotation.XmlSchema;
