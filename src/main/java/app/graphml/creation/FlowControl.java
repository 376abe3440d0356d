package app.graphml.creation;

/**
 * Control flag of the dispatching loops; stays false.
 */
public final class FlowControl {
	public static boolean alternate = false;

	private FlowControl() {
	}
}
