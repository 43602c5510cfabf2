// Stand-in for the support library's obfuscated LifecycleRegistry, which no served package holds under
// this name. Nothing here observes the lifecycle, so the state marked is not kept.
package android.arch.lifecycle;

public class d extends b {
    public d(c owner) {
    }

    /** Marks the current state. */
    public void a(b_2 newState) {
    }
}
