package tv.solvinia.mytvonline.exolib.util;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * DataSource 객체 하나를 share하고 싶을 때 이 Factory 클래스를 사용 한다. 항상 같은 dataSource를 리턴한다.
 */
public class ProxyDataSourceFactory implements DataSource.Factory {
    public final DataSource dataSource;

    public ProxyDataSourceFactory(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public DataSource createDataSource() {
        return dataSource;
    }
}
