package kr.co.mivato.widget;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Starts a widget sync on calendar-change pushes and registers refreshed push tokens. */
public class WidgetMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only data pushes typed "calendar_changed" start a sync; every other message is ignored.
        if ("calendar_changed".equals(message.getData().get("type"))) {
            WidgetSyncJobService.scheduleImmediate(this);
        }
    }

    @Override
    public void onNewToken(String token) {
        WidgetSyncClient.registerTokenAsync(this, token);
    }
}
