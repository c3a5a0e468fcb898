// Stand-in for ARCore's SessionPausedException.
package com.google.ar.core.exceptions;

public class SessionPausedException extends IllegalStateException { }
