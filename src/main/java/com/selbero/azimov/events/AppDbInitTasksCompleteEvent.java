package com.selbero.azimov.events;

/**
 * Posted on the bus when the event database has opened and its init tasks have run.
 */
public class AppDbInitTasksCompleteEvent {
}
