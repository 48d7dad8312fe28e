/*
 * Local view through which callers pass a command to execute.
 */
package uk.co.pelreren.test.services;

import javax.ejb.Local;

import uk.co.pelreren.test.BusinessException;

@Local
public interface OrchestrationBeanLocal {
	
	public String execute(String command)throws BusinessException;

}
