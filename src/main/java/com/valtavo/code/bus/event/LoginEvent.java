package com.valtavo.code.bus.event;

/**
 * A user signed in; the main screen drops the backend info it shows.
 */
public class LoginEvent {
}
