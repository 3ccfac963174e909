/*
 * Turns scheduled alarm broadcasts into local notifications, with the "request_code" extra
 * choosing between onboarding, inactivity, no-launch, empowerment and TalriNia no-connection
 * paths. onReceive stores the context, content resolver and notification manager in fields that
 * all private helpers and the inner listener read, so it must run before any of them. The builders
 * query the items, devices and empowerment content providers, read and advance notification levels
 * in AppPreferences, and return null when a notification is to be skipped. The empowerment path is
 * asynchronous: an Otto listener is registered, sync and score requests are started, and the
 * notification is posted when the score event arrives. After each alarm, cancelAlarm is called for
 * the handled type, and the onboarding and inactivity types are started again through
 * SevenDaysTrendService while their levels stay below the last step.
 */
package com.prirorio.esysta.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.DevicesContract;
import com.prirorio.esysta.data.EsystaContract.EmpowermentContract;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.EmpowermentScore;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.service.SevenDaysTrendService;
import com.prirorio.esysta.ui.DashboardActivity;
import com.prirorio.esysta.ui.EmpowermentActivity;
import com.prirorio.esysta.ui.HistoryActivity;
import com.prirorio.esysta.ui.MyDevicesActivity;
import com.prirorio.esysta.ui.ProductTourActivity;

import app.log.AppPreferences;
import app.log.Logger;

import app.events.CurrentEvaluationLoadedEvent;
import app.events.EmpowermentScoreLoadedEvent;

import app.sync.SyncRequests;

import com.squareup.otto.Subscribe;


