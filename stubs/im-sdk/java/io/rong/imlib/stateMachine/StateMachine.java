// Stand-in for the IM SDK's hierarchical state machine: messages run on its own thread through the current state and its parents.
package io.rong.imlib.stateMachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateMachine {
    private final String name;
    private final Map<State, State> parents = new HashMap<>();
    private final Handler handler;
    private State initialState;
    private State currentState;
    private State destination;

    protected StateMachine(String name) {
        this.name = name;
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                process(msg);
            }
        };
    }

    protected StateMachine(String name, Looper looper) {
        this.name = name;
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                process(msg);
            }
        };
    }

    public String getName() {
        return name;
    }

    protected final void addState(State state) {
        addState(state, null);
    }

    protected final void addState(State state, State parent) {
        // This stub only records the pair, so adding a state a second time silently replaces its
        // parent. The SDK's state machine, modelled on Android's, adds a missing parent itself and
        // throws when a state is added again under a different parent.
        parents.put(state, parent);
    }

    protected final void setInitialState(State state) {
        initialState = state;
    }

    /** Enters the initial state and its parents, outermost first, on the machine's thread. */
    public void start() {
        // Entering the initial state is posted to the end of the queue. Messages sent before
        // start() therefore run first, find no current state, and are dropped. The SDK's machine,
        // like Android's, instead puts its start message at the front of the queue.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (State state : pathFromRoot(initialState)) {
                    state.enter();
                }
                currentState = initialState;
                performTransition();
            }
        });
    }

    public final Handler getHandler() {
        return handler;
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    public void sendMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    /** Takes effect once the message being processed is done. */
    protected final void transitionTo(State state) {
        destination = state;
    }

    protected final State getCurrentState() {
        return currentState;
    }

    private void process(Message msg) {
        // When no state on the path handles the message, this stub drops it without notice. The
        // SDK's machine, like Android's, passes it to an unhandledMessage hook.
        for (State state = currentState; state != null; state = parents.get(state)) {
            if (state.processMessage(msg)) {
                break;
            }
        }
        performTransition();
    }

    private void performTransition() {
        while (destination != null) {
            State target = destination;
            destination = null;
            List<State> targetPath = pathFromRoot(target);
            List<State> currentPath = pathFromRoot(currentState);
            int common = 0;
            while (common < targetPath.size() && common < currentPath.size() && targetPath.get(common) == currentPath.get(common)) {
                common++;
            }
            common = Math.min(common, targetPath.size() - 1); // an active target is left and entered again
            for (int i = currentPath.size() - 1; i >= common; i--) {
                currentPath.get(i).exit();
            }
            for (int i = common; i < targetPath.size(); i++) {
                targetPath.get(i).enter();
            }
            currentState = target;
        }
    }

    private List<State> pathFromRoot(State state) {
        List<State> path = new ArrayList<>();
        for (State s = state; s != null; s = parents.get(s)) {
            path.add(0, s);
        }
        return path;
    }
}
