package com.dalnolor.app;

/** Espera antes de reintentar la EPG tras fallos seguidos: 30 s, 1, 2, 4 … hasta 30 min. */
public final class EpgBackoff {
    private EpgBackoff() {}

    private static final long BASE_MS = 30_000L, MAX_MS = 30 * 60_000L;

    public static long delayFor(int failures) {
        // 1 failure gives 30 s, 2 gives 60 s, 3 gives 120 s. 7 or more gives 30 s << 6 = 32 min,
        // capped at 30 min. 0 or fewer gives 30 s.
        int n = Math.max(0, Math.min(failures - 1, 6));
        return Math.min(BASE_MS << n, MAX_MS);
    }
}
