// Stand-in for the maker's SIP/messaging engine: the registry through which every engine change reaches the app.
package cz.dorvezo.libsoftphone.support;

import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;

import java.util.ArrayList;
import java.util.List;

/**
 * Any registered object is called through each of the nested interfaces it implements, on the
 * thread that made the change; event-store changes are told later, through the main thread's queue.
 */
public class Listeners {

    public interface OnEventsChanged {
        void onEventsChanged(ChangedEvents events, ChangedStreams streams);
    }

    public interface OnContactsChanged {
        void onContactsChanged(ContactSource source);
    }

    public interface OnCallStateChanged {
        void onCallStateChanged(CallEvent event, Call.State state);
    }

    public interface OnMessageReceived {
        void onMessageReceived(MessageEvent event);
    }

    public interface OnVoicemail {
        void onVoicemail(AccountXml account, Voicemail.Record record);
    }

    public interface OnPushText {
        void onPushText(String text);
    }

    public interface OnCallsPutOnHold {
        void onCallsPutOnHold();
    }

    /** Engine side: how one listener of a type is called. */
    public interface Dispatch<T> {
        void to(T listener);
    }

    private static final List<Object> sListeners = new ArrayList<>();

    public static synchronized void register(Object listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static synchronized void unregister(Object listener) {
        sListeners.remove(listener);
    }

    /** Engine side: forgets every listener (the engine is started anew). */
    public static synchronized void clear() {
        sListeners.clear();
    }

    /** Engine side: calls every listener of that type; one may (un)register while this runs. */
    public static <T> void fire(Class<T> type, Dispatch<T> dispatch) {
        List<Object> copy;
        synchronized (Listeners.class) {
            copy = new ArrayList<>(sListeners);
        }
        for (Object listener : copy) {
            if (type.isInstance(listener)) {
                dispatch.to(type.cast(listener));
            }
        }
    }

    /** Engine side: the events of those ids in those streams were added, changed or removed; told after the change. */
    public static void eventsChanged(long[] eventIds, String... streamKeys) {
        ChangedEvents events = new ChangedEvents(eventIds);
        ChangedStreams streams = new ChangedStreams(streamKeys);
        new Handler(Looper.getMainLooper()).post(() -> fire(OnEventsChanged.class, l -> l.onEventsChanged(events, streams)));
    }
}
