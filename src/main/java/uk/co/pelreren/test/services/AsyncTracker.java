package uk.co.pelreren.test.services;

import java.util.List;
import java.util.concurrent.Future;

public class AsyncTracker<T> {

	/**
	 * Busy-polls every 50 ms until no future is still running; an empty list still sleeps once
	 * before returning. Interruption is swallowed, so the loop cannot be stopped that way.
	 */
	public void waitForCompletion(List<Future<T>> results) {
		boolean allFinished = false;
		while(!allFinished) {
			allFinished = true;
			for(Future<T> result : results){
				if(!result.isDone() && !result.isCancelled()) {
					// so far so good, but there is at least one incomplete...
					allFinished = false;
					break;
				}
			}
			try{
				Thread.sleep(50);
			}catch(InterruptedException e) {
				// doesnt matter, we're simplifying things here.
			}
		}
	}
}
