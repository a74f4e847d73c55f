package gde.utils;

/**
 * Pauses the calling thread.
 */
public class WaitTimer {

	public static void delay(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			// keep the interrupt for the caller's loop to see
			Thread.currentThread().interrupt();
		}
	}
}
