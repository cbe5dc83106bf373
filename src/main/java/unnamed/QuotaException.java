/*
 * Pairs the failure message with a numeric code that callers branch on.
 */
package unnamed;

/**
 * A record store failure. code is -2 when the store is full, so the write may be retried after
 * freeing space, and -1 for every other failure.
 */
public class QuotaException extends Exception {
    public final int code;

    public QuotaException(String message, int code) {
        super(message);
        this.code = code;
    }
}
