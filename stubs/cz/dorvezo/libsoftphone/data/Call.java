// Stand-in for the maker's SIP/messaging engine: the states a call goes through.
package cz.dorvezo.libsoftphone.data;

public class Call {

    public enum State {
        Trying,
        /** The remote side is ringing (not produced by this stand-in). */
        Ringing,
        Established,
        IncomingRinging,
        IncomingMissed,
        IncomingRejected,
        Terminated,
        Error,
        Unauthorized,
        IncomingForwarded,
        IncomingAnsweredElsewhere;

        /** A terminal state ends the call; it is then in the call history. */
        public boolean isTerminal() {
            switch (this) {
                case Trying:
                case Ringing:
                case Established:
                case IncomingRinging:
                    return false;
                default:
                    return true;
            }
        }
    }
}
