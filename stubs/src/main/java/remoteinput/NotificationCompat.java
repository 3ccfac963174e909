// Bridge: the app's name for androidx.core.app.NotificationCompat (Builder and BigTextStyle are inherited).
package remoteinput;

public class NotificationCompat extends androidx.core.app.NotificationCompat {
}
