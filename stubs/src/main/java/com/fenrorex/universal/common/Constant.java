// Stand-in for the maker's com.fenrorex.universal.common.Constant: paths on the device's external storage and the text encoding.
package com.fenrorex.universal.common;

import android.os.Environment;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Constant {
    /** {external storage}/universal */
    public static final String PATH_INTERNAL = Environment.getExternalStorageDirectory().getAbsolutePath() + "/universal";
    /** {external storage}/universal/cache */
    public static final String PATH_CACHE = PATH_INTERNAL + "/cache";
    /** {external storage}/universal/cache/synthesis/audio.wav: where text-to-speech writes its file */
    public static final String PATH_SYNTHESIS_AUDIO = PATH_CACHE + "/synthesis/audio.wav";
    public static final Charset PUSH_ENCODE = StandardCharsets.UTF_8;

    private Constant() {
    }
}
