// Part of the local server stand-in: the TS of one broadcast service, sent as UDP datagrams as the box's TS filter sends it.
package standin.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * TsMedia's program with the PAT and PMT naming the service (transport stream id, service id as the
 * program number) and the continuity counters running on from piece to piece, made a second at a time
 * on the clock and sent in datagrams of seven packets to host:port, spread over the second, until closed.
 */
public final class ServiceTs implements Closeable {
    private final Thread mThread;
    private volatile boolean mClosed;

    public ServiceTs(int tsId, int serviceId, String host, int port) {
        InetSocketAddress to = new InetSocketAddress(host, port);
        mThread = new Thread(() -> send(tsId, serviceId, to), "standin-ts-" + port);
        mThread.setDaemon(true);
        mThread.start();
    }

    private void send(int tsId, int serviceId, InetSocketAddress to) {
        int[] counters = new int[0x2000];
        int pmtPid = -1;
        try (DatagramSocket socket = new DatagramSocket()) {
            for (long second = System.currentTimeMillis() / 1000; !mClosed; second++) {
                byte[] ts = TsMedia.generate(second, 1);
                for (int i = 0; i < ts.length; i += 188) {
                    int pid = (ts[i + 1] & 0x1F) << 8 | ts[i + 2] & 0xFF;
                    ts[i + 3] = (byte) (ts[i + 3] & 0xF0 | counters[pid]++ & 0x0F);
                    // the section after the adaptation field and the pointer field
                    int at = i + ((ts[i + 3] & 0x20) != 0 ? 5 + (ts[i + 4] & 0xFF) : 4) + 1;
                    if (pid == 0) {
                        pmtPid = (ts[at + 10] & 0x1F) << 8 | ts[at + 11] & 0xFF;
                        renumber(ts, at, tsId, serviceId);
                    } else if (pid == pmtPid) {
                        renumber(ts, at, serviceId, -1);
                    }
                }
                for (int i = 0; i < ts.length && !mClosed; i += 7 * 188) {
                    // spread over the second, as the box's filter sends the TS as it comes
                    Thread.sleep(Math.max(0, second * 1000 + 1000L * i / ts.length - System.currentTimeMillis()));
                    socket.send(new DatagramPacket(ts, i, Math.min(7 * 188, ts.length - i), to));
                }
                Thread.sleep(Math.max(0, (second + 1) * 1000 - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException e) {
            // closed, or nothing to send to
        }
    }

    /** Sets the section's table id extension (and a PAT's first program number) and its CRC. */
    private static void renumber(byte[] ts, int at, int extension, int program) {
        int end = at + 3 + ((ts[at + 1] & 0x0F) << 8 | ts[at + 2] & 0xFF) - 4;
        ts[at + 3] = (byte) (extension >> 8);
        ts[at + 4] = (byte) extension;
        if (program >= 0) {
            ts[at + 8] = (byte) (program >> 8);
            ts[at + 9] = (byte) program;
        }
        int crc = 0xFFFFFFFF;
        for (int i = at; i < end; i++) {
            crc ^= (ts[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        for (int i = 0; i < 4; i++) {
            ts[end + i] = (byte) (crc >> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        mClosed = true;
        mThread.interrupt();
    }
}
