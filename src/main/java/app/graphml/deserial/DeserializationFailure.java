package app.graphml.deserial;

/**
 * An exception thrown when a node could not be deserialized.
 */
public class DeserializationFailure extends DeserializationException {

	/**
	 * Creates a new instance of DeserializationFailure without detail message.
	 */
	public DeserializationFailure() {
		super();
	}

	/**
	 * Constructs an instance of DeserializationFailure with the
	 * specified detail message.
	 * @param msg the detail message.
	 */
	public DeserializationFailure( String msg ) {
		super(msg);
	}

	/**
	 * Here the cause must be an Exception, which is narrower than the Throwable the parent
	 * accepts.
	 */
	public DeserializationFailure( String msg, Exception cause ) {
		super(msg, cause);
	}
}
