// Stand-in for the Flutter embedding's messenger: it keeps each channel's handler by name and
// routes the host's calls and listeners to them.
package K4;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Messenger {
    private final Map<String, k_2.c_2> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, d_2.d_3> streamHandlers = new ConcurrentHashMap<>();

    void setMethodHandler(String channel, k_2.c_2 handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, d_2.d_3 handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    /** Sends a method call to a channel; a channel with no handler answers "not implemented". */
    public void invokeMethod(String channel, String method, Map<String, Object> arguments, k_2.d_2 reply) {
        k_2.c_2 handler = methodHandlers.get(channel);
        // The handler runs at once on the caller's thread with the argument map itself, unlike
        // Flutter, which encodes calls with the channel's codec.
        if (handler == null) reply.c();
        else handler.onMethodCall(new j_2(method, arguments), reply);
    }

    /** Starts listening on an event channel. */
    public void listen(String channel, d_2.b_2 sink) {
        d_2.d_3 handler = streamHandlers.get(channel);
        if (handler != null) handler.onListen(null, sink);
    }

    public void cancel(String channel) {
        d_2.d_3 handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(null);
    }
}
