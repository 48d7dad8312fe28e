/*
 * Checked exception whose message reports a failed business step to callers.
 */
package uk.co.pelreren.test;

public class BusinessException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public BusinessException(String msg) {
		super(msg);
	}

}
