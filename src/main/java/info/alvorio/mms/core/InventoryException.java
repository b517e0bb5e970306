/*
 * A checked exception carrying an InventoryResult, whose toString becomes the message.
 */
package info.alvorio.mms.core;

public class InventoryException extends Exception {
	final InventoryResult result;

	public InventoryException(InventoryResult result) {
		super(result.toString());
		this.result = result;
	}

	public InventoryResult getResult() {
		return result;
	}
}
