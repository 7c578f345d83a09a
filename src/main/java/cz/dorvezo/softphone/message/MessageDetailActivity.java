/*
 * Shows one message stream and sends text into it. onCreate reads the stream key and wires the
 * views. Between onResume and onPause the activity is registered with Listeners, so every events
 * change rebuilds the list through refresh, and the stream's last-seen time is stamped at both
 * ends. An attachment goes from the attach menu through a permission request, with the menu id as
 * the request code, to a camera or picker activity. onActivityResult keeps the result in
 * mImageCaptureFile or mImageUri, and send appends its name to the text and clears it.
 */
package cz.dorvezo.softphone.message;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.BasePermissionActivity;
import cz.dorvezo.softphone.app.NotificationHandler;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.camera.CameraActivity;

import java.io.File;
import java.util.Arrays;

/**
 * One conversation (the stream of the "streamKey" extra): its messages oldest first, a field to
 * send text and an attach menu (photo, gallery, document, video). An attachment is sent with the
 * next message as its file name appended to the text.
 */
public class MessageDetailActivity extends BasePermissionActivity implements Listeners.OnEventsChanged {
    /**
     * Only the presence of EXTRA_SHOW_KEYBOARD is checked, through hasExtra, so any value, even
     * false, opens the keyboard.
     */
    public static final String EXTRA_STREAM_KEY = "streamKey";
    public static final String EXTRA_SHOW_KEYBOARD = "showKeyboard";

    private static final Log LOG = new Log(MessageDetailActivity.class);
    /**
     * Request codes for onActivityResult; its switch tells these apart from REQUEST_CAMERA, which
     * the photo camera result arrives under.
     */
    private static final int REQUEST_VIDEO = 2;
    private static final int REQUEST_GALLERY = 3;
    private static final int REQUEST_DOCUMENT = 4;

    private String mStreamKey;
    private Toolbar mToolbar;
    /**
     * Holds one display string per message, rebuilt from scratch on every refresh.
     */
    private ArrayAdapter<String> mAdapter;
    private ListView mListView;
    private ImageView mAttachmentView;
    private TextView mAttachmentNameView;
    private EditText mTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStreamKey = getIntent().getStringExtra(EXTRA_STREAM_KEY);
        // Without a key the activity finishes before setContentView, so no view is set up;
        // onResume and onPause test mStreamKey for that reason.
        if (mStreamKey == null) {
            LOG.fail("No stream key in extras.");
            finish();
            return;
        }
        setContentView(R.layout.message_detail_activity);

