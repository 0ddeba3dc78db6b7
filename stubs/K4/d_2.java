// Stand-in for the Flutter embedding's event channel, under the name the plugin imports.
package K4;

public final class d_2 {
    private final Messenger messenger;
    private final String name;

    public d_2(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the channel's stream handler; null removes it. */
    public void d(d_3 handler) {
        messenger.setStreamHandler(name, handler);
    }

    /** Where the plugin sends its events. */
    public interface b_2 {
        /**
         * Unlike Flutter's EventSink, no error or end-of-stream call exists here.
         */
        void a(Object event);
    }

    /** Told when a listener starts and stops listening. */
    public interface d_3 {
        void onListen(Object arguments, b_2 eventSink);

        void onCancel(Object arguments);
    }
}
