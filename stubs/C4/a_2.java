// Stand-in for the Flutter embedding's plugin interface, under the name the plugin imports.
package C4;

import K4.Messenger;

public interface a_2 {
    void onAttachedToEngine(b_2 binding);

    void onDetachedFromEngine(b_2 binding);

    /** What the engine hands a plugin on attach. */
    final class b_2 {
        /**
         * Holds only a messenger; Flutter's binding also holds the context.
         */
        private final Messenger messenger;

        public b_2(Messenger messenger) {
            this.messenger = messenger;
        }

        public Messenger b() {
            return messenger;
        }
    }
}
