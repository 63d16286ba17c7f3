package br.com.renlalix.util;

import retrofit.RetrofitError;

/**
 * The app's event bus, the default bus of greenrobot's EventBus: subscribers mark their handlers
 * with org.greenrobot.eventbus.Subscribe, register while they are shown and unregister after.
 */
public class EventBus {

    public static void register(Object subscriber) {
        org.greenrobot.eventbus.EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(subscriber);
    }

    public static void post(Object event) {
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    /**
     * The drug and alert lists are synchronized with the server.
     */
    public static class ListsSyncCompleteEvent {
    }

    /**
     * The lists sync stopped on this error.
     */
    public static class ListsSyncErrorEvent {
        private RetrofitError error;

        public ListsSyncErrorEvent(RetrofitError error) {
            this.error = error;
        }

        public RetrofitError getError() {
            return error;
        }
    }
}
