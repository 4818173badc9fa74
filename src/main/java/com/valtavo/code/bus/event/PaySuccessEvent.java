package com.valtavo.code.bus.event;

/**
 * A purchase went through. The billing stand-in never completes one, so only tests post it.
 */
public class PaySuccessEvent {
}
