package com.valtavo.code.bus.event;

import com.valtavo.code.bean.VerInfo;

/**
 * Posted by EventManager with the version the backend offers, checked when the app resumes.
 */
public class CheckVerRetEvent {
    private final VerInfo verInfo;

    public CheckVerRetEvent(VerInfo verInfo) {
        this.verInfo = verInfo;
    }

    public VerInfo getVerInfo() {
        return verInfo;
    }
}
