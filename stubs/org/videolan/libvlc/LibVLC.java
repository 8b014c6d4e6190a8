// Stand-in for libVLC's LibVLC (org.videolan.libvlc): the native engine cannot load here, so this only keeps its options.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void setUserAgent(String name, String http) {
    }

    public void release() {
    }
}
