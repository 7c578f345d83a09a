// Stand-in for the maker's SIP/messaging engine: a call; live while it lasts, then an entry of the call history.
package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.File;

public class CallEvent extends Event {

    /** Bits of getResult(). */
    public static class Result {
        public static final int ANSWERED = 1;
        public static final int MISSED = 2;
        public static final int REJECTED = 4;
        public static final int FAILED = 8;

        /** The text of the first bit set, "" for 0. */
        public static String toString(int result) {
            if ((result & ANSWERED) != 0) return "Answered";
            if ((result & MISSED) != 0) return "Missed";
            if ((result & REJECTED) != 0) return "Rejected";
            if ((result & FAILED) != 0) return "Failed";
            return "";
        }
    }

    private int mResult;
    private long mDuration;
    private File mRecording;

    /** Engine side. */
    public CallEvent(String streamKey, int direction, RemoteUser remoteUser, AccountXml account) {
        super(streamKey, direction, remoteUser, account);
    }

    public RemoteUser getRemoteUser() {
        return getRemoteUser(0);
    }

    /** Seconds the call was established. */
    public long getDuration() {
        return mDuration;
    }

    /** Result bits, 0 while the call is live. */
    public int getResult() {
        return mResult;
    }

    public boolean hasRecording() {
        return mRecording != null;
    }

    public File getRecording() {
        return mRecording;
    }

    /** Deletes the recorded file; the event no longer has a recording. */
    public void removeRecording() {
        if (mRecording == null) {
            return;
        }
        mRecording.delete();
        mRecording = null;
        Listeners.eventsChanged(new long[]{getEventId()}, getStreamKey());
    }

    /** Engine side: the call ended with this result after this many established seconds. */
    public void finish(int result, long durationSeconds) {
        mResult = result;
        mDuration = durationSeconds;
    }

    /** Engine side: the call was recorded into that file. */
    public void setRecording(File file) {
        mRecording = file;
    }
}
