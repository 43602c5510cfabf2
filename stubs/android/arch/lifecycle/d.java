// Stand-in for the support library's obfuscated LifecycleRegistry, which no served package holds under
// this name: it keeps the state that android.support.v4.a.y marks.
package android.arch.lifecycle;

public class d extends b {
    private b_2 state = b_2.INITIALIZED;

    public d(c owner) {
    }

    /** Marks the current state. */
    public void a(b_2 newState) {
        state = newState;
    }
}
