// Bridge: the app's name for androidx.core.app.NotificationCompat; its Builder adds setTitle = setContentTitle
// and setText = setContentText.
package notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

public class NotificationSupport extends NotificationCompat {

    public static class Builder extends NotificationCompat.Builder {

        public Builder(Context context, String channelId) {
            super(context, channelId);
        }

        public Builder setTitle(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        public Builder setText(CharSequence text) {
            setContentText(text);
            return this;
        }
    }
}
