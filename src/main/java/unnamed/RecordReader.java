package unnamed;

import java.io.IOException;

/** A source of answer strings, read one at a time. */
public interface RecordReader {
    /** The next string as sent; EOFException at the end, never null. */
    String readText() throws IOException;
}
