/*
 * Checked exception with the four usual constructor forms, each passing its message and/or cause
 * straight to Exception.
 */
package fi.dalrenor.vektoriapi;

/**
 * Exception class for limitations in operations.
 */
public class VektoriException extends Exception {

    public VektoriException() {
        super();
    }

    public VektoriException(Throwable ex) {
        super(ex);
    }

    public VektoriException(String what) {
        super(what);
    }

    public VektoriException(String what, Throwable cause) {
        super(what, cause);
    }

}