        mToolbar = (Toolbar) findViewById(R.id.message_toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        mToolbar.setNavigationOnClickListener(v -> finish());

        mListView = (ListView) findViewById(R.id.message_list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        mListView.setAdapter(mAdapter);

        mAttachmentView = (ImageView) findViewById(R.id.message_attachment);
        mAttachmentNameView = (TextView) findViewById(R.id.message_attachment_name);
        mTextView = (EditText) findViewById(R.id.message_text);
        findViewById(R.id.message_send).setOnClickListener(v -> send());
        findViewById(R.id.message_attach).setOnClickListener(this::showAttachMenu);

        // The soft input mode is set together with the focus so the keyboard appears as the
        // activity opens.
        if (getIntent().hasExtra(EXTRA_SHOW_KEYBOARD)) {
            mTextView.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getEventStream returns null without a key, so markSeen and refresh are skipped for an
        // activity that is already finishing.
        if (mStreamKey == null) {
            return;
        }
        markSeen();
        SoftphoneApplication.instance().getNotificationHandler().cancelNotification(NotificationHandler.ID_MESSAGE);
        // Registering here and unregistering in onPause means refresh runs only while the
        // conversation is in the foreground.
        Listeners.register(this);
        refresh();
    }

    @Override
    protected void onPause() {
        // Unregistering comes first, so no refresh runs while the activity is pausing.
        Listeners.unregister(this);
        // Messages that arrived while the conversation was shown have been seen too.
        if (mStreamKey != null) {
            markSeen();
        }
        super.onPause();
    }

    public EventStream getEventStream() {
        return mStreamKey == null ? null : EventStream.load(mStreamKey);
    }

    /**
     * Callers make sure mStreamKey is set, because getEventStream returns null without it.
     */
    private void markSeen() {
        EventStream stream = getEventStream();
        stream.setLastSeenNow();
        stream.save();
    }

    @Override
    public void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams) {
        refresh();
    }

    private void refresh() {
        // The query is limited to this stream and to MessageEvent, which is what makes the cast in
        // the loop below hold.
        EventQuery query = new EventQuery();
        query.streamKey = mStreamKey;
        query.eventType = MessageEvent.class;
        Event[] events = Instance.Events.fetch(query).events;
        // Sorts by timestamp ascending, so the oldest message comes first; Long.compare avoids the
        // overflow a subtraction could hit.
        Arrays.sort(events, (a, b) -> Long.compare(a.getTimestamp().value, b.getTimestamp().value));

        mToolbar.setTitle(getPeerTitle(events));
        mAdapter.clear();
        for (Event event : events) {
            MessageEvent message = (MessageEvent) event;
            // Messages with direction 2 use the screens_message_own format with the content alone;
            // any other direction gets the sender prefix through MessageUtil.getMessage.
            mAdapter.add(message.getDirection() == 2 ?
                    getString(R.string.screens_message_own, message.getContent()) :
                    MessageUtil.getMessage(message, true));
        }
        // Selects the last row so the newest message is in view after each rebuild.
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    /**
     * The stream's party (name, else readable number), else the first message's sender, else the
     * stream key.
     */
    private String getPeerTitle(Event[] events) {
        EventStream stream = getEventStream();
        if (stream.getStreamPartyCount() > 0) {
            StreamParty party = stream.getStreamParty(0);
            if (!TextUtils.isEmpty(party.displayName)) {
                return party.displayName;
            }
            // A party without a display name is titled by its transport uri in human-readable
            // form.
            if (!TextUtils.isEmpty(party.currentTransportUri)) {
                return new ResolvedPeerAddress(party.currentTransportUri).getHumanReadable();
            }
        }
        // With no usable party, the title comes from the first message in time order, and with no
        // messages at all it is the raw stream key.
        return events.length > 0 ? MessageUtil.getEventAddress(events[0]) : mStreamKey;
    }

    private void send() {
        // Example: text " hi " with the attachment "img.jpg" sends "hi img.jpg"; an empty text
        // sends just "img.jpg".
        String text = mTextView.getText().toString().trim();
        String attachment = getAttachmentName();
        if (attachment != null) {
            text = text.isEmpty() ? attachment : text + " " + attachment;
        }
        // With no text and no attachment nothing is sent, and the field and attachment stay as
        // they are.
        if (text.isEmpty()) {
            return;
        }
        Instance.Messages.send(mStreamKey, text);
        mTextView.setText("");
        clearAttachment();
    }

    private String getAttachmentName() {
        // The camera file is checked first, but each result clears the attachment before setting
        // one, so at most one of the two is set.
        if (mImageCaptureFile != null) {
            return mImageCaptureFile.getName();
        } else if (mImageUri != null) {
            return mImageUri.getLastPathSegment();
        }
        return null;
    }

    private void clearAttachment() {
        mImageCaptureFile = null;
        mImageUri = null;
        // Going through setPhoto also hides the preview view, because it is given a null bitmap.
        setPhoto(null);
        mAttachmentNameView.setVisibility(View.GONE);
    }

    private void showAttachMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        Menu menu = popup.getMenu();
        // The item ids also serve as permission request codes, so onPermissionGranted receives the
        // same id and can tell which source was chosen.
        menu.add(Menu.NONE, OPTION_PHOTO_CAMERA, Menu.NONE, R.string.screens_attach_photo);
        menu.add(Menu.NONE, OPTION_GALLERY, Menu.NONE, R.string.screens_attach_gallery);
        menu.add(Menu.NONE, OPTION_DOCUMENT, Menu.NONE, R.string.screens_attach_document);
        menu.add(Menu.NONE, OPTION_VIDEO_CAMERA, Menu.NONE, R.string.screens_attach_video);
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                // Photo and video both need the camera permission; gallery and document need
                // storage.
                case OPTION_PHOTO_CAMERA:
                case OPTION_VIDEO_CAMERA:
                    askCameraPermission(item.getItemId());
                    return true;
                case OPTION_GALLERY:
                case OPTION_DOCUMENT:
                    askStoragePermission(item.getItemId());
                    return true;
            }
            return false;
        });
        popup.show();
    }

    @Override
    protected void onPermissionGranted(@NonNull Permission pPermission, int pRequestCode) {
        switch (pRequestCode) {
            case OPTION_PHOTO_CAMERA:
                startCamera();
                break;
            case OPTION_VIDEO_CAMERA:
                // The video camera is started with REQUEST_VIDEO, so its result comes back under
                // that code and not REQUEST_CAMERA.
                startCamera(CameraActivity.CAMERA_TYPE_VIDEO, REQUEST_VIDEO);
                break;
            case OPTION_GALLERY:
                startPicker(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_GALLERY);
                break;
            case OPTION_DOCUMENT:
                // ACTION_OPEN_DOCUMENT needs KitKat or later, so older systems fall back to
                // ACTION_GET_CONTENT; CATEGORY_OPENABLE limits the choices to content that can be
                // opened as a stream, of any type.
                Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                        Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
                startPicker(intent, REQUEST_DOCUMENT);
                break;
        }
    }

    private void startPicker(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            LOG.error("No app to pick from: %s", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // super is called first, before the early returns, so the base class sees every result.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves any earlier attachment in place.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CAMERA:
            case REQUEST_VIDEO:
                String path = data.getStringExtra(CameraActivity.EXTRA_FILE_PATH);
                if (path == null) {
                    return;
                }
                // The old attachment is cleared first so the new file does not sit beside an older
                // uri or preview.
                clearAttachment();
                mImageCaptureFile = new File(path);
                // The file is decoded into a preview only when the EXTRA_FILE_TYPE flag is false
                // or absent; otherwise just the file name is shown.
                if (!data.getBooleanExtra(CameraActivity.EXTRA_FILE_TYPE, false)) {
                    setPhoto(BitmapFactory.decodeFile(path));
                }
                break;
            case REQUEST_GALLERY:
            case REQUEST_DOCUMENT:
                if (data.getData() == null) {
                    return;
                }
                // Clearing first also drops a camera file, which getAttachmentName would otherwise
                // prefer over the new uri.
                clearAttachment();
                mImageUri = data.getData();
                break;
            default:
                // Unknown request codes return here, so the name view changes only after a new
                // attachment was stored.
                return;
        }
        mAttachmentNameView.setText(getAttachmentName());
        mAttachmentNameView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the photo in the attachment preview, which is hidden without one.
     */
    @Override
    protected void setPhoto(Bitmap pPhoto) {
        // The view lets go of the old bitmap before the base recycles it.
        mAttachmentView.setImageBitmap(null);
        // The bitmap is handed to the base before the view gets it, and a null bitmap hides the
        // preview.
        super.setPhoto(pPhoto);
        mAttachmentView.setImageBitmap(pPhoto);
        mAttachmentView.setVisibility(pPhoto == null ? View.GONE : View.VISIBLE);
    }

    @NonNull
    @Override
    protected Class<? extends BasePermissionActivity> getOriginatorClass() {
        return MessageDetailActivity.class;
    }
}
