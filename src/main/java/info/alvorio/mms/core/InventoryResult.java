package info.alvorio.mms.core;

public class InventoryResult {
	final int response;
	final String message;

	public InventoryResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	@Override
	public String toString() {
		return "InventoryResult:" + response + " " + message;
	}
}
