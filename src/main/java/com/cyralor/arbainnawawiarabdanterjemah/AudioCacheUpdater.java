package com.cyralor.arbainnawawiarabdanterjemah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished after its cache was switched away from: marks KEY downloaded and
 * pinned, at PATH, in the cache AUDIO_CACHE_FILENAME (the registered one, else read from its file, else
 * a new one), saves that cache and broadcasts SAVED, or ERROR, with the extras it got.
 * It runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.cyralor.arbainnawawiarabdanterjemah.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!"com.cyralor.arbainnawawiarabdanterjemah.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        final String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try (InputStream in = openFileInput(filename)) {
                    cache = AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                } // catch
            } // if
            cache.setItemFilename(key, new File(path).getName());
            cache.setItemPinned(key, true);
            cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
            } // try
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        } // catch
        final Intent broadcast = new Intent("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // void onHandleIntent(final Intent intent)
} // class AudioCacheUpdater extends IntentService
