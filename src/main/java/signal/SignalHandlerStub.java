/*
 * Implements the JDK-internal sun.misc.SignalHandler interface with a handle method that takes no
 * action.
 */
package signal;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public final class SignalHandlerStub implements SignalHandler {

	/**
	 * Receives each delivered Signal and returns at once, discarding it.
	 */
	@Override
	public void handle(Signal signal) {
	}

}
