/*
 * A Closeable whose close() is annotated for ON_DESTROY, so a lifecycle it observes closes it once
 * that lifecycle is destroyed.
 */
package app.closeable;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.io.Closeable;

import v0.j_2;

/**
 * Closeable that is closed when the lifecycle it observes is destroyed.
 */
public interface LifecycleCloseable extends Closeable, LifecycleObserver, j_2 {
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();
}
