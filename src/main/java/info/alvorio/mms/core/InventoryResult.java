/*
 * The outcome of an inventory call: a response code, where only 0 counts as success, and a
 * message.
 */
package info.alvorio.mms.core;

public class InventoryResult {
	final int response;
	final String message;

	public InventoryResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	@Override
	public String toString() {
		return "InventoryResult:" + response + " " + message;
	}
}
