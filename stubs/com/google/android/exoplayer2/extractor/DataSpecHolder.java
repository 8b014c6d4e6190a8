// Stand-in for the forked ExoPlayer: out-parameter of Extractor.read for a reopen with another DataSpec.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.upstream.DataSpec;

public final class DataSpecHolder {

    public DataSpec dataspec;

    public DataSpecHolder() {}
}
