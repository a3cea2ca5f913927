package gov.va.med.cds.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a threshold of entries: a put past the threshold drops the least
 * recently used entry. As a lookup reorders the entries, lookups and changes are synchronized, so
 * readers that share a read lock may use it together.
 */
public class LRUHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 6470158462710874930L;

	private int mapThreshold;

	public LRUHashMap(int mapThreshold) {
		// Access order: a get moves its entry to the end, so iteration starts at the least
		// recently used entry.
		super(16, 0.75f, true);
		this.mapThreshold = mapThreshold;
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return super.containsKey(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after each put; with a threshold of 2, a third new key drops the eldest entry.
		return size() > mapThreshold;
	}

	/**
	 * Sets a new threshold and drops the least recently used entries beyond it.
	 */
	public synchronized void reSize(int newThreshold) {
		this.mapThreshold = newThreshold;
		// Iterates eldest first, so removals drop the least recently used entries; a threshold of
		// 0 empties the map.
		Iterator<K> keys = keySet().iterator();
		while (size() > mapThreshold && keys.hasNext()) {
			keys.next();
			keys.remove();
		}
	}

	public int getMapThreshold() {
		return mapThreshold;
	}
}
