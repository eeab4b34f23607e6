package com.caltavia.ttplugins.core;

import android.os.SystemClock;

/**
 * Tells a new session from a continued one. The first resume after the start is a new session;
 * a later resume is new when the app was paused for at least NEW_SESSION_PAUSE_MILLIS.
 */
public class TTPSessionMgr {
    public static final long NEW_SESSION_PAUSE_MILLIS = 30 * 60 * 1000L;

    public enum SessionState {
        NEW_SESSION,
        CONTINUED_SESSION
    }

    private boolean mResumedBefore;
    private long mPausedAtMillis;

    public static boolean isNewSession(SessionState sessionState) {
        return sessionState == SessionState.NEW_SESSION;
    }

    SessionState onResume() {
        boolean isNew = !mResumedBefore
                || SystemClock.elapsedRealtime() - mPausedAtMillis >= NEW_SESSION_PAUSE_MILLIS;
        mResumedBefore = true;
        return isNew ? SessionState.NEW_SESSION : SessionState.CONTINUED_SESSION;
    }

    void onPause() {
        mPausedAtMillis = SystemClock.elapsedRealtime();
    }
}
