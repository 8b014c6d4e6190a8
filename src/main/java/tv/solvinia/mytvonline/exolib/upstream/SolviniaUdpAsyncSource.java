/*
 * Receives UDP or multicast datagrams on shared background threads and delivers them to each open
 * source through the source's own 8 MiB RingBufferPipe. open hands that pipe to
 * RecvThread.connect, which attaches it to a running receiver bound to the same host and port, or
 * else creates, binds and starts a new receiver. The receiver copies every datagram into each
 * attached pipe, and read drains the pipe through readSource. close only detaches the pipe, so a
 * receiver lives on until a later connect finds it without clients or its own loop ends on a
 * socket error or timeout. Both connect and a receiver's exit path change the registry under the
 * RecvThread class lock.
 */
package tv.solvinia.mytvonline.exolib.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import tv.solvinia.mytvonline.exolib.source.RingBufferPipe;
import tv.solvinia.mytvonline.exolib.util.Logger;

public class SolviniaUdpAsyncSource extends BaseDataSource {
    public static final Logger logger = new Logger("SolviniaExo", "multicast", false, 3);

    /**
     * Receive buffer size, 28 × 188 bytes; DatagramPacket truncates any longer datagram to this
     * size.
     */
    public static final int DEFAULT_MAX_PACKET_SIZE = 5264;
    /**
     * A receive that waits this long throws SocketTimeoutException, which is an IOException and so
     * ends the receiver loop.
     */
    public static final int DEFAULT_SOCKET_TIMEOUT_MILLIS = 8000;

    public static final int RECV_BUF_SIZE = 512 * 1024;

    public static final class SolviniaUdpSourceException extends IOException {
        public SolviniaUdpSourceException(IOException cause) {
            super(cause);
        }
    }


    public Uri uri;
    public RecvThread.RThread recvThread;
    public boolean opened;

    public final RingBufferPipe ringBuffer;

    public SolviniaUdpAsyncSource() {
        super(true);
        // One pipe per source, reused across opens; the receiver's client list adds and removes it
        // by this identity.
        ringBuffer = new RingBufferPipe(8 * 1024 * 1024);
    }

    @Override
    public void close() throws IOException {
        // Detaching only removes this pipe from the receiver's clients; recvThread keeps its
        // reference, and the sockets stay open until connect releases the receiver or the receiver
        // stops.
        if (recvThread != null) recvThread.disconnect(ringBuffer);
        uri = null;

        // transferEnded pairs with the transferStarted of a completed open, so it is skipped when
        // open never finished.
        if (opened) {
            opened = false;
            transferEnded();
        }

        logger.i("close source");
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String host = uri.getHost();
        int port = uri.getPort();

        transferInitializing(dataSpec);
        // If connect throws, opened stays false and transferStarted is never reported.
        recvThread = RecvThread.connect(ringBuffer, host, port);
        opened = true;

        transferStarted(dataSpec);
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        // A zero-length request returns at once without touching the pipe.
        if (length == 0) return 0;

        try {
            // The InterruptedException that readSource declares is rethrown below as an
            // IOException subclass.
            return ringBuffer.readSource(null, target, offset, length);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new SolviniaUdpSourceException(new IOException("Interrupted."));
        }
    }

    public static class RecvThread {
        /**
         * Lazily created registry that holds the live receivers; code reaches it under the
         * RecvThread.class lock.
         */
        public static RecvThread instance;

        public final ArrayList<RThread> threads = new ArrayList<>();

        /** Shares one receiver thread per host and port; receivers left without clients are released. */
        public static synchronized RThread connect(RingBufferPipe rp, String host, int port) throws IOException {
            // Being static synchronized, this method locks RecvThread.class, the same monitor that
            // run takes when a receiver removes itself, so the two never change the list at the
            // same time.
            if (instance == null) instance = new RecvThread();

            RThread thread = null;
            for (RThread t : instance.threads) {
                if (t.match(host, port)) {
                    thread = t;
                    t.addClient(rp);
                    break;
                }
            }
            // With no match, create binds and starts the receiver before it joins the registry, so
            // a bind failure throws out of connect and leaves the registry unchanged.
            if (thread == null) {
                thread = new RThread(host, port);
                thread.addClient(rp);
                thread.create();
                instance.threads.add(thread);
            }

            // The sweep runs after the new client was added, so the returned receiver always has
            // at least one client and is never removed here. Closing a removed receiver's socket
            // makes its blocked receive throw SocketException, which ends that receiver's loop.
            Iterator<RThread> it = instance.threads.iterator();
            while (it.hasNext()) {
                RThread t = it.next();
                if (t.recycle()) {
                    t.closeSockets();
                    t.address = null;
                    t.socketAddress = null;
                    it.remove();
                }
            }
            return thread;
        }

