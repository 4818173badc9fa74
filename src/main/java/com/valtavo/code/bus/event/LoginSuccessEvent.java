package com.valtavo.code.bus.event;

/**
 * Posted by the login and binding screens once the account changed.
 */
public class LoginSuccessEvent {
}
