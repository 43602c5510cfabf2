package android.support.v4.a;

import android.app.Activity;
import android.os.Bundle;

public class y extends Activity implements android.arch.lifecycle.c {

    private android.support.v4.f.k<Class<? extends Object>, Object> a_4;
    private android.arch.lifecycle.d b_3;

    @Override
    public android.arch.lifecycle.b a() {
        return b_3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.arch.lifecycle.g.a(this);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // b_3 is moved to CREATED before super saves the state.
        b_3.a(android.arch.lifecycle.b.b_2.CREATED);
        super.onSaveInstanceState(outState);
    }

    /**
     * Both fields are set here, so a() never returns null.
     */
    public y() {
        this.a_4 = new android.support.v4.f.k<>();
        this.b_3 = new android.arch.lifecycle.d(this);
    }
}
