/*
 * Checked exception that carries the HTTP status code of a failed request together with an
 * optional message and cause. Every constructor overwrites the code, so the field's initial 200 is
 * never what getResponseCode returns.
 */
package fi.dalrenor.vektoriapi;

/**
 * Exception containing http response code from failed request.
 *
 */
public class RequestException extends Exception {

    private int code = 200;

    public RequestException(int statusCode) {
        super();
        this.code = statusCode;
    }

    public RequestException(int statusCode, String message) {
        super(message);
        this.code = statusCode;
    }

    public RequestException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.code = statusCode;
    }

    public RequestException(int statusCode, Throwable cause) {
        super(cause);
        this.code = statusCode;
    }

    /**
     * Returns the status code passed to whichever constructor was used.
     */
    public int getResponseCode() {
        return this.code;
    }
}
