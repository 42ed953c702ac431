package app.overlay.activity;

/**
 * Process-wide acquisition state, starting as UNAVAILABLE. setState accepts any transition without
 * checks.
 */
public enum RecordingState {
    INSTANCE;

    public enum State {
        UNAVAILABLE, READY, RECORDING, SAVING
    }

    public State state = State.UNAVAILABLE;

    /**
     * Updates the data acquisition state.
     *
     * @param newState current state
     */
    public void setState(State newState) {
        this.state = newState;
    }
}
