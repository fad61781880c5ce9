package com.cyralor.arbainnawawiarabdanterjemah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to the app file of that name,
 * then broadcasts SAVED or ERROR. It runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    static final int NOTIFICATION_ID = 0x5a7e;
    private static final String FILENAME = "com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a service that writes the audio cache, on AudioCacheService's channel. */
    static Notification foregroundNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setOngoing(true)
            .build();
    } // static Notification foregroundNotification(final Context context)

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } // catch
        } // if
        final Intent broadcast = new Intent("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // void onHandleIntent(final Intent intent)
} // class AudioCacheSaver extends IntentService
