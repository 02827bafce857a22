package com.dalnolor.app;

/** Parental‑PIN state machine: the typed buffer, fail counter and lockout
 *  deadline. */
public class PinPolicy {
    public static final int LEN = 4;
    /**
     * This is the number of consecutive wrong codes that starts a lockout.
     */
    public static final int LOCK_AT = 5;             // fails before the lock
    public static final long LOCK_MS = 30_000;       // lock duration
    public static final int WARN_AT = 3;

    private String buf = "";
    private int fails = 0;
    private long lockedUntil = 0;

    public String buf() { return buf; }
    public void setBuf(String s) { buf = s == null ? "" : s; }
    public void clearBuf() { buf = ""; }
    public int fails() { return fails; }
    public void setFails(int n) { fails = n; }
    public long lockedUntil() { return lockedUntil; }
    public void setLockedUntil(long ms) { lockedUntil = ms; }

    /** Append a digit; true when the code is complete. */
    public boolean press(String digit) {
        if (digit == null || digit.isEmpty()) return false;
        if (buf.length() >= LEN) return false;
        buf += digit;
        // Returns true only on the press that fills the fourth digit. Once the buffer is full,
        // further presses are ignored.
        return buf.length() == LEN;
    }

    public void backspace() {
        if (buf.length() > 0) buf = buf.substring(0, buf.length() - 1);
    }

    /**
     * Because lockedUntil starts at 0, the policy is unlocked until the first lockout.
     */
    public boolean isLocked(long nowMs) { return nowMs < lockedUntil; }

    /** Count a wrong code; true when this failure triggers the lockout (the
     *  counter resets so the next burst of 5 locks again). */
    public boolean onFailure(long nowMs) {
        fails++;
        if (fails >= LOCK_AT) {
            fails = 0;
            // The deadline is taken from the caller's clock, so the lock lasts 30 s from the
            // moment of the fifth failure.
            lockedUntil = nowMs + LOCK_MS;
            return true;
        }
        return false;
    }
}
