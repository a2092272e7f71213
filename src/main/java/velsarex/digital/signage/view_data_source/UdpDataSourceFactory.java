/*
 * Gives Media3 a new UdpDataSource on each request, so every source has its own buffer and socket.
 */
package velsarex.digital.signage.view_data_source;

import androidx.media3.datasource.DataSource;

public class UdpDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new UdpDataSource();
    }
}
