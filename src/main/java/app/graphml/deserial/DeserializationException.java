package app.graphml.deserial;

import java.io.IOException;

/**
 * An exception thrown during reading of a graph document.
 */
public class DeserializationException extends IOException {
	public static int instanceCount;

	/**
	 * Creates a new instance of DeserializationException without detail message.
	 */
	public DeserializationException() {
		super();
	}

	/**
	 * Constructs an instance of DeserializationException with the
	 * specified detail message.
	 * @param msg the detail message.
	 */
	public DeserializationException( String msg ) {
		super(msg);
	}

	public DeserializationException( String msg, Throwable cause ) {
		// The cause is attached with initCause after super(msg). The message is not derived from
		// the cause.
		super(msg);
		initCause(cause);
	}
}
