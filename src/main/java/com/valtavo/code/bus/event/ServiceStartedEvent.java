package com.valtavo.code.bus.event;

/**
 * Posted by MyVpnService once it has started the backend connection.
 */
public class ServiceStartedEvent {
}
