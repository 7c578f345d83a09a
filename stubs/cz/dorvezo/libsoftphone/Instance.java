// Stand-in for the maker's SIP/messaging engine: the engine itself - accounts, contacts, the event store, live calls and messages, all in memory.
package cz.dorvezo.libsoftphone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Instance {
    private static final Log LOG = new Log(Instance.class);

    static Context sContext;

    public enum State { Created, Started, Active, Paused, Stopped, Destroyed }

    public static class Notifications {
        public static final String CHANNEL_ID = "status";
    }

    /** Starts the engine empty: no accounts, contacts, events, calls or listeners. */
    public static void start(Context context) {
        sContext = context;
        Listeners.clear();
        Registration.sAccounts.clear();
        Registration.sDnd.clear();
        Contacts.sContacts.clear();
        Events.sStreams.clear();
        Events.sEvents.clear();
        Calls.sCalls.clear();
    }

    public static class Registration {
        static final List<AccountXml> sAccounts = new ArrayList<>();
        static final Set<String> sDnd = new HashSet<>();

        public static int getAccountCount() {
            return sAccounts.size();
        }

        /** The first account, or null when there is none. */
        public static AccountXml getDefaultAccount() {
            return sAccounts.isEmpty() ? null : sAccounts.get(0);
        }

        public static AccountXml getAccount(String id) {
            for (AccountXml account : sAccounts) {
                if (account.getId().equals(id)) {
                    return account;
                }
            }
            return null;
        }

        public static AccountXml addAccount(String id, String title) {
            AccountXml account = new AccountXml(id, title);
            sAccounts.add(account);
            return account;
        }

        public static boolean isDndActive(String accountId) {
            return sDnd.contains(accountId);
        }

        public static void setDnd(String accountId, boolean active) {
            if (active) {
                sDnd.add(accountId);
            } else {
                sDnd.remove(accountId);
            }
        }
    }

    /**
     * Contact records: "id" (ContactId), "displayName", "phone", "label" and "photo" (a file path)
     * when known.
     */
    public static class Contacts {
        static final Map<ContactId, Json.Dict> sContacts = new LinkedHashMap<>();
        private static int sLastLocalId;

        public static Json.Dict get(ContactId id) {
            return sContacts.get(id);
        }

        /** Reads Android's address book anew (one record per contact, its first number). */
        public static void sync(ContactSource source) {
            sContacts.keySet().removeIf(id -> id.source == source);
            ContentResolver resolver = sContext.getContentResolver();
            Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID,
                    Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.PHOTO_URI}, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        ContactId id = new ContactId(ContactSource.ADDRESS_BOOK, cursor.getString(0));
                        if (sContacts.containsKey(id)) {
                            continue;
                        }
                        String label = Phone.getTypeLabel(sContext.getResources(), cursor.getInt(3), cursor.getString(4)).toString();
                        String photo = cursor.getString(5) == null ? null : copyPhoto(resolver, id, Uri.parse(cursor.getString(5)));
                        sContacts.put(id, record(id, cursor.getString(1), cursor.getString(2), label, photo));
                    }
                } finally {
                    cursor.close();
                }
            }
            Listeners.fire(Listeners.OnContactsChanged.class, l -> l.onContactsChanged(source));
        }

        /** Saves a contact into the address book part of the store. */
        public static ContactId put(String displayName, String phone, String label, String photoPath) {
            ContactId id = new ContactId(ContactSource.ADDRESS_BOOK, String.valueOf(--sLastLocalId));
            sContacts.put(id, record(id, displayName, phone, label, photoPath));
            Listeners.fire(Listeners.OnContactsChanged.class, l -> l.onContactsChanged(ContactSource.ADDRESS_BOOK));
            return id;
        }

        /** The first contact whose number matches, ignoring spaces, dashes and a sip uri's scheme, domain and parameters. */
        public static ContactId find(String phone) {
            String wanted = normalize(phone);
            if (wanted.isEmpty()) {
                return null;
            }
            for (Json.Dict contact : sContacts.values()) {
                if (wanted.equalsIgnoreCase(normalize(contact.getString("phone")))) {
                    return (ContactId) contact.get("id");
                }
            }
            return null;
        }

        private static String normalize(String phone) {
            return ResolvedPeerAddress.userPart(phone).replaceAll("[\\s-]", "");
        }

        private static Json.Dict record(ContactId id, String displayName, String phone, String label, String photo) {
            Json.Dict record = new Json.Dict();
            record.put("id", id);
            record.put("displayName", displayName);
            record.put("phone", phone);
            if (label != null) {
                record.put("label", label);
            }
            if (photo != null) {
                record.put("photo", photo);
            }
            return record;
        }

        /** Copies an address book photo into a cache file; its path, or null when unreadable. */
        private static String copyPhoto(ContentResolver resolver, ContactId id, Uri uri) {
            File file = new File(sContext.getCacheDir(), "contact_photo_" + id.id);
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                if (in == null) {
                    return null;
                }
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return file.getPath();
            } catch (IOException | SecurityException e) {
                LOG.error("Contact photo %s unreadable: %s", uri, e);
                return null;
            }
        }
    }

    /** The event store: streams by key, and their events. Results are newest first. */
    public static class Events {
        static final Map<String, EventStream> sStreams = new LinkedHashMap<>();
        static final List<Event> sEvents = new ArrayList<>();

        private static final Comparator<Event> NEWEST_FIRST = (a, b) -> {
            int byTime = Long.compare(b.getTimestamp().value, a.getTimestamp().value);
            return byTime != 0 ? byTime : Long.compare(b.getEventId(), a.getEventId());
        };

        /** Engine side (EventStream.load): the stream of that key, created when there is none. */
        public static EventStream stream(String key) {
            EventStream stream = sStreams.get(key);
            if (stream == null) {
                stream = new EventStream(key);
                sStreams.put(key, stream);
            }
            return stream;
        }

        /** Every stream but the excluded ones, the one with the newest event first. */
        public static StreamFetchResult fetch(StreamQuery query) {
            List<String> without = query.withoutStreamKeys == null ? new ArrayList<>() : Arrays.asList(query.withoutStreamKeys);
            List<EventStream> streams = new ArrayList<>();
            for (EventStream stream : sStreams.values()) {
                if (!without.contains(stream.key)) {
                    streams.add(stream);
                }
            }
            Map<String, Long> newest = new HashMap<>();
            for (Event event : sEvents) {
                newest.merge(event.getStreamKey(), event.getTimestamp().value, Math::max);
            }
            streams.sort((a, b) -> Long.compare(newest.getOrDefault(b.key, 0L), newest.getOrDefault(a.key, 0L)));
            return new StreamFetchResult(streams.toArray(new EventStream[0]));
        }

        public static EventFetchResult fetch(EventQuery query) {
            List<Event> found = new ArrayList<>();
            for (Event event : sEvents) {
                if ((query.streamKey == null || query.streamKey.equals(event.getStreamKey()))
                        && (query.directionMask == 0 || (event.getDirection() & query.directionMask) != 0)
                        && (query.eventType == null || query.eventType.isInstance(event))) {
                    found.add(event);
                }
            }
            found.sort(NEWEST_FIRST);
            return new EventFetchResult(found.toArray(new Event[0]));
        }

        public static EventFetchResult fetch(CallEventQuery query, EventPaging paging) {
            List<Event> found = matching(query);
            int from = Math.min(paging.offset, found.size());
            int to = paging.limit == 0 ? found.size() : Math.min(found.size(), from + paging.limit);
            return new EventFetchResult(found.subList(from, to).toArray(new Event[0]));
        }

        /** The stored event of that id, or null. */
        public static Event get(long eventId) {
            for (Event event : sEvents) {
                if (event.getEventId() == eventId) {
                    return event;
                }
            }
            return null;
        }

        public static void remove(long[] eventIds) {
            List<Event> removed = new ArrayList<>();
            for (Event event : sEvents) {
                for (long id : eventIds) {
                    if (event.getEventId() == id) {
                        removed.add(event);
                    }
                }
            }
            remove(removed);
        }

        public static void remove(CallEventQuery query) {
            remove(matching(query));
        }

        /** Stores an event in its stream and publishes it. */
        static void add(Event event) {
            stream(event.getStreamKey());
            sEvents.add(event);
            Listeners.eventsChanged(new long[]{event.getEventId()}, event.getStreamKey());
        }

        private static void remove(List<Event> events) {
            if (events.isEmpty()) {
                return;
            }
            sEvents.removeAll(events);
            long[] ids = new long[events.size()];
            Set<String> keys = new HashSet<>();
            for (int i = 0; i < ids.length; i++) {
                ids[i] = events.get(i).getEventId();
                keys.add(events.get(i).getStreamKey());
            }
            Listeners.eventsChanged(ids, keys.toArray(new String[0]));
        }

        private static List<Event> matching(CallEventQuery query) {
            String pattern = query.remoteUserPattern == null ? "" : query.remoteUserPattern.toLowerCase(Locale.ROOT);
            List<Event> found = new ArrayList<>();
            for (Event event : sEvents) {
                if (!(event instanceof CallEvent)) {
                    continue;
                }
                CallEvent call = (CallEvent) event;
                if ((query.streamKey == null || query.streamKey.equals(call.getStreamKey()))
                        && (pattern.isEmpty() || contains(call.getRemoteUser().getTransportUri(), pattern)
                                || contains(call.getRemoteUser().getDisplayName(), pattern))
                        && (query.resultMask == 0 || (call.getResult() & query.resultMask) != 0)
                        && (query.withRecording == null || query.withRecording == call.hasRecording())) {
                    found.add(call);
                }
            }
            found.sort(NEWEST_FIRST);
            return found;
        }

        private static boolean contains(String text, String lowerCasePattern) {
            return text != null && text.toLowerCase(Locale.ROOT).contains(lowerCasePattern);
        }
    }

    /**
     * Live calls. Each is a CallEvent (its id assigned at once) that enters the call history when it
     * reaches a terminal state. History results: answered (1) once established, however it ended;
     * else missed (2), rejected (4), and failed (8) for Error, Unauthorized and an outgoing call
     * that was never answered.
     */
    public static class Calls {
        static final class Live {
            final CallEvent event;
            final boolean video;
            Call.State state;
            long establishedAt;
            boolean held;

            Live(CallEvent event, boolean video, Call.State state) {
                this.event = event;
                this.video = video;
                this.state = state;
            }
        }

        /** Every call since the start, oldest first; the live ones have a non-terminal state. */
        static final Map<Long, Live> sCalls = new LinkedHashMap<>();

        /** An outgoing call on the default account; null when there is no account. */
        public static CallEvent place(String uri, boolean video) {
            return place(uri, video, null);
        }

        /** An outgoing call to a quick-dial record of the GUI: its history names that record. */
        public static CallEvent place(String uri, boolean video, String quickDialRecordId) {
            AccountXml account = Registration.getDefaultAccount();
            if (account == null) {
                LOG.error("No account to call %s", uri);
                return null;
            }
            return begin(new CallEvent(StreamQuery.legacyCallHistoryStreamKey(), 2,
                    new RemoteUser(uri, quickDialRecordId), account), video, Call.State.Trying);
        }

        /** Answers a ringing incoming call. */
        public static void answer(CallEvent event, boolean video) {
            if (getState(event) == Call.State.IncomingRinging) {
                setState(event, Call.State.Established);
            }
        }

        /** Rejects a ringing incoming call. */
        public static void decline(CallEvent event) {
            if (getState(event) == Call.State.IncomingRinging) {
                setState(event, Call.State.IncomingRejected);
            }
        }

        /** Ends a live call; a ringing incoming one is rejected. */
        public static void hangup(CallEvent event) {
            Call.State state = getState(event);
            if (state != null && !state.isTerminal()) {
                setState(event, state == Call.State.IncomingRinging ? Call.State.IncomingRejected : Call.State.Terminated);
            }
        }

        public static void hangupAll() {
            for (CallEvent event : live()) {
                hangup(event);
            }
        }

        /** The live call of that event id, or null. */
        public static CallEvent get(long eventId) {
            Live call = sCalls.get(eventId);
            return call == null || call.state.isTerminal() ? null : call.event;
        }

        /** The newest live call, or null. */
        public static CallEvent current() {
            List<CallEvent> live = live();
            return live.isEmpty() ? null : live.get(live.size() - 1);
        }

        /** The call's state (the final one once it ended), or null for an unknown call. */
        public static Call.State getState(CallEvent event) {
            Live call = sCalls.get(event.getEventId());
            return call == null ? null : call.state;
        }

        /** Whether the incoming call was offered with video. */
        public static boolean offersIncomingVideo(CallEvent event) {
            Live call = sCalls.get(event.getEventId());
            return call != null && call.video && event.getDirection() == 1;
        }

        public static int getNonTerminalCount() {
            return live().size();
        }

        /**
         * Each live call is a conference of its own, "conf" + its event id; a ringing incoming
         * call is listed (to be announced again) but counts only once answered.
         */
        public static class Conferences {
            public static int count() {
                int count = 0;
                for (CallEvent event : live()) {
                    if (getState(event) != Call.State.IncomingRinging) {
                        count++;
                    }
                }
                return count;
            }

            public static String[] list() {
                List<String> ids = new ArrayList<>();
                for (CallEvent event : live()) {
                    ids.add("conf" + event.getEventId());
                }
                return ids.toArray(new String[0]);
            }

            public static CallEvent[] getCalls(String conferenceId) {
                for (CallEvent event : live()) {
                    if (conferenceId.equals("conf" + event.getEventId())) {
                        return new CallEvent[]{event};
                    }
                }
                return new CallEvent[0];
            }
        }

        static List<CallEvent> live() {
            List<CallEvent> live = new ArrayList<>();
            for (Live call : sCalls.values()) {
                if (!call.state.isTerminal()) {
                    live.add(call.event);
                }
            }
            return live;
        }

        static CallEvent begin(CallEvent event, boolean video, Call.State state) {
            sCalls.put(event.getEventId(), new Live(event, video, state));
            Listeners.fire(Listeners.OnCallStateChanged.class, l -> l.onCallStateChanged(event, state));
            return event;
        }

        /** Moves a live call on; a terminal state writes it into the call history before telling the listeners. */
        static void setState(CallEvent event, Call.State state) {
            Live call = sCalls.get(event.getEventId());
            call.state = state;
            if (state == Call.State.Established) {
                call.establishedAt = System.currentTimeMillis();
            }
            if (state.isTerminal()) {
                int result;
                if (call.establishedAt != 0) {
                    result = CallEvent.Result.ANSWERED;
                } else if (state == Call.State.IncomingMissed) {
                    result = CallEvent.Result.MISSED;
                } else if (state == Call.State.IncomingRejected) {
                    result = CallEvent.Result.REJECTED;
                } else if (state == Call.State.Error || state == Call.State.Unauthorized || event.getDirection() == 2) {
                    result = CallEvent.Result.FAILED;
                } else {
                    result = 0;
                }
                long duration = call.establishedAt == 0 ? 0 : (System.currentTimeMillis() - call.establishedAt) / 1000;
                event.finish(result, duration);
                Events.add(event);
            }
            Listeners.fire(Listeners.OnCallStateChanged.class, l -> l.onCallStateChanged(event, state));
        }
    }

    public static class Messages {
        /** An outgoing message into the conversation of that key ("msg:" + uri) on the default account; null without an account. */
        public static MessageEvent send(String streamKey, String text) {
            AccountXml account = Registration.getDefaultAccount();
            if (account == null) {
                LOG.error("No account to send a message into %s", streamKey);
                return null;
            }
            MessageEvent event = new MessageEvent(streamKey, 2,
                    new RemoteUser(EventStream.load(streamKey).getStreamParty(0).currentTransportUri), account, text);
            Events.add(event);
            return event;
        }
    }
}
