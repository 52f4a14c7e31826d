package com.SolsaZa.Ilissa;

/** A running track info loader, as the screens keep it: they only cancel it. */
interface LoadTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
