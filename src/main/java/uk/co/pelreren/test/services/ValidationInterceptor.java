/*
 * Runs Bean Validation on every parameter of the intercepted call before it proceeds; if any has
 * violations, all are joined into one BusinessException and the target method never runs.
 */
package uk.co.pelreren.test.services;

import java.util.Set;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import uk.co.pelreren.test.BusinessException;

public class ValidationInterceptor {

	private Validator validator;

	/**
	 * Built once per interceptor instance and reused for every call.
	 */
	public ValidationInterceptor() {
		ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
		validator = factory.getValidator();	
	}
	
	@AroundInvoke
	public Object intercept(InvocationContext ctx) throws Exception {
		long start = System.nanoTime();
		String result = "";
		boolean hasValidationErrors = false;
		// Every parameter is checked before deciding, so the message lists each failing one on its
		// own line.
		for(Object o:  ctx.getParameters()) {
			Set<ConstraintViolation<Object>> vs = validator.validate(o);
			if(!vs.isEmpty()) {
				hasValidationErrors = true;
				result += "ValidationError: " + o + ": " + vs + "\r\n";
			}
		}
		System.out.println("validation completed on " + ctx.getMethod().getName() + " in " + ((System.nanoTime() - start) / 1000000d) + "ms. valid=" + (!hasValidationErrors));
		if(!hasValidationErrors) {
			return ctx.proceed();
		} else {
			throw new BusinessException(result);
		}
	}

}
