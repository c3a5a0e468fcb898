// Stand-in for ARCore's Session: runs the simulated room.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.SessionPausedException;

public class Session {
    private final Plane floor = new Plane();
    private volatile boolean running;
    private int rotation, width = 1, height = 1;
    private boolean changed = true;
    private long timestamp;

    public Session(Context context) { }

    /**
     * Ignores the config, unlike ARCore, which applies it.
     */
    public void configure(Config config) { }
    public void resume() { running = true; }
    public void pause() { running = false; }
    public void close() { running = false; }
    public void setCameraTextureName(int name) { }

    public void setDisplayGeometry(int rotation, int width, int height) {
        changed |= rotation != this.rotation || width != this.width || height != this.height;
        this.rotation = rotation; this.width = width; this.height = height;
    }

    /** Each update is a new camera image, 1/30 s after the last. */
    public Frame update() throws CameraNotAvailableException {
        if (!running) throw new SessionPausedException();
        // Fixed step, rather than the camera clock ARCore uses.
        Frame frame = new Frame(new Camera(width, height), floor, timestamp += 33_333_333L, changed);
        changed = false;
        return frame;
    }
}
