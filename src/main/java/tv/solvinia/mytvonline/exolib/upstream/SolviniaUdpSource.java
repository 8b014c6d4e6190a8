/*
 * Reads a UDP or multicast stream for ExoPlayer: open binds a socket to the host and port of the
 * DataSpec uri, joining the group when the address is multicast, and read hands out one received
 * datagram at a time. A datagram is received into packetBuffer only when pendingBytes is zero,
 * then copied out over as many read calls as the caller's lengths need, so no read ever spans two
 * datagrams. close leaves the group, closes the socket and clears the pending count, and transfer
 * events are reported between a completed open and close.
 */
package tv.solvinia.mytvonline.exolib.upstream;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.UdpDataSource;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public class SolviniaUdpSource extends BaseDataSource {
    public static final class UdpDataSourceException extends IOException {
        public UdpDataSourceException(IOException cause) {
            super(cause);
        }
    }

    public static final class UdpDataSourceFactory implements DataSource.Factory {
        @Override
        public DataSource createDataSource() {
            // Creates ExoPlayer's own UdpDataSource, not this class, with a 67584-byte maximum
            // packet and a 4000 ms timeout.
            return new UdpDataSource(67584, 4000);
        }
    }

    /**
     * 35 × 188 bytes; DatagramPacket truncates longer datagrams to the buffer size.
     */
    public static final int DEFAULT_MAX_PACKET_SIZE = 6580;
    public static final int DEFAULT_RECV_BUF_SIZE = 1024 * 1024;
    public static final int DEFAULT_SOCKET_TIMEOUT_MILLIS = 8000;

    public final DatagramPacket packet;
    public final int timeoutMillis;
    public final byte[] packetBuffer;

    public Uri uri;
    public DataSpec dataSpec;
    public MulticastSocket multicastSocket;
    public DatagramSocket socket;
    public InetAddress address;
    public InetSocketAddress socketAddress;
    public boolean opened;
    /**
     * Bytes of the last datagram not yet returned; they sit at the end of the received part of
     * packetBuffer.
     */
    public int pendingBytes;

    public SolviniaUdpSource() {
        this(DEFAULT_MAX_PACKET_SIZE, DEFAULT_SOCKET_TIMEOUT_MILLIS);
    }

    public SolviniaUdpSource(int packetsize, int timeoutMillis) {
        super(/* isNetwork= */ true);
        this.timeoutMillis = timeoutMillis;
        packetBuffer = new byte[packetsize];
        // The packet is reused for every receive and always targets packetBuffer.
        packet = new DatagramPacket(packetBuffer, 0, packetsize);
    }

    @Override
    public void close() throws IOException {
        uri = null;
        if (multicastSocket != null) {
            // Leaving the group is best effort; multicastSocket is the same object as socket,
            // which is closed just below.
            try { multicastSocket.leaveGroup(address); } catch (IOException e) {}
            multicastSocket = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
        Log.i("SolviniaExo", "SolviniaUdp: on Close");
        address = null;
        socketAddress = null;
        // Cleared so that the first read after a reopen receives a fresh datagram instead of
        // returning old bytes.
        pendingBytes = 0;
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Log.i("SolviniaExo", "SolviniaUdp: open " + dataSpec.toString());
        uri = dataSpec.uri;
        String host = uri.getHost();
        int port = uri.getPort();

        this.dataSpec = dataSpec;
        transferInitializing(dataSpec);
        try {
            address = InetAddress.getByName(host);
            socketAddress = new InetSocketAddress(address, port);
            if (address.isMulticastAddress()) {
                multicastSocket = new MulticastSocket(socketAddress);
                multicastSocket.joinGroup(address);
                socket = multicastSocket;
            } else {
                socket = new DatagramSocket(socketAddress);
            }
        } catch (IOException e) {
            throw new UdpDataSource.UdpDataSourceException(e, dataSpec);
        }

        try {
            socket.setSoTimeout(timeoutMillis);
            socket.setReceiveBufferSize(DEFAULT_RECV_BUF_SIZE);
            socket.setReuseAddress(true);
        } catch (SocketException e) {
            throw new UdpDataSource.UdpDataSourceException(e, dataSpec);
        }

        opened = true;
        transferStarted(dataSpec);
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (pendingBytes == 0) {
            try {
                // Waits until a datagram arrives or timeoutMillis passes; a timeout surfaces as
                // the wrapped exception below.
                socket.receive(packet);
            } catch (IOException e) {
                throw new UdpDataSource.UdpDataSourceException(e, dataSpec);
            }
            pendingBytes = packet.getLength();
            bytesTransferred(pendingBytes);
        }

        // Example: reading a 1316-byte datagram with readLength 1000 returns 1000 bytes from
        // offset 0 and leaves 316. The next read starts at 1316 − 316 = 1000 and returns the
        // remaining 316, and the read after that receives again.
        int packetOffset = packet.getLength() - pendingBytes;
        int bytesToRead = Math.min(pendingBytes, readLength);
        System.arraycopy(packetBuffer, packetOffset, buffer, offset, bytesToRead);
        pendingBytes -= bytesToRead;
        return bytesToRead;
    }
}
