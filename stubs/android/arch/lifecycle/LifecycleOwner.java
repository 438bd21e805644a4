// Stand-in for the android.arch.lifecycle artifacts (lifecycle-common/-runtime/-livedata/-viewmodel
// 1.1.x) that support library 28.0.0 needs and Maven Central does not serve.
package android.arch.lifecycle;

public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
