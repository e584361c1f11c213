/*
 * Wraps one mode name; Builder makes one per mode element.
 */
package model.app;

public class Mode {
	private String mode;

	public Mode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}
}
