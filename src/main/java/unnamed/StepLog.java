package unnamed;

public final class StepLog implements StepListener {
	String step = "";
	private String output = "";
	public String lastStep = "";
	public String lastOutput = "";


	public final void setStep(String step) {
		this.step = "";
		output = "";

		if (step.startsWith("---> ")) {
			step = step.substring(5);
		}

		this.step = step;
	}


	public final void endStep(String step) {
		lastStep = this.step;
		lastOutput = output;
	}


	public final void appendOutput(String s) {
		if ((output == null) || (output.equals(""))) {
			output = s;
		}

		else {
			output += "\n" + s;
		}
	}


	public final void onComplete(String desc) {
	}
}
