/*
 * Abstract base that joins the RecordSink and BufferSource contracts and adds reset, buffer
 * polling and sink-overflow hooks.
 */
package tv.solvinia.mytvonline.exolib.source;

public abstract class BufferPipe implements RecordSink, BufferSource {
    public abstract void reset();
    public abstract void pollBuffer(int count);
    public abstract int pollToKeyframe();
    public abstract void setSinkOverflow(OnSinkOverflow onSinkOverflow);
}
