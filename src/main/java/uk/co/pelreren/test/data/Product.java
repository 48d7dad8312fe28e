package uk.co.pelreren.test.data;

import javax.validation.constraints.Size;

/**
 * A product of the Zoo Pack, checked by ValidationInterceptor before its offer is asked for.
 */
public class Product {

	/**
	 * Bean Validation counts a null id as valid, so only ids longer than 30 characters fail.
	 */
	@Size(max = 30)
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
