// Stand-in for the Flutter embedding's method call, under the name the plugin imports.
package K4;

import java.util.Map;

public final class j_2 {
    /** The method's name. */
    public final String a;
    private final Map<String, Object> arguments;

    public j_2(String method, Map<String, Object> arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    /** One argument by key, or null when there are no arguments or no such key. */
    public Object a(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
