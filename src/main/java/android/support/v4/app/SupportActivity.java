/*
 * An Activity that owns a LifecycleRegistry and hands it out as its Lifecycle. The constructor
 * creates the registry and an empty extra-data map before any lifecycle callback runs. onCreate
 * injects ReportFragment so lifecycle events reach the registry. State saving first marks the
 * registry CREATED.
 */
package android.support.v4.app;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ReportFragment;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;

public class SupportActivity extends Activity implements LifecycleOwner {

    private SimpleArrayMap<Class<? extends Object>, Object> extraDataMap;
    private LifecycleRegistry lifecycleRegistry;

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must follow super.onCreate. The injected ReportFragment dispatches the activity's
        // lifecycle events to this owner's registry.
        ReportFragment.injectIfNeededIn(this);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // lifecycleRegistry is moved to CREATED before super saves the state.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(outState);
    }

    /**
     * Both fields are set here, so getLifecycle() never returns null.
     */
    public SupportActivity() {
        this.extraDataMap = new SimpleArrayMap<>();
        // Passing this makes the activity the registry's owner, so getLifecycle returns a registry
        // bound to this instance.
        this.lifecycleRegistry = new LifecycleRegistry(this);
    }
}
