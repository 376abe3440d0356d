package app.io;

/** Thrown when stored data does not have the expected format. */
public class FormatException extends java.io.IOException {
    public FormatException() {
        super();
    }

    public FormatException(String message) {
        super(message);
    }
}
