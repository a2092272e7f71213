/*
 * Media3 data source that receives multicast RTP datagrams and passes on their payloads. The
 * constructor joins the multicast group and sets up the socket; open does nothing and reports an
 * unknown length. Each read either continues the current packet or receives a new one into the
 * shared buffer, skips the 12-byte RTP fixed header, and copies the payload in pieces through
 * copyPayload. packetLength and packetRemaining together track the position inside the current
 * packet. A receive error, including a 100 ms timeout, rebuilds the socket through reconnect.
 */
package velsarex.digital.signage.view_data_source;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class RtpDataSource extends BaseDataSource {

    private MulticastSocket socket;
    private InetAddress group;
    private String url;
    private int packetLength;
    private byte[] buffer;
    private int bufferSize;
    private int packetRemaining;

    public RtpDataSource(String ipAddress, String port, int bufferSize, byte[] buffer) {
        // Passing true marks this source as network-based for Media3 transfer reporting.
        super(true);
        try {
            this.url = "rtp://" + ipAddress + ":" + port;
            this.bufferSize = bufferSize;
            this.buffer = buffer;
            socket = new MulticastSocket(Integer.parseInt(port));
            group = InetAddress.getByName(ipAddress);
            socket.joinGroup(group);
            socket.setReceiveBufferSize(bufferSize);
            socket.setSendBufferSize(bufferSize);
            socket.setLoopbackMode(true);
            socket.setBroadcast(true);
            socket.setReuseAddress(true);
            // With this timeout, receive throws SocketTimeoutException after 100 ms with no
            // packet. read catches it, reconnects and returns 0.
            socket.setSoTimeout(100);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {

        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] data, int offset, int readLength) throws IOException {
        if (packetRemaining > 0) {
            return copyPayload(data, offset, readLength);
        }
        // The caller-supplied buffer must fit a whole datagram, because DatagramPacket drops any
        // bytes beyond its length.
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        try {
            socket.receive(packet);

            packetLength = packet.getLength();
            SentryLogcatAdapter.e("Buffer", String.valueOf(packetLength));
            if (packetLength > 0) {
                // The first 12 bytes are the fixed RTP header. A 1328-byte packet gives 1316
                // payload bytes, and the first copy starts at offset 1328 - 1316 = 12.
                packetRemaining = Math.max(packetLength - 12, 0);
                return copyPayload(data, offset, readLength);
            }
            return C.RESULT_END_OF_INPUT;

        } catch (IOException e) {
            e.printStackTrace();
            reconnect();
        }
        return 0;
    }

    private int copyPayload(byte[] data, int offset, int readLength) {
        // The read offset is packetLength - packetRemaining. With 1316 bytes remaining and
        // readLength 500, the first call copies from offset 12 and leaves 816, and the next call
        // copies from 512.
        int length = Math.min(packetRemaining, Math.max(readLength, 0));
        System.arraycopy(buffer, packetLength - packetRemaining, data, offset, length);
        packetRemaining -= length;
        return length;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return Uri.parse(url);
    }

    @Override
    public void close() throws IOException {
        // reconnect runs first, so the group is left on a freshly created socket and then that
        // socket is closed.
        reconnect();
        socket.leaveGroup(group);
        socket.close();
    }

    private void reconnect() throws IOException {
        packetRemaining = 0;
        socket.close();
        String[] ipAndPort = url.split(":"); // index 2 holds the port
        socket = new MulticastSocket(Integer.parseInt(ipAndPort[2]));
        socket.joinGroup(group);
        socket.setReceiveBufferSize(bufferSize);
        socket.setSendBufferSize(bufferSize);
        socket.setLoopbackMode(true);
        socket.setBroadcast(true);
        socket.setReuseAddress(true);
        socket.setSoTimeout(100);
    }
}
