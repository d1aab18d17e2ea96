package org.garvoro.json;

/**
 *  Thrown when the parser meets input it cannot read,
 *  with the line and column where that happened.
 */
public class JsonParseException extends RuntimeException {

    /**
     * The position is appended to the message, so callers can match either its start or its end.
     */
    public JsonParseException( String message, int line, int column ) {
        super( message + " at line " + line + ", column " + column );
    }
}
