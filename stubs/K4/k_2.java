// Stand-in for the Flutter embedding's method channel, under the name the plugin imports.
package K4;

public final class k_2 {
    private final Messenger messenger;
    private final String name;

    public k_2(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the channel's handler; null removes it. */
    public void e(c_2 handler) {
        messenger.setMethodHandler(name, handler);
    }

    /** The handler of a channel's calls. */
    public interface c_2 {
        /**
         * Unlike Flutter's Result, this result type has no error reply.
         */
        void onMethodCall(j_2 call, d_2 result);
    }

    /** The reply to one call. */
    public interface d_2 {
        /** Answers with a value. */
        void a(Object value);

        /** Answers "not implemented". */
        void c();
    }
}
