/*
 * Stand-in for the script engine's base class of an iterating virtual-user script, written for
 * this project from the calls in script.java: databanks and step timing, both kept in the
 * ScriptContext that the engine's start hands over.
 */
package oracle.oats.scripting.modules.basic.api;

import java.io.IOException;

public abstract class IteratingVUserScript {
	private ScriptContext context;

	public void setContext(ScriptContext context) {
		this.context = context;
	}

	public abstract void initialize() throws Exception;

	public abstract void run() throws Exception;

	public abstract void finish() throws Exception;

	public Databank getDatabank(String name) throws IOException {
		return context.databank(name);
	}

	/**
	 * Waits delay milliseconds, then times the step until endStep.
	 */
	public void beginStep(String name, int delay) throws InterruptedException {
		Thread.sleep(delay);
		context.beginStep(name);
	}

	public void endStep() {
		context.endStep();
	}
}
