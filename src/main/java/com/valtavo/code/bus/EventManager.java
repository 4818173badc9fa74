package com.valtavo.code.bus;

import andbackend.Andbackend;

import android.text.TextUtils;

import com.valtavo.android.code.AppBus;
import com.valtavo.android.code.JsonUtils;
import com.valtavo.android.code.TaskRunner;
import com.valtavo.code.bean.VerInfo;
import com.valtavo.code.bus.event.CheckVerRetEvent;

/**
 * Posts the events that follow app-wide moments, such as the app coming back to the front.
 */
public class EventManager {
    private static final EventManager INSTANCE = new EventManager();

    public static EventManager getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the backend for the newest version in the background and posts it as a
     * CheckVerRetEvent. An empty reply posts nothing.
     */
    public void onAppResume() {
        TaskRunner.execute(new TaskRunner.Task<String>() {
            @Override
            public String doInBackground() {
                return Andbackend.checkVer();
            }

            @Override
            public void onResult(String data) {
                if (!TextUtils.isEmpty(data)) {
                    AppBus.post(new CheckVerRetEvent(JsonUtils.fromJson(data, VerInfo.class)));
                }
            }
        });
    }
}
