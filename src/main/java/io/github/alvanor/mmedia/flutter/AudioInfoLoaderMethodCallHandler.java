/*
 * Answers the loadInfo method call by loading media metadata for a path and replying with a map of
 * path, codec (under the key "code"), duration, sample rate, channels and bit rate. A failed load,
 * a missing or non-String path, or any other exception gives a null reply, and any other method
 * name is answered with c().
 */
package io.github.alvanor.mmedia.flutter;

import K4.j_2;
import K4.k_2;

import io.github.alvanor.mmedia.MMInfo;

import java.util.HashMap;
import java.util.Objects;

import v4.b_2;

public final class AudioInfoLoaderMethodCallHandler implements k_2.c_2{

    /**
     * Returns null when load() reports any nonzero status, and onMethodCall turns that into a null
     * reply; only a zero status counts as success.
     */
    private MMInfo loadInfo(String path){
        MMInfo info = new MMInfo(path);

        if (info.load() != 0){
            info = null;
        }

        return info;
    }

    @Override
    public void onMethodCall(j_2 call, k_2.d_2 result) {
        if (Objects.equals(call.a, "loadInfo")){
            try {
                // A missing path makes requireNonNull throw NullPointerException, and a non-String
                // value throws ClassCastException; both reach the catch below.
                String path = (String) Objects.requireNonNull(call.a("path"));
                MMInfo info = loadInfo(path);
                if (info != null){
                    HashMap<String,Object> json = new HashMap<>();
                    json.put("path",path);
                    json.put("code",info.getCodec());
                    json.put("duration",info.getDuration());
                    json.put("sampleRate",info.getSampleRate());
                    json.put("channels",info.getChannels());
                    json.put("bitRate",info.getBitRate());

                    result.a(json);
                }else {
                    b_2.b("MMPlugin","loadInfo: fail to load (" + path + ") info.");
                    result.a(null);
                }
            }catch (Exception e){
                e.printStackTrace();
                result.a(null);
            }
        }else {
            result.c();
        }
    }
}
