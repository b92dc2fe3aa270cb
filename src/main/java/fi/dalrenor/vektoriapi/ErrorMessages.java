package fi.dalrenor.vektoriapi;

/**
 * Common constants for error messages returned to library user.
 */
public class ErrorMessages {

    /**
     * Shared text, so every use reports the same message.
     */
    public static final String NOT_INITIALIZED = "Not initialized";

}
