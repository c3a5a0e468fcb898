/*
 * Converts remote start and pause counters into flags that are true for exactly one update after a
 * counter changes. The first update of a new generation, or after reset, only records the counters
 * as a baseline. A not-running update clears everything.
 */
package ir.valvaro.ar;

/** Turns changes in the remote start/pause counters into one-shot commands. */
public final class RemoteActions {
    public boolean pause;
    public boolean start;
    private int generation = -1, startCount, pauseCount;

    public void reset() { generation = -1; pause = start = false; }

    public void update(int newGeneration, boolean running, int remoteStartCount, int remotePauseCount) {
        pause = start = false;
        if (!running) { reset(); return; }
        // For example, in generation 3, startCount going from 2 to 3 sets start once; repeating 3
        // next time gives false.
        if (newGeneration == generation) {
            start = remoteStartCount != startCount;
            pause = remotePauseCount != pauseCount;
        }
        generation = newGeneration;
        startCount = remoteStartCount;
        pauseCount = remotePauseCount;
    }
}
