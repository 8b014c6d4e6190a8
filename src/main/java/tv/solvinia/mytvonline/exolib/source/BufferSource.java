/*
 * Readers call openSource to get a Source handle, then pass it back to readSource to copy bytes
 * into their own array; a read may be interrupted.
 */
package tv.solvinia.mytvonline.exolib.source;

import java.io.IOException;

public interface BufferSource {

    interface Source {
        int read(byte[] buffer, int offset, int length) throws IOException;
        void close() throws IOException;
    }

    Source openSource() throws IOException;

    int readSource(
            Source source,
            byte[] target,
            int offset,
            int size
    ) throws IOException, InterruptedException;
}
