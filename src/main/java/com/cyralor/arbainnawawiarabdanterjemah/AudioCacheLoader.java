package com.cyralor.arbainnawawiarabdanterjemah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a cache, registers it with AudioCacheService under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService {
    private static final String FILENAME = "com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME";
    private static final String MERGE_AND_DELETE = "com.cyralor.arbainnawawiarabdanterjemah.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(FILENAME);
        String result;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in, AudioCacheService.defaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        } // catch
        final Intent broadcast = new Intent("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        broadcast.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // void onHandleIntent(final Intent intent)
} // class AudioCacheLoader extends IntentService
