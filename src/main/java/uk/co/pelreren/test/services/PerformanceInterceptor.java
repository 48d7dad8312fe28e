/*
 * Times each intercepted call with nanoTime and prints milliseconds; if the call throws, nothing
 * is printed.
 */
package uk.co.pelreren.test.services;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

public class PerformanceInterceptor {

	@AroundInvoke
	public Object intercept(InvocationContext ctx) throws Exception{
		long start = System.nanoTime();
		final Object o = ctx.proceed();
		System.out.println("executed " + ctx.getMethod().getName() + " in " + ((System.nanoTime() - start) / 1000000d) + "ms");
		return o;
	}
	
}
