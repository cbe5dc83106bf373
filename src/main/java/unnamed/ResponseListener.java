package unnamed;

/** Receives the answer to a DataSource request, on the request's own thread. */
public interface ResponseListener {
    /** source is read from here; DataSource.isError tells a failed request. */
    void onLoaded(DataSource source);
}
