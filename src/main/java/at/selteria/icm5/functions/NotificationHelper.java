/*
 * Wraps NotificationCompat.Builder with fluent setters that only record values in fields.
 * getNotification or raise then copies those fields onto a builder created once per instance and
 * builds it. raise also posts the result under notificationId through the NotificationManager
 * obtained at construction. Calling setupCustomSound before raise swaps in the user's stored tone
 * and notification volume, and raise puts the saved volume back afterwards. On Android O and
 * later, the static channel methods create the channel that the builder's channel id refers to, so
 * they need to run before notifications are posted on it.
 */
package at.selteria.icm5.functions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import at.selteria.icm5.R;
import at.selteria.icm5.data.LogData;

public class NotificationHelper {
    public static final String DEFAULT_CHANNEL_ID = "ICM5_NOTIFICATIONS";
    /**
     * A boxed Integer that is unboxed when passed to NotificationChannel as the importance.
     */
    public static final Integer DEFAULT_IMPORTANCE = NotificationManager.IMPORTANCE_DEFAULT;

    private String channelId = DEFAULT_CHANNEL_ID;
    private String contentTitle = "";
    private String contentText = "";
    private String ticker = "";
    private Integer smallIcon = R.drawable.icm_logo_small;
    private Bitmap notificationLargeIcon;
    private Integer priority = 0;
    private Boolean autoCancel = false;
    private Boolean onlyAlertOnce = false;
    private Boolean ongoing = false;
    private PendingIntent contentIntent = null;
    private NotificationCompat.Style style = null;
    private Uri sound = null;
    /**
     * Each instance gets its own id at construction, narrowed by the cast from the long that
     * Functions.GenerateId returns. Two helpers therefore post separate notifications unless
     * setNotificationId gives them the same id, in which case the later raise replaces the earlier
     * notification.
     */
    private Integer notificationId = generateRandomId();
    /**
     * -1 means unset. setup passes only positive values to the builder, so by default the builder
     * keeps its own timestamp.
     */
    private long when = -1;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private Context context;

    /**
     * Set only by setupCustomSound. storedSystemVolume holds the notification stream volume read
     * there, and raise writes it back.
     */
    private boolean useCustomSound = false;
    private int storedSystemVolume;

    public NotificationHelper(Context ctx, String cid){
        init(ctx, cid);
    }
    public NotificationHelper(Context ctx){
        init(ctx);
    }

    private void init(Context ctx){
        init(ctx, DEFAULT_CHANNEL_ID);
    }
    private void init(Context ctx, String cid){
        context = ctx;
        channelId = cid;

        // Decoded once per instance; setNotificationLargeIcon replaces it before the next build.
        notificationLargeIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher);

        notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Created once and reused by every setup call, so anything applied to it stays until it is
        // overwritten.
        notificationBuilder = new NotificationCompat.Builder(ctx, cid);
    }

    public NotificationHelper setContentTitle(String title){
        this.contentTitle = title;
        return this;
    }
    public NotificationHelper setContentText(String text){
        this.contentText = text;
        return this;
    }
    public NotificationHelper setTicker(String value) {
        this.ticker = value;
        return this;
    }
    public NotificationHelper setSmallIcon(Integer smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }
    public NotificationHelper setNotificationLargeIcon(Bitmap notificationLargeIcon) {
        this.notificationLargeIcon = notificationLargeIcon;
        return this;
    }
    public NotificationHelper setPriority(Integer priority) {
        this.priority = priority;
        return this;
    }
    public NotificationHelper setAutoCancel(Boolean autoCancel) {
        this.autoCancel = autoCancel;
        return this;
    }
    public NotificationHelper setOnlyAlertOnce(Boolean onlyAlertOnce) {
        this.onlyAlertOnce = onlyAlertOnce;
        return this;
    }
    public NotificationHelper setOngoing(Boolean ongoing) {
        this.ongoing = ongoing;
        return this;
    }
    public NotificationHelper setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
        return this;
    }
    public NotificationHelper setStyle(NotificationCompat.Style style) {
        this.style = style;
        return this;
    }
    public NotificationHelper setSound(Uri value){
        this.sound = value;
        return this;
    }
    public NotificationHelper setWhen(long value){
        this.when = value;
        return this;
    }
    public NotificationHelper setNotificationId(Integer value){
        this.notificationId = value;
        return this;
    }

    /**
     * Must be called before raise for the volume to be put back. Calling it twice without a raise
     * in between saves the already-changed custom volume as the one to restore.
     */
    public void setupCustomSound() {
        useCustomSound = true;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        storedSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        // The tone preference falls back to the default notification ringtone URI. It counts as
        // silent only when the stored text equals the app's silent string resource.
        boolean noSound = Functions.getSharedString(context, "NOTIFICATION_TONE", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()).equals(context.getResources().getString(R.string.silent));
        // The stored text is parsed as the sound URI even in the silent case; the silence then
        // comes from the zero stream volume set below.
        this.setSound(Uri.parse(Functions.getSharedString(context, "NOTIFICATION_TONE", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())));
        // The volume comes from NOTIFICATION_VOLUME, or 7 when unset.
        // FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume change itself from playing a sound or
        // vibrating.
        audioManager.setStreamVolume(
                AudioManager.STREAM_NOTIFICATION,
                (noSound ? 0 : Functions.getSharedInteger(context, "NOTIFICATION_VOLUME", 7)),
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * Exposed so callers can set builder options not covered here. The next setup overwrites the
     * options this class manages.
     */
    public NotificationCompat.Builder getNotificationBuilder(){
        return notificationBuilder;
    }

    public NotificationManager getNotificationManager(){
        return notificationManager;
    }

    /**
     * Copies the fields onto the shared builder before each build. Optional values are applied
     * only when set, so a value applied by an earlier build stays on the builder even after its
     * field is reset to null.
     */
    private void setup(){
        notificationBuilder
                .setSmallIcon(smallIcon)
                .setLargeIcon(notificationLargeIcon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setPriority(priority)
                .setAutoCancel(autoCancel)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setOngoing(ongoing)
                .setTicker(ticker);

        if (when > 0)
            notificationBuilder.setWhen(when);

        if (contentIntent != null)
            notificationBuilder.setContentIntent(contentIntent);

        if (style != null)
            notificationBuilder.setStyle(style);

        if (sound != null)
            notificationBuilder.setSound(sound);
    }

    /**
     * Builds without posting. notificationId and the custom sound volume are not used on this
     * path.
     */
    public Notification getNotification(){
        setup();
        return notificationBuilder.build();
    }

    public void raise(){
        setup();
        notificationManager.notify(notificationId, notificationBuilder.build());
        new LH.Builder(this, "raise").add(contentTitle).build("title:" + contentTitle + ", text:" + contentText);

        // restore the previous notification volume once the custom sound has had time to play
        if (useCustomSound) {
            try {
                // Blocks the calling thread for two seconds before the volume is put back. If the
                // sleep is interrupted, the volume is restored at once.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                LogData.e(context, "thread sleep while setting notification volume", e);
            }
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, storedSystemVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /**
     * Uses DEFAULT_CHANNEL_ID, the same id the one-argument constructor gives the builder.
     */
    public static void setupDefaultChannel(Context ctx){
        setupChannel(ctx,
                ctx.getString(R.string.channel_name),
                ctx.getString(R.string.channel_description),
                DEFAULT_CHANNEL_ID,
                DEFAULT_IMPORTANCE);
    }

    public static void setupChannel(Context ctx, final String CHANNEL_NAME, final String CHANNEL_DESCRIPTION, final String CHANNEL_ID, final Integer CHANNEL_IMPORTANCE) {
        // Notification channels exist only from API 26. Earlier versions skip this, and the
        // builder's channel id is ignored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, CHANNEL_IMPORTANCE);
            channel.setDescription(CHANNEL_DESCRIPTION);

            final NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static int generateRandomId() {
        return (int) Functions.GenerateId();
    }
}
