/*
 * Builds and posts the app's status-bar notifications for calls, missed calls, unread messages,
 * voicemail, push text and automatic hold. It also builds a status notification, which it returns
 * without posting. Each public entry point turns an event or record into a title, text, icons,
 * actions and a channel, then passes them to showNotification. That method assembles a
 * NotificationCompat.Builder and posts it under one of the fixed ids, so a later post with the
 * same id replaces the earlier one. Message notifications read state that getUnreadMessagesCount
 * refreshes, so that refresh must run before the message body is built.
 */
package cz.dorvezo.softphone.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NotificationHandler {

    /**
     * Ids are grouped by hundreds per kind of notification. Posting again with the same id
     * replaces the notification already shown instead of adding a new one.
     */
    public static final int ID_MESSAGE = 100;
    /**
     * This id is for the short-lived message notification shown while the matching conversation is
     * open. It lets a timer cancel that notification without touching the one under ID_MESSAGE.
     */
    public static final int ID_MESSAGE_AUTOHIDE = 101;

    public static final int ID_MISSED_CALL = 200;

    /**
     * Trying and Established calls share this id, so the answered call replaces the outgoing-call
     * notification in place.
     */
    public static final int ID_CALL_IN_PROGRESS = 300;
    public static final int ID_CALL_PUT_ON_HOLD = 301;
    /**
     * A ringing call has its own id, so the Established branch can cancel it while posting under
     * ID_CALL_IN_PROGRESS.
     */
    public static final int ID_CALL_INCOMING = 302;

    public static final int ID_VOICEMAIL = 400;
    public static final int ID_PUSH = 500;

    /**
     * These channel ids, plus the library's status channel id, are the only ones kept when
     * reviewNotificationChannels prunes channels.
     */
    private static final String CHANNEL_MESSAGE = "message";
    private static final String CHANNEL_CALL = "call";
    private static final String CHANNEL_CALL_INCOMING = "call_incoming";
    private static final String CHANNEL_VOICEMAIL = "voicemail";
    private static final String CHANNEL_PUSH = "push";

    private static final Log LOG = new Log(NotificationHandler.class);

    /**
     * Caps how many missed calls are fetched from history and listed as inbox lines.
     */
    public final static int MAX_NOTIFICATION_LINES = 5;
    /**
     * A sentinel value for showNotification's unreadCount argument that means no badge number is
     * set.
     */
    public final static int NO_COUNT = -1;

    /**
     * Resource URI built from the package name. When showCallOnHoldNotification passes it as a
     * custom sound, showNotification drops DEFAULT_SOUND and clears the vibration pattern.
     */
    private static final Uri DUMMY_SOUND = Uri
            .parse(String.format(Locale.ROOT, "android.resource://%s/empty.wav",
                    AndroidUtil.getContext().getPackageName()));

    /**
     * Unread message events across all non-call streams, rebuilt by getUnreadMessagesCount. Its
     * size becomes the badge number, and its entries become the inbox lines and the mark-as-read
     * stream keys.
     */
    @NonNull
    private final List<MessageEvent> mUnreadMessageList = new ArrayList<>();
    /**
     * Number of streams that have at least one unread message, set by the same refresh.
     */
    private int mConversationCount;
    /**
     * True when every unread message's stream has the same first-party transport URI as the
     * triggering sender. It decides between a reply action and a generic view action.
     */
    private boolean isOnlyOneConversationUnread;
    @NonNull
    private final NotificationManager mManager;

    /**
     * Registers one channel. When sound is false, the channel's sound is set to null, so
     * notifications on it play no sound.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String id, String label, int importance, boolean lights,
            boolean vibration, boolean badge, boolean sound) {
        final NotificationChannel channel = new NotificationChannel(id, label, importance);
        channel.enableLights(lights);
        channel.enableVibration(vibration);
        if (!sound)
            channel.setSound(null, null);
        channel.setShowBadge(badge);
        mManager.createNotificationChannel(channel);
    }

    /**
     * Deletes every channel except the system default and the ids in keep, then creates the app's
     * five channels. Only the incoming-call channel is IMPORTANCE_HIGH, and both call channels
     * have lights, vibration, badge and sound turned off.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void reviewNotificationChannels() {
        final List<String> keep = Arrays.asList(
                Instance.Notifications.CHANNEL_ID,
                CHANNEL_MESSAGE,
                CHANNEL_CALL,
                CHANNEL_CALL_INCOMING,
                CHANNEL_VOICEMAIL,
                CHANNEL_PUSH
        );
        for (NotificationChannel channel: mManager.getNotificationChannels()) {
            if (!NotificationChannel.DEFAULT_CHANNEL_ID.equals(channel.getId())) {
                if (!keep.contains(channel.getId())) {
                    mManager.deleteNotificationChannel(channel.getId());
                }
            }
        }
        createNotificationChannel(CHANNEL_MESSAGE, AndroidUtil.getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_DEFAULT, true, true, true, true);
        createNotificationChannel(CHANNEL_CALL, AndroidUtil.getString(R.string.channel_calls),
                NotificationManager.IMPORTANCE_DEFAULT, false, false, false, false);
        createNotificationChannel(CHANNEL_CALL_INCOMING, AndroidUtil.getString(R.string.channel_calls_incoming),
                NotificationManager.IMPORTANCE_HIGH, false, false, false, false);
        createNotificationChannel(CHANNEL_PUSH, AndroidUtil.getString(R.string.channel_push),
                NotificationManager.IMPORTANCE_DEFAULT, true, true, true, true);
        createNotificationChannel(CHANNEL_VOICEMAIL, AndroidUtil.getString(R.string.channel_voicemails),
                NotificationManager.IMPORTANCE_DEFAULT, true, true, true, true);
    }

    /**
     * mManager is assigned first because reviewNotificationChannels uses it. cancelAll removes any
     * notifications still shown, so the handler starts from an empty tray.
     */
    public NotificationHandler() {
        mManager = (NotificationManager)AndroidUtil.getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.cancelAll();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            reviewNotificationChannels();
    }

    /**
     * Dispatches by runtime type. Events of any other type are ignored.
     */
    public void doNotification(@NonNull Event event, @Nullable Call.State callState) {
        if (event instanceof CallEvent) {
            doNotification((CallEvent)event, callState);
        } else if (event instanceof MessageEvent) {
            doNotification((MessageEvent)event);
        }
    }

    /**
     * Messages whose transients flag readElsewhere are skipped. Otherwise the unread snapshot is
     * refreshed first, because the notification built next reads the list, the conversation count
     * and the single-conversation flag.
     */
    public void doNotification(@NonNull MessageEvent event) {
        boolean readElsewhere = Types.toBool(event.transients.get("readElsewhere"), false);
        if (readElsewhere) {
            return;
        }
        int unreadCount = getUnreadMessagesCount(event.getStream().getStreamParty(0).currentTransportUri);
        // The auto-hide id is used only when the latest message detail screen is active and shows
        // this message's stream. Any other case takes the normal path.
        Activity lastMessageDetail = Activity.getLast(MessageDetailActivity.class);
        if (lastMessageDetail == null || lastMessageDetail.getState() != Instance.State.Active) {
            // The normal path also requires an unread count above zero and do-not-disturb to be
            // off for the account.
            doNotification(event, unreadCount);
        } else {
            MessageDetailActivity detailActivity = (MessageDetailActivity)lastMessageDetail;
            if (detailActivity.getEventStream() == null || !detailActivity.getEventStream().key.equals(event.getStream().key)) {
                doNotification(event, unreadCount);
            } else {
                // This call goes straight to the three-argument builder, so it skips the count and
                // do-not-disturb checks. The notification has no actions, default priority, and is
                // cancelled 1500 ms later through AndroidUtil.handler.
                doNotification(event, unreadCount, ID_MESSAGE_AUTOHIDE);
                AndroidUtil.handler.postDelayed(() -> mManager.cancel(ID_MESSAGE_AUTOHIDE), 1500);
            }
        }
    }

    /**
     * Maps the call state onto at most one call notification. Trying, Established and
     * IncomingRinging post one. The ending states clear both call ids and repost for any other
     * live call. Any state not listed leaves showNotification false, so nothing is posted.
     */
    public void doNotification(@NonNull CallEvent event, @NonNull Call.State state) {
        final Context ctx = AndroidUtil.getContext();
        String notificationTitle = ctx.getString(R.string.app_name);
        boolean showNotification = false;
        boolean ongoingNotification = false;
        int notificationId = ID_CALL_IN_PROGRESS;
        int priority = Notification.PRIORITY_DEFAULT;
        String tickerText = "";
        String smallText = "";
        String channel = CHANNEL_CALL;
        int smallIcon = R.drawable.ic_notification_call;
        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);

        // The remote transport URI is the fallback name. Only a known contact switches it to the
        // display name, in the ringing branch.
        final StreamParty remoteParty = event.getRemoteUser().toStreamParty();
        String remoteName = remoteParty.currentTransportUri;

        Bundle extras = new Bundle();
        ArrayList<NotificationCompat.Action> actions = null;
        PendingIntent fullscreenIntent = null;
        String category = null;

        switch (state){
            // Outgoing call: the notification can be dismissed (it is not ongoing) and has a
            // single hang-up action.
            case Trying:
                smallText = ctx.getString(R.string.notification_call_outgoing);
                if (Utils.showAccountTitle()) {
                    smallText = AndroidUtil.getString(R.string.notification_bullet, smallText, event.getAccountName());
                }
                tickerText = smallText;
                notificationTitle = getCallNotificationTitle(event);
                showNotification = true;
                actions = new ArrayList<>();
                actions.add(createHangupAction(ctx, event.getEventId()));
                break;
            // Answered call: ongoing, so it cannot be swiped away. The ringing notification is
            // cancelled, since this one is posted under ID_CALL_IN_PROGRESS.
            case Established:
                smallText = ctx.getString(R.string.notification_call_progress);
                if (Utils.showAccountTitle()) {
                    smallText = AndroidUtil.getString(R.string.notification_bullet, smallText, event.getAccountName());
                }
                tickerText = smallText;
                notificationTitle = getCallNotificationTitle(event);
                showNotification = true;
                ongoingNotification = true;
                actions = new ArrayList<>();
                actions.add(createHangupAction(ctx, event.getEventId()));
                cancelNotification(ID_CALL_INCOMING);
                break;
            // Ringing call: high priority and CATEGORY_CALL. The event id is stored in the content
            // intent's extras and in every action.
            case IncomingRinging:
                tickerText = AndroidUtil.getString(Instance.Calls.offersIncomingVideo(event) ?
                        R.string.notification_call_incoming_video : R.string.notification_call_incoming);
                if (Utils.showAccountTitle()) {
                    tickerText = AndroidUtil.getString(R.string.notification_bullet, tickerText, event.getAccountName());
                }
                smallText = tickerText;
                notificationTitle = getCallNotificationTitle(event);
                showNotification = true;
                ongoingNotification = true;
                priority = Notification.PRIORITY_HIGH;
                notificationId = ID_CALL_INCOMING;
                category = NotificationCompat.CATEGORY_CALL;
                boolean fullscreenActivityAsNotification = SoftphoneGuiContext.instance().incomingCallAsNotification.get();
                actions = new ArrayList<>();
                long eventId = event.getEventId();
                extras.putLong("eventId", eventId);
                if (remoteParty.contactId != null) {
                    largeIcon = ContactDrawable.getNotificationBitmap(largeIcon, AndroidUtil.getResources(), remoteParty.contactId, remoteParty.displayName, remoteParty.hashCode(), Units.dp(40));
                    remoteName = remoteParty.displayName;
                }
                // A video offer gets answer-with-video and answer-without-video buttons plus
                // dismiss, three actions in all. A voice-only offer gets answer plus dismiss.
                if (Instance.Calls.offersIncomingVideo(event)) {
                    actions.add(createAnswerVideoAction(ctx, eventId));
                    actions.add(createAnswerNoVideoAction(ctx, eventId));
                } else {
                    actions.add(createAnswerAction(ctx, eventId));
                }
                actions.add(createDismissAction(ctx, eventId));
                // Only with the incomingCallAsNotification setting on does the notification get a
                // full-screen intent to CallActivity and move to the high-importance incoming
                // channel. Otherwise it stays on CHANNEL_CALL.
                if (fullscreenActivityAsNotification) {
                    Intent fullscreenIntentIntent = new Intent(ctx, CallActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putLong("eventId", eventId);
                    fullscreenIntentIntent.putExtras(bundle);
                    // FLAG_CANCEL_CURRENT drops any earlier full-screen PendingIntent, so the new
                    // eventId extra takes effect.
                    fullscreenIntent = PendingIntent.getActivity(ctx, 0 /* Request code */, fullscreenIntentIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    channel = CHANNEL_CALL_INCOMING;
                }
                break;
            // There is no break here. After posting the missed-call summary, control falls through
            // and clears the call notifications like the other ending states.
            case IncomingMissed:
                showMissedCallNotification(ctx);
            case IncomingRejected:
            case Terminated:
            case Error:
            case Unauthorized:
            case IncomingForwarded:
            case IncomingAnsweredElsewhere:
                // Clears both call ids, then reposts for whichever call is still alive. The return
                // keeps anything else from being posted for this event.
                cancelNotification(ID_CALL_IN_PROGRESS);
                cancelNotification(ID_CALL_INCOMING);
                tryNotifyOtherCall();
                return;
            default:
                break;
        }

        // The content intent opens CallActivity. Only for a ringing call do its extras carry the
        // eventId.
        Intent notificationIntent = new Intent(ctx, CallActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtras(extras);

        if (showNotification) {

            // The 40 dp large icon is built from the fallback bitmap, the contact id, the chosen
            // name and the party's hashCode.
            Bitmap icon = ContactDrawable.getNotificationBitmap(largeIcon,
                    AndroidUtil.getResources(),
                    remoteParty.contactId,
                    remoteName,
                    remoteParty.hashCode(),
                    Units.dp(40));

            showNotification(notificationIntent,
                    notificationTitle,
                    smallText,
                    tickerText,
                    null,
                    actions,
                    0,
                    null,
                    notificationId,
                    icon,
                    smallIcon,
                    ongoingNotification,
                    false,
                    priority,
                    fullscreenIntent,
                    category,
                    channel,
                    // Call notifications never show a badge number.
                    NO_COUNT);
        }
    }

    /**
     * Only the first call of each conference is inspected. Each one still ringing is reposted at
     * once. For Trying and Established, the last one seen of each is kept, and only one is posted,
     * with Trying preferred. Example: conferences [Established A, Trying B] post B under
     * ID_CALL_IN_PROGRESS, and A is not shown.
     */
    private void tryNotifyOtherCall() {
        if (Instance.Calls.getNonTerminalCount() > 0) {
            String[] cids = Instance.Calls.Conferences.list();
            CallEvent tryingEvent = null;
            CallEvent establishedEvent = null;
            for (String cid : cids) {
                CallEvent[] calls = Instance.Calls.Conferences.getCalls(cid);
                // Empty conferences are skipped, as are conferences whose first call is already
                // terminal.
                if (calls.length == 0) {
                    continue;
                }
                Call.State state = Instance.Calls.getState(calls[0]);
                if (state.isTerminal()) {
                    continue;
                }
                if (state == Call.State.IncomingRinging) {
                    doNotification(calls[0], state);
                } else if (state == Call.State.Established) {
                    establishedEvent = calls[0];
                } else if (state == Call.State.Trying) {
                    tryingEvent = calls[0];
                }
            }
            if (tryingEvent != null) {
                doNotification(tryingEvent, Call.State.Trying);
            } else if (establishedEvent != null) {
                doNotification(establishedEvent, Call.State.Established);
            }
        }
    }

    /**
     * Reads the missed counter from the GUI context. A count of zero or less cancels the
     * missed-call notification. Otherwise it fetches up to MAX_NOTIFICATION_LINES missed calls
     * from the legacy call history and picks one of three layouts by count.
     */
    public void showMissedCallNotification(Context ctx) {
        int missedCount = SoftphoneGuiContext.instance().missedCount.get();
        if (missedCount > 0) {
            CallEventQuery query = new CallEventQuery();
            query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
            query.resultMask = CallEvent.Result.MISSED;
            EventPaging pagination = new EventPaging();
            // Example: 3 missed calls give a limit of 3, and 9 missed calls give a limit of 5.
            pagination.limit = Math.min(missedCount, MAX_NOTIFICATION_LINES);
            EventFetchResult result = Instance.Events.fetch(query, pagination);

            // If history returns no missed entries although the counter is positive, the method
            // returns and leaves any existing notification unchanged.
            if(result.events.length == 0) {
                return;
            }

            String topText = AndroidUtil.getString(R.plurals.lbl_missed_calls, missedCount);

            // Before Android N the app name is appended to the title with the bullet format, as
            // getCallNotificationTitle does.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                topText = AndroidUtil.getString(R.string.notification_bullet, topText, AndroidUtil.getString(R.string.app_name));
            }

            // One missed call shows the caller's address; more than one repeats the plural count.
            // The ticker always names the most recent fetched caller.
            String smallText = missedCount > 1 ? AndroidUtil.getString(R.plurals.lbl_missed_calls, missedCount) :
                    MessageUtil.getEventAddress(result.events[0]);
            String tickerText = ctx.getString(R.string.lbl_missed_call_msg, MessageUtil.getEventAddress(result.events[0]));
            NotificationCompat.InboxStyle notificationStyle = null;
            Bitmap icon = null;
            //a single missed call shows the caller's photo
            if (missedCount == 1) {
                Event e = result.events[0];
                ContactId contact = e.getRemoteUser(0).getContactId();
                if (contact != null) {
                    icon = AndroidUtil.getBitmap(R.drawable.icon_notification);
                    icon = DrawableUtil.getContactPhoto(icon, contact);
                }
                if (Utils.showAccountTitle()) {
                    smallText = AndroidUtil.getString(R.string.notification_bullet, smallText, result.events[0].getAccountName());
                }
            } else if(missedCount <= MAX_NOTIFICATION_LINES) {
                notificationStyle = new NotificationCompat.InboxStyle();
                for (Event e : result.events) {
                    if (Utils.showAccountTitle()) {
                        String accountText = MessageUtil.getEventAddress(e);
                        notificationStyle.addLine(AndroidUtil.getString(R.string.notification_bullet, accountText, e.getAccountName()));
                    } else {
                        notificationStyle.addLine(MessageUtil.getEventAddress(e));
                    }
                }
            } else {
                smallText = null;
            }
            // Opens HomeActivity with its own action. autoCancel removes the notification on tap,
            // and missedCount becomes the badge number.
            Intent missedIntent = new Intent(ctx, HomeActivity.class)
                    .setAction("cz.dorvezo.softphone.MISSED_CALL")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            showNotification(missedIntent,
                    topText,
                    smallText,
                    tickerText,
                    notificationStyle,
                    null,
                    0,
                    null,
                    ID_MISSED_CALL,
                    icon,
                    R.drawable.ic_notification_call_missed,
                    false,
                    true,
                    Notification.PRIORITY_DEFAULT,
                    null,
                    null,
                    CHANNEL_CALL,
                    missedCount);
        } else {
            cancelNotification(ID_MISSED_CALL);
        }
    }

    /**
     * Builds the status notification on the library's channel, which the pruning keeps, but does
     * not post it. Its content intent names the launcher alias component, and with addExit an Exit
     * action broadcasts to NotificationBroadcastReceiver.
     */
    public static Notification createStatusNotification(
            Context ctx,
            @NonNull String status,
            @DrawableRes int icon,
            int priority,
            boolean addExit) {

        Intent statusIntent = new Intent()
                .setComponent(new ComponentName(ctx, "cz.dorvezo.softphone.LauncherAlias"))
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, Instance.Notifications.CHANNEL_ID);
        builder.setContentIntent(PendingIntent.getActivity(ctx, 0, statusIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setTicker(status);

        // Below N the title is the app name and the status goes in the text. From N on the status
        // itself is the title.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setContentText(status);
            builder.setContentTitle(AndroidUtil.getString(R.string.app_name));
        } else {
            builder.setContentTitle(status);
        }

        builder.setSmallIcon(icon);
        Bitmap thumb = AndroidUtil.getBitmap(R.drawable.icon_notification);
        builder.setLargeIcon(thumb);

        builder.setPriority(priority);

        if (addExit) {
            Intent exit = new Intent("cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST", null, ctx, NotificationBroadcastReceiver.class);

            int iconLollipop = R.drawable.ic_exit;
            int iconBelowLollipop = R.drawable.ic_exit_app_white_24dp;

            // Devices below Lollipop get the white exit icon. Request code 0 with
            // FLAG_UPDATE_CURRENT reuses one exit PendingIntent.
            builder.addAction(
                    new NotificationCompat.Action(
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? iconBelowLollipop : iconLollipop,
                            AndroidUtil.getString(R.string.exit),
                            PendingIntent.getBroadcast(ctx, 0, exit, PendingIntent.FLAG_UPDATE_CURRENT)));


        }

        return builder.build();
    }

    /**
     * Posts under ID_MESSAGE only when at least one message is unread and do-not-disturb is off
     * for the message's account.
     */
    private void doNotification(MessageEvent event, int count) {
        if (count > 0 && !Instance.Registration.isDndActive(event.getAccountId())) {
            doNotification(event, count, ID_MESSAGE);
        }
    }

    /**
     * Builds the message notification from the unread snapshot, not just from this event. A stream
     * whose notify attribute is false is skipped, and a missing attribute counts as true.
     */
    private void doNotification(MessageEvent event, int count, int messageNotificationId) {
        if (!Types.toBool(event.getStream().getAttribute("notify"), true)) {
            return;
        }

        Context ctx = AndroidUtil.getContext();
        int smallIcon = R.drawable.ic_notification_message;
        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
        NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();

        final StreamParty remoteParty = event.getRemoteUser(0).toStreamParty();
        String remoteName = remoteParty.currentTransportUri;
        String topText;
        // When more than one conversation is unread, each line is prefixed with its sender.
        boolean showSender = mConversationCount > 1;

        String smallText;
        // Several conversations: the title is the app name and the summary uses both counts, for
        // example 4 messages in 2 conversations. One conversation: the title is the sender's
        // address and the summary is the plural message count.
        if (mConversationCount > 1) {
            topText = AndroidUtil.getString(R.string.app_name);
            smallText = AndroidUtil.getString(R.string.lbl_msg_conversation, count, mConversationCount);
        } else {
            topText = MessageUtil.getEventAddress(event);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                //older versions show the app name as title and the sender in each line
                showSender = true;
                topText = AndroidUtil.getString(R.string.app_name);
            }
            smallText = AndroidUtil.getString(R.plurals.messages, count);
            if (remoteParty.contactId != null) {
                //add the user photo to the header
                largeIcon = DrawableUtil.getContactPhoto(largeIcon, remoteParty.contactId);
                remoteName = remoteParty.displayName;
            }
        }

        Bitmap icon = ContactDrawable.getNotificationBitmap(largeIcon,
                AndroidUtil.getResources(),
                remoteParty.contactId,
                remoteName,
                remoteParty.hashCode(),
                Units.dp(40));

        // Adds one inbox line for each unread message in every stream, so the lines can include
        // messages older than the triggering one.
        for (MessageEvent ev: mUnreadMessageList) {
            notificationStyle.addLine(MessageUtil.getMessage(ev, showSender));
        }
        notificationStyle.setSummaryText(smallText);

        Intent homeIntent = new Intent(ctx, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction("cz.dorvezo.softphone.MESSAGE");

        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();

        int priority = Notification.PRIORITY_DEFAULT;
        // Actions and high priority are added only for the normal id; the auto-hide variant gets
        // neither.
        if (messageNotificationId != ID_MESSAGE_AUTOHIDE) {
            // mark as read
            Intent markReadIntent = new Intent("cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ", null, ctx, NotificationBroadcastReceiver.class);
            Bundle b = new Bundle();
            b.putString("streamKey", event.getStreamKey());
            // Each unread message adds its own stream key, so a stream with three unread messages
            // appears three times.
            ArrayList<String> streamKeys = new ArrayList<>();
            for (MessageEvent unreadEvent: mUnreadMessageList) {
                streamKeys.add(unreadEvent.getStreamKey());
            }
            b.putStringArrayList("streamKey", streamKeys);
            markReadIntent.putExtras(b);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one mark-as-read PendingIntent and
            // refreshes its extras on each post.
            actions.add(new NotificationCompat.Action(
                    R.drawable.ic_reply_white_24dp,
                    AndroidUtil.getString(R.string.mark_as_read),
                    PendingIntent.getBroadcast(ctx, 0, markReadIntent, PendingIntent.FLAG_UPDATE_CURRENT)));

            //only one stream unread -> reply
            if (isOnlyOneConversationUnread) {
                // The content intent carries the stream key only when a single conversation is
                // unread. The fallback intent copies it and adds showKeyboard.
                homeIntent.putExtra("streamKey", event.getStreamKey());
                // reply
                Intent fallbackIntent = new Intent(homeIntent)
                        .putExtra("showKeyboard", 0);

                NotificationCompat.Action replyAction = null;
                // Below N replying opens the app with the "showKeyboard" extra. From N on, the
                // text is typed inline and delivered to the broadcast receiver.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // Legacy way
                    // --no inline reply, we just open appropriate view
                    replyAction = new NotificationCompat.Action(
                            R.drawable.ic_reply_white_24dp,
                            AndroidUtil.getString(R.string.reply),
                            PendingIntent.getActivity(AndroidUtil.getContext(), 0, fallbackIntent, PendingIntent.FLAG_ONE_SHOT));
                } else {
                    //modern way
                    //--inline reply
                    String replyLabel = AndroidUtil.getString(R.string.reply);
                    // The receiver gets the typed reply through RemoteInput under this key and the
                    // target stream from the streamKey extra.
                    RemoteInput remoteInput = new RemoteInput.Builder("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT")
                            .setLabel(replyLabel)
                            .build();
                    Intent replyIntent = new Intent("cz.dorvezo.gui.ACTION_MESSAGE_REPLY", null, ctx, NotificationBroadcastReceiver.class);

                    Bundle replyIntentBundle = new Bundle();
                    replyIntentBundle.putString("streamKey", event.getStreamKey());
                    replyIntentBundle.putInt("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", messageNotificationId);

                    replyIntent.putExtras(replyIntentBundle);

                    replyAction = new NotificationCompat.Action.Builder(
                            R.drawable.ic_reply_white_24dp,
                            AndroidUtil.getString(R.string.reply),
                            PendingIntent.getBroadcast(ctx, 0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                            .addRemoteInput(remoteInput)
                            .build();
                }
                actions.add(replyAction);
            } else {
                // open on multiple chat streams
                actions.add(new NotificationCompat.Action(
                        R.drawable.ic_view_stream_white_24dp,
                        AndroidUtil.getString(R.string.view),
                        PendingIntent.getActivity(AndroidUtil.getContext(), 0, homeIntent, PendingIntent.FLAG_ONE_SHOT)));
            }

            priority = Notification.PRIORITY_HIGH;
        }

        // Per-stream overrides. Vibrate defaults to true; when false, DEFAULT_VIBRATE is masked
        // out of DEFAULT_ALL. A notification attribute holding a URI string becomes the custom
        // sound, and showNotification then also drops DEFAULT_SOUND and the vibration pattern.
        boolean vibrate = Types.toBool(event.getStream().getAttribute("vibrate"), true);
        String sound = Types.toString(event.getStream().getAttribute("notification"));
        Uri notificationSound = sound == null ? null : Uri.parse(sound);

        // Ticker and content text are the same summary. The badge number is the unread total
        // across all streams. The channel is one named after the stream key when such a channel
        // exists, else CHANNEL_MESSAGE.
        showNotification(homeIntent,
                topText,
                smallText,
                smallText,
                notificationStyle,
                actions,
                vibrate ? Notification.DEFAULT_ALL : Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE,
                notificationSound,
                messageNotificationId,
                icon,
                smallIcon,
                false,
                true,
                priority,
                null,
                null,
                isNotificationChannelExist(event.getStreamKey()) ? event.getStreamKey() : CHANNEL_MESSAGE,
                mUnreadMessageList.size());
    }

    /**
     * Below Android O there are no channels, so this returns false without querying the manager.
     */
    private boolean isNotificationChannelExist(String channelId) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mManager.getNotificationChannel(channelId) != null;
    }

    /**
     * Shows the push message as both content and ticker text, with all defaults, no actions and no
     * badge number. Each new push replaces the previous one because ID_PUSH is fixed.
     */
    public void showPushNotification(String message){
        Context ctx = AndroidUtil.getContext();
        Intent homeIntent = new Intent(ctx, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int smallIcon = R.mipmap.icon;
        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
        showNotification(homeIntent,
                AndroidUtil.getString(R.string.app_name),
                message,
                message,
                null,
                null,
                Notification.DEFAULT_ALL,
                null,
                ID_PUSH,
                largeIcon,
                smallIcon,
                false,
                false,
                Notification.PRIORITY_DEFAULT,
                null,
                null,
                CHANNEL_PUSH,
                NO_COUNT);
    }

    /**
     * A null record clears the voicemail notification. Otherwise the text combines the account
     * title with the new and old message counts. BigTextStyle repeats that text so it can expand,
     * and no large icon is set.
     */
    public void showVoicemailNotification(@NonNull AccountXml account, @Nullable Voicemail.Record voicemailRecord){
        if(voicemailRecord == null){
            cancelNotification(ID_VOICEMAIL);
            return;
        }
        Context ctx = AndroidUtil.getContext();
        Intent homeIntent = new Intent(ctx, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int smallIcon = R.drawable.ic_voicemail_black_36dp;

        String message = AndroidUtil.getString(R.string.voice_mail_notification,
                account.getString("title"),
                voicemailRecord.newMessages,
                voicemailRecord.oldMessages);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        showNotification(homeIntent,
                AndroidUtil.getString(R.string.app_name),
                message,
                message,
                bigTextStyle,
                null,
                0,
                null,
                ID_VOICEMAIL,
                null,
                smallIcon,
                false,
                true,
                Notification.PRIORITY_DEFAULT,
                null,
                null,
                CHANNEL_VOICEMAIL,
                NO_COUNT);
    }

    /**
     * Shows a notification about a call put on hold automatically.
     */
    public void showCallOnHoldNotification() {
        Context ctx = AndroidUtil.getContext();

        Intent notificationIntent = new Intent(ctx, CallActivity.class)
                .setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bitmap icon = AndroidUtil.getBitmap(R.drawable.icon_notification);
        // Builds a generic 40 dp avatar: no contact id, an empty name and no hash.
        icon = ContactDrawable.getNotificationBitmap(icon, AndroidUtil.getResources(),
                null /*contact id */, "" /* remote name */, null, Units.dp(40));
        String smallText = AndroidUtil.getString(R.string.on_hold_automatically);
        // DUMMY_SOUND replaces the default sound and clears vibration. The notification is high
        // priority but neither ongoing nor auto-cancelled.
        showNotification(notificationIntent,
                AndroidUtil.getString(R.string.app_name), smallText, smallText, null, null, 0,
                DUMMY_SOUND, ID_CALL_PUT_ON_HOLD, icon,
                R.drawable.ic_notification_call,
                false /*ongoing*/, false /* autocancel */,
                Notification.PRIORITY_HIGH /* priority */,
                null /* fullscreen intent */, null /* category */,
                CHANNEL_CALL,
                NO_COUNT);
    }

    /**
     * Show notification with defined setup
     */
    protected void showNotification(Intent intent,
                                    String topText,
                                    String smallText,
                                    String tickerText,
                                    NotificationCompat.Style notificationStyle,
                                    ArrayList<NotificationCompat.Action> actions,
                                    @Defaults int defaults,
                                    Uri sound,
                                    int notificationId,
                                    Bitmap largeIcon,
                                    int smallIcon,
                                    boolean isOngoing,
                                    boolean autoCancel,
                                    int priority,
                                    PendingIntent fullScreenIntent,
                                    String category,
                                    @NonNull @Channel String channelId,
                                    int unreadCount){

        // Each argument maps onto one builder call. The optional ones (category, badge number,
        // full-screen intent, auto-cancel, style, actions, ongoing, sound) are applied only when
        // present or true.
        Context ctx = AndroidUtil.getContext();
        // The content PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT. Posts whose
        // intents compare equal (same component and action, extras ignored) therefore share one
        // PendingIntent that carries the latest extras.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setContentIntent(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentText(smallText)
                .setContentTitle(topText)
                .setLargeIcon(largeIcon)
                .setSmallIcon(smallIcon)
                .setTicker(tickerText)
                .setPriority(priority)
                .setChannelId(channelId);

        if (category != null) {
            builder.setCategory(category);
        }

        // Example: a missed-call post with missedCount 3 shows 3, while NO_COUNT leaves the number
        // unset.
        if (unreadCount != NO_COUNT) {
            builder.setNumber(unreadCount);
        }

        if(fullScreenIntent != null) {
            builder.setFullScreenIntent(fullScreenIntent, true);
        }

        if (autoCancel){
            builder.setAutoCancel(true);
        }

        if (notificationStyle != null){
            builder.setStyle(notificationStyle);
        }

        if(actions != null) {
            for (NotificationCompat.Action a: actions) {
                builder.addAction(a);
            }
        }

        if (isOngoing) {
            builder.setOngoing(true);
        }

        if (sound != null) {
            builder.setSound(sound);
            // a custom sound replaces the default one and the vibration
            defaults &= ~Notification.DEFAULT_SOUND;
            builder.setVibrate(null);
        }

        // Defaults are applied after the sound adjustment, so a custom sound is not overridden by
        // DEFAULT_SOUND.
        builder.setDefaults(defaults);
        Notification n = builder.build();
        mManager.notify(notificationId, n);
    }

    /**
     * Rebuilds the unread snapshot from scratch. It fetches every stream except the legacy call
     * history, then each stream's message events with directionMask 1. An event counts as unread
     * when its timestamp is later than its stream's last-seen timestamp. The return value counts
     * messages, not streams.
     */
    private int getUnreadMessagesCount(String senderUri) {
        StreamQuery streamQuery = new StreamQuery();
        streamQuery.withoutStreamKeys = new String[]{StreamQuery.legacyCallHistoryStreamKey()};
        StreamFetchResult result = Instance.Events.fetch(streamQuery);
        mUnreadMessageList.clear();
        mConversationCount = 0;
        // Starts true and is cleared by the first unread message whose stream's first-party URI
        // differs from streamUri.
        isOnlyOneConversationUnread = true;
        String streamUri = senderUri;
        for (EventStream stream : result.streams) {
            EventQuery eventsQuery = new EventQuery();
            eventsQuery.streamKey = stream.key;
            eventsQuery.directionMask = 1;
            eventsQuery.eventType = MessageEvent.class;
            Event[] events = Instance.Events.fetch(eventsQuery).events;
            boolean hasUnread = false;

            for (Event event : events) {
                if (event.getStream().getLastSeenTimestamp().value < event.getTimestamp().value) {
                    mUnreadMessageList.add((MessageEvent)event);
                    // A null or empty sender URI is replaced by the first unread stream's URI.
                    // Example: sender empty and unread messages in streams X, X, Y, so streamUri
                    // becomes X and Y clears the flag.
                    if (TextUtils.isEmpty(streamUri)) {
                        streamUri = event.getStream().getStreamParty(0).currentTransportUri;
                    }
                    if (!streamUri.equals(event.getStream().getStreamParty(0).currentTransportUri)) {
                        isOnlyOneConversationUnread = false;
                    }
                    hasUnread = true;
                }
            }
            // A stream counts once toward mConversationCount however many unread messages it has.
            if (hasUnread) {
                mConversationCount++;
            }
        }
        return mUnreadMessageList.size();
    }

    public void cancelNotification(int id) {
        mManager.cancel(id);
    }

    /**
     * Only the in-progress id is cancelled, so a ringing notification under ID_CALL_INCOMING
     * stays.
     */
    public void cancelRunningNotifications() {
        mManager.cancel(ID_CALL_IN_PROGRESS);
    }

    public void cancelAllNotifications() {
        mManager.cancelAll();
    }

    /**
     * Every call action is a broadcast to NotificationBroadcastReceiver carrying the event id.
     * With request code 0 and FLAG_UPDATE_CURRENT, actions that share an action string share one
     * PendingIntent whose eventId the latest post overwrites, while different action strings stay
     * distinct.
     */
    private static PendingIntent createCallNotificationPendingIntent(Context ctx, String action, long eventId) {
        Intent intent = new Intent(action, null, ctx, NotificationBroadcastReceiver.class);
        final Bundle bundle = new Bundle();
        bundle.putLong("eventId", eventId);
        intent.putExtras(bundle);
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationCompat.Action createDismissAction(Context ctx, long eventId) {
        PendingIntent pintent = createCallNotificationPendingIntent(ctx, "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL", eventId);
        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp,
                AndroidUtil.getString(R.string.dismiss),
                pintent);
    }

    private NotificationCompat.Action createAnswerAction(Context ctx, long eventId) {
        PendingIntent pintent = createCallNotificationPendingIntent(ctx, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL", eventId);
        return new NotificationCompat.Action(R.drawable.ic_call_black_24dp,
                AndroidUtil.getString(R.string.answer),
                pintent);
    }

    private NotificationCompat.Action createAnswerVideoAction(Context ctx, long eventId) {
        PendingIntent pintent = createCallNotificationPendingIntent(ctx, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO", eventId);
        return new NotificationCompat.Action(R.drawable.ic_videocam_black_24dp,
                AndroidUtil.getString(R.string.lbl_answer_video_short),
                pintent);
    }

    /**
     * Uses the same action string as createAnswerAction, so it yields the same PendingIntent; only
     * the icon and label differ.
     */
    private NotificationCompat.Action createAnswerNoVideoAction(Context ctx, long eventId) {
        PendingIntent pintent = createCallNotificationPendingIntent(ctx, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL", eventId);
        return new NotificationCompat.Action(R.drawable.ic_videocam_off_black,
                AndroidUtil.getString(R.string.lbl_answer_audio_short),
                pintent);
    }

    private NotificationCompat.Action createHangupAction(Context ctx, long eventId) {
        PendingIntent pintent = createCallNotificationPendingIntent(ctx, "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL", eventId);
        // With more than one conference the button reads hang up all, otherwise hang up.
        final int text = Instance.Calls.Conferences.count() > 1 ? R.string.lbl_hang_up_all : R.string.lbl_hang_up;
        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, AndroidUtil.getString(text), pintent);
    }

    /**
     * The title is the remote address. Before Android N the app name is appended with the bullet
     * format.
     */
    private String getCallNotificationTitle(CallEvent event) {
        String title = MessageUtil.getEventAddress(event);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            title = AndroidUtil.getString(R.string.notification_bullet, title, AndroidUtil.getString(R.string.app_name));
        }
        return title;
    }

    /**
     * Source-only marker for channel id parameters. It lists no allowed values, so it checks
     * nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {
    }

    /**
     * Source-only marker for the defaults bit mask passed to showNotification. Like Channel, it
     * lists no allowed values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Defaults {
    }
}
