/*
 * Checked exception type with a no-argument constructor and a message constructor.
 */
package fi.dalrenor.casiovektoriclient.internals;

public class ClientException extends Exception {
    public ClientException() {
        super();
    }

    public ClientException(String message) {
        super(message);
    }
}
