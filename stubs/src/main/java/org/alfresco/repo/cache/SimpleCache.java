package org.alfresco.repo.cache;

/**
 * Stand-in for the Alfresco repository's cache interface.
 */
public interface SimpleCache<K, V> {

  V get(K key);

  void put(K key, V value);

  void remove(K key);
}
