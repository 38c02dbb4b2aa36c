/*
 * Holds the current step text and the error lines reported during it, copying both into lastStep
 * and lastOutput on a warning; debug messages are ignored.
 */
package unnamed;

public final class StepLog implements StepListener {
	String step = "";
	private String output = "";
	public String lastStep = "";
	public String lastOutput = "";


	public final void notifyInfo(String step) {
		this.step = "";
		output = "";

		if (step.startsWith("---> ")) {
			// Drops the five-character '---> ' marker.
			step = step.substring(5);
		}

		this.step = step;
	}


	public final void notifyWarning(String step) {
		lastStep = this.step;
		lastOutput = output;
	}


	public final void notifyError(String s) {
		if ((output == null) || (output.equals(""))) {
			output = s;
		}

		else {
			output += "\n" + s;
		}
	}


	public final void notifyDebug(String desc) {
	}
}
