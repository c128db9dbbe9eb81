package org.alfresco.repo.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Alfresco repository's in-memory cache.
 */
public class DefaultSimpleCache<K, V> implements SimpleCache<K, V> {

  /**
   * This map never evicts entries, unlike Alfresco's cache, which bounds its size.
   */
  private final Map<K, V> map = new ConcurrentHashMap<K, V>();

  public V get(K key) {
    return map.get(key);
  }

  public void put(K key, V value) {
    map.put(key, value);
  }

  public void remove(K key) {
    map.remove(key);
  }
}
