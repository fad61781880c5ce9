/*
 * Checks two AudioCacheMap behaviours under Robolectric. First, merge keeps this map's own items
 * while adding the ones only the other map has. Second, a map written with write reads back
 * through read with the same status, pin, size and path for each key, including a key that has
 * only a status.
 */
package com.cyralor.arbainnawawiarabdanterjemah;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

  @Test
  public void mergeAddsOnlyTheItemsThisMapLacks() {
    AudioCacheMap cache = new AudioCacheMap(8, null);
    cache.setItemStatus("both", CacheItem.CacheStatus.DOWNLOADED);
    AudioCacheMap other = new AudioCacheMap(8, null);
    other.setItemStatus("both", CacheItem.CacheStatus.ERROR);
    other.setItemFilename("other", "other.mp3");

    cache.merge(other);

    // The key in both maps keeps DOWNLOADED rather than the other map's ERROR, because merge
    // copies only keys this map lacks.
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem("both").status);
    assertEquals("other.mp3", cache.getItemFilename("other"));
  }

  @Test
  public void savedMapReadsBackWithTheSameItems() throws IOException {
    AudioCacheMap cache = new AudioCacheMap(8, null);
    cache.setItemFilename("http://127.0.0.1/hadits_01.mp3", "hadits_01.mp3");
    cache.setItemPinned("http://127.0.0.1/hadits_01.mp3", true);
    cache.setItemStatusAndSize("http://127.0.0.1/hadits_01.mp3", 4000, CacheItem.CacheStatus.DOWNLOADED);
    // This key is created only through its status, so its filename stays empty and getItemPath
    // gives an empty string in both maps.
    cache.setItemStatus("http://127.0.0.1/hadits_02.mp3", CacheItem.CacheStatus.ERROR);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    cache.write(out);

    AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()), 8);

    for (String key : new String[] {"http://127.0.0.1/hadits_01.mp3", "http://127.0.0.1/hadits_02.mp3"}) {
      CacheItem item = cache.getItem(key);
      CacheItem readItem = read.getItem(key);
      assertEquals(item.status, readItem.status);
      assertEquals(item.pinned, readItem.pinned);
      assertEquals(item.size, readItem.size);
      // Equal paths mean equal stored filenames, since both maps resolve them against the same
      // folder under java.io.tmpdir.
      assertEquals(cache.getItemPath(key), read.getItemPath(key));
    }
  }
}