public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getSimpleName();

    /**
     * Set at the start of each onReceive and read by every helper below, including
     * NotificationEventListener, which runs after onReceive has returned.
     */
    private Context context;
    private ContentResolver contentResolver;
    /**
     * Kept so the listener can unregister this same instance once the empowerment score event
     * arrives.
     */
    private NotificationEventListener eventListener;
    private NotificationManager notificationManager;

    /**
     * FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so this reports
     * whether a matching PendingIntent exists. A match needs the same request code (the type) and
     * an intent equal by action, data and component, because extras are not compared.
     */
    public static boolean isAlarmScheduled(Context context, int type, Intent intent) {
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, type, intent, flags) != null;
    }

    @Override
    public void onReceive(Context context, Intent alarmIntent) {
        // A missing "request_code" key reads as 0 and is handled as the onboarding type. The
        // intent must carry extras, since getExtras() is dereferenced directly.
        int type = alarmIntent.getExtras().getInt("request_code");
        Logger.log(TAG, "AlarmReceiver onReceive type = " + type);
        this.contentResolver = context.getContentResolver();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.context = context;
        // Channels must exist before notify on Android 8 and later. Recreating an existing channel
        // keeps the settings the user changed, so this can run on every alarm. The TalriNia type
        // builds its channel id from the intent action.
        if (type == 4) {
            createTalriNiaChannel(alarmIntent.getAction());
        } else {
            createOnboardingChannels();
        }
        // These values are read before the switch because the builders advance them, and the
        // rescheduling checks at the end use these pre-alarm values. For example, level 3 is read,
        // case 0 raises the stored level to 4, yet 3 < 4, so type 0 is started once more. That
        // later run sees 4, builds nothing and ends the chain.
        int onboardingLevel = AppPreferences.getOnboardingNotificationLevel(context);
        int inactivityLevel = AppPreferences.getInactivityNotificationLevel(context);
        Notification notification;
        boolean isSeqInterruptedNotification = AppPreferences.isSequenceInterruptedNotification(context);
        switch (type) {
            case 0:
                // While the GUI lock preference is set, cases 0 to 2 post nothing. The fixed ids
                // make a new notice of the same kind replace the previous one.
                if (!AppPreferences.isGuiLock(context)) {
                    notification = buildOnboardingNotification(onboardingLevel);
                    if (notification != null) {
                        notificationManager.notify(101, notification);
                    }
                }
                break;
            case 1:
                if (!AppPreferences.isGuiLock(context)) {
                    notification = buildInactivityNotification();
                    if (notification != null) {
                        notificationManager.notify(102, notification);
                    }
                }
                break;
            case 2:
                if (!AppPreferences.isGuiLock(context)) {
                    notification = buildNoLaunchNotification();
                    if (notification != null) {
                        notificationManager.notify(103, notification);
                    }
                }
                break;
            case 3:
                // Registered before the requests below, so the listener is already on the bus when
                // the empowerment score is requested. The notification itself is posted from
                // onEmpowermentLoadedEvent.
                eventListener = new NotificationEventListener();
                Application.getInstance().getRepository().register(eventListener);
                SyncRequests.performSync(context);
                SyncRequests.requestCurrentEvaluation(context);
                SyncRequests.requestEmpowermentScore(context);
                SevenDaysTrendService.start(context, 3);
                break;
            case 4:
                showTalriNiaNotification(alarmIntent);
                break;
            default:
                break;
        }
        // Runs for every type, including unknown codes that fell through to the default branch.
        SevenDaysTrendService.cancelAlarm(context, type);
        // The no-launch type (2) leaves levels, flags and restarts untouched.
        if (type != 2) {
            // Any match in countLockedEvents moves both sequences to their final levels and sets
            // the interrupted flag. Later onboarding builds then hit the default case, and later
            // inactivity builds match neither level check, so both return null.
            if (countLockedEvents() > 0) {
                AppPreferences.setOnboardingNotificationLevel(context, 4);
                AppPreferences.setInactivityNotificationLevel(context, 2);
                AppPreferences.markSequenceInterrupted(context);
                AppPreferences.markNoLaunchNotification(context);
            }
            // Uses the level read at the top, so a run that has just forced level 4 above still
            // starts type 0 one more time.
            if (onboardingLevel < 4) {
                SevenDaysTrendService.start(context, 0);
            }
            // Type 1 is started again only while the timed inactivity steps remain and the
            // one-time interrupted notice has not yet been shown as of this alarm's start.
            if (inactivityLevel < 2 && !isSeqInterruptedNotification) {
                SevenDaysTrendService.start(context, 1);
            }
        }
    }

    private Notification buildTalriNiaNotification(String deviceAddress) {
        // Expects a stored, non-deleted TalriNia device with this address. A null result makes
        // the next line throw.
        Device device = findDeviceByAddress(deviceAddress);
        String deviceName = device.getInsulinPreparation();
        // The lower-cased insulin color enum name must match a color resource name. When no such
        // resource exists, getIdentifier returns 0 and getColor then throws.
        String colorName = device.getInsulinColor().name().toLowerCase();
        int color = context.getResources().getIdentifier(colorName, "color", context.getPackageName());
        // The round needle icon is tinted with the device color using MULTIPLY, then drawn into an
        // ARGB bitmap of its intrinsic size, which becomes the large icon.
        Drawable drawable = context.getDrawable(R.drawable.ic_needle_round);
        drawable.setColorFilter(context.getColor(color), PorterDuff.Mode.MULTIPLY);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        String content = String.format(context.getString(R.string.talrinia_no_connection_notification_text), deviceName);
        // This channel id must equal the one built from the intent action in
        // createTalriNiaChannel, so the action has to hold the same address as the
        // "device_address" extra.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "talrinia_noconnection_" + deviceAddress)
                        .setContentTitle(String.format(context.getString(R.string.talrinia_no_connection_notification_title), deviceName))
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat)
                        .setColor(ContextCompat.getColor(context, R.color.primary))
                        .setLargeIcon(bitmap)
                        .setContentIntent(buildPendingIntent(7));
        notificationBuilder.setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        return notificationBuilder.build();
    }

    /**
     * Summary notice for several disconnected devices. It posts to the channel whose id is the
     * bare prefix, which createTalriNiaChannel creates only when the intent action is null or
     * empty.
     */
    private Notification buildMultipleDevicesNotification() {
        String content = context.getString(R.string.talrinia_no_connection_notification_text_plural);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "talrinia_noconnection_")
                        .setContentTitle(context.getString(R.string.talrinia_no_connection_notification_title_plural))
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat)
                        .setColor(ContextCompat.getColor(context, R.color.primary))
                        .setContentIntent(buildPendingIntent(7));
        notificationBuilder.setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        return notificationBuilder.build();
    }

    /**
     * The onboarding channel, also used by the inactivity and no-launch notices, has low
     * importance. The empowerment channel uses the default importance.
     */
    private void createOnboardingChannels() {
        NotificationChannel onboardingChannel = new NotificationChannel("onboarding_activity_notification",
                context.getString(R.string.onboarding_activity_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(onboardingChannel);
        NotificationChannel empowermentChannel = new NotificationChannel("empowerment_notification",
                context.getString(R.string.empowerment_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(empowermentChannel);
    }

    /**
     * Each call creates one channel. With an address it creates the per-device one; otherwise it
     * creates the bare-prefix one. For example, action "X1" gives channel
     * "talrinia_noconnection_X1".
     */
    private void createTalriNiaChannel(String deviceAddress) {
        NotificationChannel defaultChannel = new NotificationChannel("talrinia_noconnection_",
                context.getString(R.string.talrinia_connection_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        NotificationChannel notificationChannel = defaultChannel;
        if (deviceAddress != null && !deviceAddress.isEmpty()) {
            notificationChannel = new NotificationChannel("talrinia_noconnection_" + deviceAddress,
                    context.getString(R.string.talrinia_connection_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        }
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Returns the first stored TalriNia device with this address whose rest_method is not DELETE,
     * or null when none matches.
     */
    private Device findDeviceByAddress(String deviceAddress) {
        String[] projection = DevicesContract.PROJECTION;
        String selection = "product = ? AND rest_method != ? AND address = ?";
        String[] selectionArgs = new String[]{Device.Product.TALRINIA.name(), Device.RestMethod.DELETE.name(), deviceAddress};
        Cursor cursor = contentResolver.query(DevicesContract.CONTENT_URI, projection, selection, selectionArgs, null);
        Device device = null;
        if (cursor.moveToFirst()) {
            device = Device.fromCursor(cursor);
        }
        cursor.close();
        return device;
    }

    /**
     * When both keys are present, the single-device key wins. With neither key, nothing is posted.
     */
    private void showTalriNiaNotification(Intent alarmIntent) {
        BaseBundle extras = alarmIntent.getExtras();
        if (extras.containsKey("device_address")) {
            String deviceAddress = alarmIntent.getStringExtra("device_address");
            Notification notification = buildTalriNiaNotification(deviceAddress);
            // notification id derived from the device address
            char[] codeAr = deviceAddress.toCharArray();
            // The id starts at 301 and adds each char code; for example, address "AB" gives 301 +
            // 65 + 66 = 432. Addresses with equal character sums share an id, so one notice
            // replaces the other.
            int uniqueCode = 301;
            for (char c : codeAr) {
                uniqueCode += (int) c;
            }
            notificationManager.notify(uniqueCode, notification);
        } else if (extras.containsKey("device_addresses")) {
            // Only the presence of "device_addresses" is checked; its contents are not read here.
            Notification notification = buildMultipleDevicesNotification();
            notificationManager.notify(302, notification);
        }
    }

    /**
     * Each level advances the stored level by one before its checks, so a level whose conditions
     * fail is still used up and the next alarm moves on. For example, level 2 with one event
     * stores 3, fails countEvents() < 2 and returns null. Levels of 4 and above return null and
     * leave the stored level as it is.
     */
    private Notification buildOnboardingNotification(int onboardingNotificationLevel) {
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "onboarding_activity_notification");
        String content;
        switch (onboardingNotificationLevel) {
            case 3:
                AppPreferences.setOnboardingNotificationLevel(context, onboardingNotificationLevel + 1);
                // Day four needs at least one event, no locked item, a signed-in user and no
                // assistant view.
                if (countEvents() < 1 || countLockedEvents() != 0) {
                    return null;
                }
                if (AppPreferences.isSignedIn(context) && !AppPreferences.isAssistantView(context)) {
                    // Only the first space-separated word of the stored name is used in the
                    // greeting.
                    String name = AppPreferences.getName(context).split(" ")[0];
                    content = String.format(context.getString(R.string.onboarding_day_four_notification_text), name);
                    notificationBuilder.setContentTitle(context.getString(R.string.onboarding_day_four_notification_title))
                            .setContentText(content)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_stat)
                            .setColor(ContextCompat.getColor(context, R.color.primary))
                            .setContentIntent(buildPendingIntent(4));
                } else {
                    return null;
                }
                break;
            case 2:
                AppPreferences.setOnboardingNotificationLevel(context, onboardingNotificationLevel + 1);
                // Day three needs at least two events, no locked item and no earlier history view.
                // Its notice opens HistoryActivity through type 1.
                if (countEvents() < 2 || countLockedEvents() != 0) {
                    return null;
                }
                if (AppPreferences.isHistoryView(context)) {
                    return null;
                }
                content = context.getString(R.string.onboarding_day_three_notification_text);
                notificationBuilder.setContentTitle(context.getString(R.string.onboarding_day_three_notification_title))
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat)
                        .setColor(ContextCompat.getColor(context, R.color.primary))
                        .setContentIntent(buildPendingIntent(1));
                break;
            case 1:
                AppPreferences.setOnboardingNotificationLevel(context, onboardingNotificationLevel + 1);
                // Day two needs at least one event and no locked item. The signed-in text prepends
                // a named greeting to the shared second part.
                if (countEvents() < 1 || countLockedEvents() != 0) {
                    return null;
                }
                if (AppPreferences.isSignedIn(context)) {
                    String name = AppPreferences.getName(context).split(" ")[0];
                    content = String.format(context.getString(R.string.onboarding_day_two_notification_text_1), name) +
                            context.getString(R.string.onboarding_day_two_notification_text_2);
                } else {
                    content = context.getString(R.string.onboarding_day_two_notification_text_2);
                }
                notificationBuilder.setContentTitle(context.getString(R.string.onboarding_day_two_notification_title))
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat)
                        .setColor(ContextCompat.getColor(context, R.color.primary))
                        .setContentIntent(buildPendingIntent(0));
                break;
            case 0:
                AppPreferences.setOnboardingNotificationLevel(context, onboardingNotificationLevel + 1);
                // Day one is shown only while no insulin, glucose or carbohydrate item exists yet.
                if (countEvents() != 0) {
                    return null;
                }
                if (AppPreferences.isSignedIn(context)) {
                    String name = AppPreferences.getName(context).split(" ")[0];
                    // The separator travels inside the argument, so the unsigned call below
                    // inserts nothing extra.
                    content = String.format(context.getString(R.string.onboarding_day_one_notification_text),
                            ", " + name);
                } else {
                    content = String.format(context.getString(R.string.onboarding_day_one_notification_text), "");
                }
                notificationBuilder.setContentTitle(context.getString(R.string.onboarding_day_one_notification_title))
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat)
                        .setColor(ContextCompat.getColor(context, R.color.primary))
                        .setContentIntent(buildPendingIntent(3));
                break;
            default:
                return null;
        }
        // Reached only by cases 0 to 3, each of which has set content on its way here.
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        return notificationBuilder.build();
    }

    private Notification buildInactivityNotification() {
        // Reads the level and flag again from preferences. They equal onReceive's values here
        // because nothing writes them in between.
        int inactivityNotificationLevel = AppPreferences.getInactivityNotificationLevel(context);
        boolean isSeqInterruptedNotification = AppPreferences.isSequenceInterruptedNotification(context);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "onboarding_activity_notification");
        String content;
        // The interrupted-sequence branch runs only when hasEventGap() returns true and the
        // one-time flag is unset. Every other case takes the timed path.
        if (!hasEventGap() || isSeqInterruptedNotification) {
            if (countEvents() < 3) {
                return null;
            }
            // A value of -1 means there are no events. A last event dated after now also yields a
            // negative span and is skipped.
            if (getTimeSinceLastEvent() <= -1 ) {
                return null;
            }
            // Levels are checked in order: level 0 needs three or more days since the last event,
            // and level 1 needs seven or more. For example, eight idle days at level 0 give the
            // three-day text and level 1. The next run at eight or more days gives the seven-day
            // text and level 2, after which both checks fail.
            if (getTimeSinceLastEvent() >= DateUtils.DAY_IN_MILLIS * 3L && inactivityNotificationLevel == 0) {
                if (AppPreferences.isSignedIn(context)) {
                    String name = AppPreferences.getName(context).split(" ")[0];
                    content = String.format(context.getString(R.string.inactivity_three_days_notification_text),
                            ", " + name);
                } else {
                    content = String.format(context.getString(R.string.inactivity_three_days_notification_text), "");
                }
                notificationBuilder.setContentTitle(context.getString(R.string.inactivity_three_days_notification_title))
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat)
                        .setColor(ContextCompat.getColor(context, R.color.primary))
                        .setContentIntent(buildPendingIntent(0));
            } else if (getTimeSinceLastEvent() >= DateUtils.DAY_IN_MILLIS * 7L && inactivityNotificationLevel == 1) {
                if (AppPreferences.isSignedIn(context)) {
                    String name = AppPreferences.getName(context).split(" ")[0];
                    content = String.format(context.getString(R.string.inactivity_seven_days_notification_text),
                            ", " + name + ",");
                } else {
                    content = String.format(context.getString(R.string.inactivity_seven_days_notification_text), "");
                }
                notificationBuilder.setContentTitle(context.getString(R.string.inactivity_seven_days_notification_title))
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat)
                        .setColor(ContextCompat.getColor(context, R.color.primary))
                        .setContentIntent(buildPendingIntent(5));
            } else {
                return null;
            }
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
            // Unlike the onboarding levels, this level advances only when a notification is
            // actually built.
            AppPreferences.setInactivityNotificationLevel(context, inactivityNotificationLevel + 1);
        } else {
            if (AppPreferences.isSignedIn(context)) {
                String name = AppPreferences.getName(context).split(" ")[0];
                content = String.format(context.getString(R.string.sequence_interrupted_notification_text),
                        ", " + name);
            } else {
                content = String.format(context.getString(R.string.sequence_interrupted_notification_text), "");
            }
            notificationBuilder.setContentTitle(context.getString(R.string.sequence_interrupted_notification_title))
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setColor(ContextCompat.getColor(context, R.color.primary))
                    .setContentIntent(buildPendingIntent(0))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content));
            // only one time
            AppPreferences.markSequenceInterrupted(context);
        }
        return notificationBuilder.build();
    }

    private Notification buildNoLaunchNotification() {
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "onboarding_activity_notification");
        String content;
        // The flag is stored before the checks, so it is recorded even when the notice is
        // suppressed because a locked item exists or more than two events are stored.
        AppPreferences.markNoLaunchNotification(context);
        if (countLockedEvents() != 0 || countEvents() > 2) {
            return null;
        }
        content = context.getString(R.string.no_launch_five_days_notification_text);
        notificationBuilder.setContentTitle(context.getString(R.string.no_launch_five_days_notification_title))
                .setContentText(content)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(ContextCompat.getColor(context, R.color.primary))
                .setContentIntent(buildPendingIntent(2))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        return notificationBuilder.build();
    }

    /**
     * The text comes from the first row of the empowerment table. An empty table returns null, and
     * the listener then posts nothing.
     */
    private Notification buildEmpowermentNotification() {
        Cursor cursor = contentResolver.query(EmpowermentContract.CONTENT_URI, EmpowermentContract.PROJECTION, null, null, null);
        if (cursor.moveToFirst()) {
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, "empowerment_notification");
            String content = EmpowermentScore.getMessageTitleFromCursor(cursor);
            notificationBuilder.setContentTitle(context.getString(R.string.empowerment_notification_title))
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setColor(ContextCompat.getColor(context, R.color.primary))
                    .setContentIntent(buildPendingIntent(6));
            return notificationBuilder.build();
        } else {
            return null;
        }
    }

    /**
     * Fixed text used while the GUI lock preference is set, so no score-derived message is shown.
     */
    private Notification buildNeutralEmpowermentNotification() {
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "empowerment_notification");
        String content = context.getString(R.string.neutral_empowerment_notification_text);
        notificationBuilder.setContentTitle(context.getString(R.string.empowerment_notification_title))
                .setContentText(content)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(ContextCompat.getColor(context, R.color.primary))
                .setContentIntent(buildPendingIntent(6));
        return notificationBuilder.build();
    }

    /**
     * The type doubles as the PendingIntent request code, so each destination gets its own
     * PendingIntent and FLAG_UPDATE_CURRENT refreshes only intents of the same type. Type 0 and
     * unlisted values open DashboardActivity without extras, while 3, 4 and 5 open it with a
     * "deeplink" extra equal to the type.
     */
    private PendingIntent buildPendingIntent(int type) {
        Intent intent = new Intent(context, DashboardActivity.class);
        switch (type) {
            case 1:
                intent.setClass(context, HistoryActivity.class);
                break;
            case 2:
                intent.setClass(context, ProductTourActivity.class);
                break;
            case 3:
            case 4:
            case 5:
                intent.putExtra("deeplink", type);
                break;
            case 6:
                intent.setClass(context, EmpowermentActivity.class);
                break;
            case 7:
                intent.setClass(context, MyDevicesActivity.class);
                break;
        }
        // CLEAR_TOP finishes the activities above an existing instance of the target in its task,
        // instead of stacking another copy over them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, type, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns -1 when no counted event exists; otherwise, the milliseconds from the last event to
     * now.
     */
    private long getTimeSinceLastEvent() {
        long lastEventTime = getLastEventTime();
        if (lastEventTime > -1) {
            long now = System.currentTimeMillis();
            return now - lastEventTime;
        }
        return -1;
    }

    // true when each of the four days before the day of the last event holds an event, or when there are no events
    private boolean hasEventGap() {
        // Day indices are whole UTC days since the epoch, obtained by integer division. For
        // example, a last event on day 100 makes the loop check days 99 down to 96.
        long today = getLastEventTime() / DateUtils.DAY_IN_MILLIS;
        long threeDaysAgo = today - 4;
        String[] projection = {"event_date", "kind"};
        String selection = "kind = ? OR kind = ? OR kind = ?";
        String[] selectionArgs = new String[]{Item.Kind.INSULIN.name(), Item.Kind.GLUCOSE.name(), Item.Kind.CARBOHYDRATE.name()};
        String sortOrder = "event_date ASC";
        Cursor cursor = contentResolver.query(ItemsContract.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor != null && cursor.moveToLast()) {
            // The ascending cursor is walked backward from the newest event. For each day i,
            // events on or after day i+1 are skipped, and the newest remaining one must not fall
            // before the start of day i.
            long datePrevious = cursor.getLong(cursor.getColumnIndexOrThrow("event_date"));
            for (long i = today - 1; i >= threeDaysAgo; i--) {
                while (datePrevious >= DateUtils.DAY_IN_MILLIS * (i + 1)) {
                    if (cursor.moveToPrevious()) {
                        datePrevious = cursor.getLong(cursor.getColumnIndexOrThrow("event_date"));
                    } else {
                        // Running out of rows while skipping means day i and every earlier day
                        // hold no event.
                        return false;
                    }
                }

                // The newest remaining event lies before day i, so day i is empty.
                if (datePrevious < DateUtils.DAY_IN_MILLIS * i) {
                    return false;
                }
            }
        } else {
            return true;
        }
        cursor.close();
        return true;
    }

    private long getLastEventTime() {
        String[] projection = {"event_date"};
        String selection = "kind = ? OR kind = ? OR kind = ?";
        String[] selectionArgs = new String[]{Item.Kind.INSULIN.name(), Item.Kind.GLUCOSE.name(), Item.Kind.CARBOHYDRATE.name()};
        String sortOrder = "event_date ASC";
        Cursor cursor = contentResolver.query(ItemsContract.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        // The query is sorted ascending and read from its last row, so this is the largest
        // event_date among insulin, glucose and carbohydrate items.
        if (cursor != null && cursor.moveToLast()) {
            long lastEventTime = cursor.getLong(cursor.getColumnIndexOrThrow("event_date"));
            cursor.close();
            return lastEventTime;
        }
        return -1;
    }

    private int countLockedEvents() {
        int counter = 0;
        String[] projection = {"event_date"};
        // SQL AND binds tighter than OR, so this counts locked insulin, glucose or carbohydrate
        // items plus every unlocked item whose device_product is TALRINIA, whatever its kind.
        String selection = "locked = ? AND  ( kind = ? OR kind = ? OR kind = ? )  OR locked = ? AND device_product = ?";
        String[] selectionArgs = new String[]{"1", Item.Kind.INSULIN.name(), Item.Kind.GLUCOSE.name(), Item.Kind.CARBOHYDRATE.name(), "0", Device.Product.TALRINIA.name()};
        Cursor cursor = contentResolver.query(ItemsContract.CONTENT_URI, projection, selection, selectionArgs, null);
        // A null cursor counts as zero matches.
        if (cursor != null) {
            counter = cursor.getCount();
            cursor.close();
        }
        return counter;
    }

    private int countEvents() {
        int counter = 0;
        String[] projection = {"event_date"};
        String selection = "kind = ? OR kind = ? OR kind = ?";
        String[] selectionArgs = new String[]{Item.Kind.INSULIN.name(), Item.Kind.GLUCOSE.name(), Item.Kind.CARBOHYDRATE.name()};
        // Counts every insulin, glucose and carbohydrate item regardless of its locked state; a
        // null cursor gives 0.
        Cursor cursor = contentResolver.query(ItemsContract.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            counter = cursor.getCount();
            cursor.close();
        }
        return counter;
    }

    private class NotificationEventListener {

        @Subscribe
        public void onEmpowermentLoadedEvent(EmpowermentScoreLoadedEvent event) {
            Notification notification;
            // With the GUI lock set, the neutral text replaces the score-derived message, and the
            // empowerment table is not read.
            if (AppPreferences.isGuiLock(context)) {
                notification = buildNeutralEmpowermentNotification();
            } else {
                notification = buildEmpowermentNotification();

            }
            if (notification != null) {
                notificationManager.notify(201, notification);
            }
            // Unregistering after the first score event means later score loads post nothing
            // through this listener until another type 3 alarm registers a new one.
            Application.getInstance().getRepository().unregister(eventListener);
        }

        @Subscribe
        public void onCurrentEvaluationLoadedEvent(CurrentEvaluationLoadedEvent event) {

        }
    }
}
