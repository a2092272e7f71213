/*
 * Media3 data source that binds a UDP socket to the host and port in the DataSpec URI and returns
 * the received datagrams as a byte stream. open binds the socket and signals transfer start. read
 * receives a new datagram into a single 64 KiB buffer only after the previous one has been fully
 * handed out, and reports each chunk to the transfer listener. close releases the socket and
 * signals transfer end.
 */
package velsarex.digital.signage.view_data_source;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class UdpDataSource implements DataSource {

    private static final int UDP_MAX_PACKET_SIZE = 65536;

    private final byte[] buffer;
    private final DatagramPacket packet;
    private Uri uri;
    private InetSocketAddress address;
    private DatagramSocket socket;
    private boolean opened;
    private TransferListener listener;
    private DataSpec dataSpec;
    private int packetRemaining;

    public UdpDataSource() {
        // 65536 bytes holds any UDP datagram, so packets are never truncated.
        buffer = new byte[UDP_MAX_PACKET_SIZE];
        packet = new DatagramPacket(buffer, UDP_MAX_PACKET_SIZE);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        uri = dataSpec.uri;
        address = new InetSocketAddress(uri.getHost(), uri.getPort());
        // The socket is created unbound so that address reuse can be turned on before bind.
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        try {
            socket.bind(address);
        } catch (IOException e) {
            // The socket is closed before rethrowing so a failed open does not leave it open.
            socket.close();
            throw e;
        }
        packetRemaining = 0;
        opened = true;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec, false);
        }
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // After close, or before open, reads report end of input instead of touching the null
        // socket.
        if (!opened) {
            return C.RESULT_END_OF_INPUT;
        }

        if (packetRemaining == 0) {
            // No timeout is set, so this call blocks until a datagram arrives or the socket is
            // closed.
            socket.receive(packet);
            packetRemaining = packet.getLength();
        }
        // For a 1316-byte packet read with readLength 1000, the first call copies offsets 0 to 999
        // and leaves 316, and the second starts at offset 1000.
        int packetOffset = packet.getLength() - packetRemaining;
        int read = Math.min(packetRemaining, Math.max(readLength, 0));
        System.arraycopy(this.buffer, packetOffset, buffer, offset, read);
        packetRemaining -= read;

        if (listener != null) {
            listener.onBytesTransferred(this, dataSpec, true, read);
        }

        return read;
    }

    @Nullable
    @Override
    public Uri getUri() {
        Log.e("videoStreamUrl uri", String.valueOf(uri));

        return uri;
    }

    @Override
    public void close() {
        // The opened flag makes repeated close calls harmless and ensures onTransferEnd fires once
        // per open.
        if (opened) {
            opened = false;
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (listener != null) {
                listener.onTransferEnd(this, dataSpec, false);
            }
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        listener = transferListener;
    }
}
