package tv.solvinia.mytvonline.exolib.upstream;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Creates a SolviniaUdpSource with 6580-byte packets and an 8000 ms timeout.
 */
public class SolviniaUdpSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new tv.solvinia.mytvonline.exolib.upstream.SolviniaUdpSource(
                SolviniaUdpSource.DEFAULT_MAX_PACKET_SIZE, SolviniaUdpSource.DEFAULT_SOCKET_TIMEOUT_MILLIS);
    }
}
