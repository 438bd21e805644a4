// Stand-in for the android.arch.lifecycle artifacts (lifecycle-common/-runtime/-livedata/-viewmodel
// 1.1.x) that support library 28.0.0 needs and Maven Central does not serve.
// Observers must be GenericLifecycleObservers (annotation-based observers are not supported); each
// is walked one state at a time to the registry's state, getting every event on the way, like the
// real registry.
package android.arch.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {

    private final LifecycleOwner owner;
    /** Each observer with the state it has been brought to, in the order they were added. */
    private final Map<GenericLifecycleObserver, State> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;
    private boolean syncing;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    public void handleLifecycleEvent(Event event) {
        moveTo(stateAfter(event));
    }

    public void markState(State state) {
        moveTo(state);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (!(observer instanceof GenericLifecycleObserver)) {
            // Only GenericLifecycleObserver is accepted in this stub; the library's registry also
            // takes annotated observers and calls their methods by reflection.
            throw new IllegalArgumentException("this stand-in only dispatches to GenericLifecycleObserver");
        }
        GenericLifecycleObserver generic = (GenericLifecycleObserver) observer;
        if (observers.containsKey(generic)) return;
        observers.put(generic, state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        sync();
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    private void moveTo(State next) {
        if (state == next) return;
        state = next;
        sync();
    }

    /** Brings every observer to the current state; reentrant calls are folded into the running one. */
    private void sync() {
        if (syncing) return;
        syncing = true;
        try {
            boolean moved;
            do {
                moved = false;
                List<GenericLifecycleObserver> snapshot = new ArrayList<>(observers.keySet());
                for (int i = snapshot.size() - 1; i >= 0; i--) {
                    moved |= stepTowardsState(snapshot.get(i), true);
                }
                for (GenericLifecycleObserver observer : snapshot) {
                    moved |= stepTowardsState(observer, false);
                }
            } while (moved);
        } finally {
            syncing = false;
        }
    }

    /** Moves one observer (down only, or up only) until it reaches the state or is removed. */
    private boolean stepTowardsState(GenericLifecycleObserver observer, boolean down) {
        boolean moved = false;
        while (true) {
            State at = observers.get(observer);
            if (at == null) return moved;
            int order = at.compareTo(state);
            if (order == 0 || (order > 0) != down) return moved;
            Event event = down ? downEvent(at) : upEvent(at);
            observers.put(observer, stateAfter(event));
            observer.onStateChanged(owner, event);
            moved = true;
        }
    }

    private static State stateAfter(Event event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                return State.CREATED;
            case ON_START:
            case ON_PAUSE:
                return State.STARTED;
            case ON_RESUME:
                return State.RESUMED;
            case ON_DESTROY:
                return State.DESTROYED;
            default:
                throw new IllegalArgumentException("Unexpected event value " + event);
        }
    }

    private static Event upEvent(State state) {
        switch (state) {
            case DESTROYED:
            case INITIALIZED:
                return Event.ON_CREATE;
            case CREATED:
                return Event.ON_START;
            case STARTED:
                return Event.ON_RESUME;
            default:
                throw new IllegalArgumentException("Unexpected state value " + state);
        }
    }

    private static Event downEvent(State state) {
        switch (state) {
            // In this stub INITIALIZED steps down with ON_DESTROY; the library's registry throws
            // IllegalArgumentException for it.
            case INITIALIZED:
            case CREATED:
                return Event.ON_DESTROY;
            case STARTED:
                return Event.ON_STOP;
            case RESUMED:
                return Event.ON_PAUSE;
            default:
                throw new IllegalArgumentException("Unexpected state value " + state);
        }
    }
}
