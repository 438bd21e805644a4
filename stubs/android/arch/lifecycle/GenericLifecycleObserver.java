// Stand-in for the android.arch.lifecycle artifacts (lifecycle-common/-runtime/-livedata/-viewmodel
// 1.1.x) that support library 28.0.0 needs and Maven Central does not serve.
// It is the only kind of observer this LifecycleRegistry dispatches to.
package android.arch.lifecycle;

public interface GenericLifecycleObserver extends LifecycleObserver {
    void onStateChanged(LifecycleOwner source, Lifecycle.Event event);
}
