// Stand-in for the maker's SIP/messaging engine: the voicemail box state the network reports for an account.
package cz.dorvezo.libsoftphone.data;

public class Voicemail {

    public static class Record {
        public int newMessages;
        public int oldMessages;

        public Record(int newMessages, int oldMessages) {
            this.newMessages = newMessages;
            this.oldMessages = oldMessages;
        }
    }
}
