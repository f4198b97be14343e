package cat.aoc.scanner.bridge.util;

/**
 * Bloqueja el fil d'escaneig fins que la tasca allibera el latch.
 */
public class Latch {
	
	private boolean locked = false;
	
	public synchronized void lock() {
		locked = true;
	}
	
	public synchronized void release() {
		locked = false;
		notifyAll();
	}
	
	/**
	 * Returns at once unless lock() ran and release() has not; the loop waits again after spurious
	 * wakeups.
	 */
	public synchronized void await() throws InterruptedException {
		while (locked) {
			wait();
		}
	}

}
