package app.json;

import java.io.IOException;

/**
 * Wraps a source and stores its IOException in the holder's c field before rethrowing.
 */
public class z extends f.j {
    public final A.a_2 b;

    public z(A.a_2 holder, f.z source) {
        super(source);
        this.b = holder;
    }

    // Remembers a failed read on the holder before rethrowing it.
    @Override
    public long a(f.e_2 sink, long byteCount) throws IOException {
        // Only IOException is recorded; other exceptions pass through and leave b.c unchanged.
        try {
            return a.a(sink, byteCount);
        } catch (IOException e) {
            this.b.c = e;
            throw e;
        }
    }
}