        public static class RThread extends Thread {
            /**
             * Volatile because exit sets it from another thread while run reads it.
             */
            public volatile boolean exiting;
            public boolean running;

            public final String host;
            public final int port;

            public InetAddress address;
            public InetSocketAddress socketAddress;
            public MulticastSocket multicastSocket;
            public DatagramSocket socket;
            public byte[] buffer;
            public DatagramPacket packet;

            /**
             * Pipes fed by this receiver; every access holds the list's own lock.
             */
            public final ArrayList<RingBufferPipe> clients = new ArrayList<>();

            /**
             * Counts every received byte, including the datagram that arrives after exiting was
             * set.
             */
            public int receivedBytes;

            public RThread(String host, int port) {
                super();
                exiting = false;
                this.host = host;
                this.port = port;
            }

            public void addClient(RingBufferPipe rp) {
                synchronized (clients) {
                    clients.add(rp);
                }
            }

            /**
             * Resolves the host, then joins the group when the address is multicast and otherwise
             * binds a plain DatagramSocket. On any failure the sockets opened so far are closed
             * before the exception is wrapped, and the thread starts only when every step
             * succeeded.
             */
            public void create() throws SolviniaUdpSourceException {
                try {
                    address = InetAddress.getByName(host);
                    socketAddress = new InetSocketAddress(address, port);
                    if (address.isMulticastAddress()) {
                        logger.i("open Multicast");
                        multicastSocket = new MulticastSocket(socketAddress);
                        multicastSocket.joinGroup(address);
                        socket = multicastSocket;
                    } else {
                        logger.i("open UDP");
                        socket = new DatagramSocket(socketAddress);
                    }
                } catch (IOException e) {
                    closeSockets();
                    throw new SolviniaUdpSourceException(e);
                }

                try {
                    socket.setSoTimeout(DEFAULT_SOCKET_TIMEOUT_MILLIS);
                    socket.setReceiveBufferSize(RECV_BUF_SIZE);
                    socket.setReuseAddress(true);
                } catch (SocketException e) {
                    closeSockets();
                    throw new SolviniaUdpSourceException(e);
                }

                this.start();
            }

            public void disconnect(RingBufferPipe rp) {
                synchronized (clients) {
                    clients.remove(rp);
                }
            }

            private void closeSockets() {
                if (multicastSocket != null) {
                    // Errors from leaving the group are ignored so that the socket is still
                    // closed.
                    try { multicastSocket.leaveGroup(address); } catch (IOException e) {}
                    multicastSocket.close();
                    multicastSocket = null;
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }

            /**
             * True when no pipe is attached; connect uses it to decide which receivers to release.
             */
            public boolean recycle() {
                synchronized (clients) {
                    return clients.isEmpty();
                }
            }

            public boolean match(String host, int port) {
                return this.host.equals(host) && this.port == port;
            }

            public void exit() {
                exiting = true;
                interrupt();
            }

            @Override
            public void run() {
                running = true;
                logger.i("start RecvThread");
                buffer = new byte[DEFAULT_MAX_PACKET_SIZE];
                packet = new DatagramPacket(buffer, 0, buffer.length);

                while (running) {
                    try {
                        socket.receive(packet);
                        receivedBytes += packet.getLength();
                        // exiting is checked only after receive returns, so the datagram just
                        // received is dropped rather than delivered.
                        if (exiting) break;

                        // Wraps only the received length; the next receive overwrites buffer, but
                        // that happens only after every writeSink call below has returned.
                        ByteBuffer b = ByteBuffer.wrap(buffer, 0, packet.getLength());
                        RingBufferPipe[] targets;
                        // Copying the client list under its lock lets the writes run without
                        // holding it, so a slow pipe does not block addClient or disconnect.
                        synchronized (clients) {
                            targets = clients.toArray(new RingBufferPipe[0]);
                        }
                        for (RingBufferPipe r : targets) {
                            r.writeSink(b, 0);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                logger.i("end RecvThread");
                running = false;
                // Once this receiver is removed under the class lock, later connect calls no
                // longer match it. If the sweep already removed it, the removal changes nothing
                // and closeSockets skips the already-null sockets.
                synchronized (RecvThread.class) {
                    instance.threads.remove(this);
                    closeSockets();
                }
            }
        }
    }
}
