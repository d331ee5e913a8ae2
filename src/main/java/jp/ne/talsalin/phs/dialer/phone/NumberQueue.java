package jp.ne.talsalin.phs.dialer.phone;

import java.util.ArrayList;
import java.util.List;

/**
 * This class queue numbers to call.
 */
public class NumberQueue {
	
	// current number to call
	private String currentNumber = "";
	// queue of numbers to call subsequently
	private List queue = null;
	
	/**
	 * Constructor.
	 */
	public NumberQueue() {
		queue = new ArrayList();
	}
	
	/**
	 * Returns the current number to call.
	 */
	public String getCurrentNumber() {
		return currentNumber;
	}
	/**
	 * Sets the current number to call.
	 * @param currentNumber
	 */
	public void setCurrentNumber(String currentNumber) {
		this.currentNumber = currentNumber;
	}
	/**
	 * Gets the number to call subsequently from queue and removes from queue.
	 */
	public String poll() {
		// An empty queue returns null, so callers can poll until null.
		if (queue.size() == 0) {
			return null;
		} else {
			String returned = (String) queue.get(0);
			// Removing index 0 keeps first-in, first-out order.
			queue.remove(0);
			return returned;
		}
	}
	/**
	 * Add a number to the queue.
	 * @param number
	 */
	public void enqueue(String number) {
		// Null numbers are dropped, so a null from poll only ever means the queue is empty.
		if (number != null) {
			queue.add(number);
		}
	}
	/**
	 * Returns the number of queues.
	 */
	public int size() {
		return queue.size();
	}
	
}
