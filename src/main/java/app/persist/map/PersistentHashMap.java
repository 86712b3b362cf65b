package app.persist.map;

import java.util.NoSuchElementException;

/** Persistent hash map.
 *
 */
public final class PersistentHashMap<K, V> {

	/**
	 * One shared empty map. The double cast reuses HashTreeRoot.EMPTY for any key and value types.
	 */
	@SuppressWarnings("unchecked")
	public static final PersistentHashMap<Object, Object> EMPTY = new PersistentHashMap<Object, Object>(
			(HashTreeRoot<PersistentList<MapEntry<Object, Object>>>) (HashTreeRoot<?>) HashTreeRoot.EMPTY, 0);

	/// The underlying tree structure
	public final HashTreeRoot<PersistentList<MapEntry<K, V>>> root;

	/// The number of key-value pairs in the map
	public final int size;

	/** Create a new map with the specified root and size.
	 */
	public PersistentHashMap(HashTreeRoot<PersistentList<MapEntry<K, V>>> root, int size) {
		this.root = root;
		this.size = size;
	}
	
	/** Returns the value associated with specified {@code key},
	 * or {@code null} if the key could not be found.
	 */
	@SuppressWarnings("unchecked")
	public V get(Object key) {
		// Entries are bucketed by hashCode. Keys with equal hashes share one list and are told
		// apart by equals. A null key throws NullPointerException here.
		final int hashcode = key.hashCode();
		PersistentList<MapEntry<K, V>> list = root.root.get(hashcode);
		if (list == null) {
			list = (PersistentList<MapEntry<K, V>>) (PersistentList<?>) PersistentList.EMPTY;
		}

		while (list != null && PersistentList.sizeOf(list) > 0) {
			MapEntry<K, V> e = list.head;
			if (e.key.equals(key)) {
				return e.value;
			}
			list = list.tail;
		}
		// null is returned both for an absent key and for a key mapped to null.
		return null;
	}

	/** Inserts an entry with the specified {@code key} and {@code value}
	 * and returns a new {@code PersistentHashMap}.
	 */
	@SuppressWarnings("unchecked")
	public PersistentHashMap<K, V> put(K key, V value) {
		final int hashcode = key.hashCode();
		PersistentList<MapEntry<K, V>> bucket = root.root.get(hashcode);
		if (bucket == null) {
			bucket = (PersistentList<MapEntry<K, V>>) (PersistentList<?>) PersistentList.EMPTY;
		}
		// Bucket size before the insertion
		int initialBucketSize = bucket.size; 
		
		// Position of the key in the bucket, or -1 if absent
		int pos = 0;
		{
			PersistentList<MapEntry<K, V>> list = bucket;
			while (list != null && PersistentList.sizeOf(list) > 0) {
				final MapEntry<K, V> e = list.head;
				if (e.key.equals(key)) {
					break;
				}
				list = list.tail;
				pos++;
			}
			if (list == null || PersistentList.sizeOf(list) <= 0) {
				pos = -1;
			}
		}
		
		if (pos != -1) {
			if (pos < 0 || pos > bucket.size) {
				throw new IndexOutOfBoundsException();
			}
			Object head;
			try {
				PersistentList<MapEntry<K, V>> e = bucket.get(pos);
				head = e.head;
			} catch (NoSuchElementException nse) {
				throw new IndexOutOfBoundsException("Index: " + pos);
			}
			// remove2 matches on MapEntry.equals, i.e. key and value. Earlier entries have other
			// keys, so exactly the found entry is dropped.
			bucket = bucket.remove2(head);
		}
		// A new or replacing entry always goes to the front of the bucket.
		bucket = bucket.cons(new MapEntry<K, V>(key, value));

		HashTreeRoot<PersistentList<MapEntry<K, V>>> newRoot;

		// The int hash widens to a long tree key. Stored offsets are differences of int hashes, so
		// they fit in a long.
		LongKeyTree<PersistentList<MapEntry<K, V>>> newInner = root.root.put(key.hashCode(), bucket);
		// The old wrapper is reused only when the tree came back as the same instance.
		newRoot = newInner != root.root ? new HashTreeRoot<PersistentList<MapEntry<K, V>>>(newInner) : root;
		// Replacing adds 0 and inserting adds 1: a 2-entry bucket drops to 1 and returns to 2, or
		// grows to 3.
		return new PersistentHashMap<K, V>(newRoot, this.size + (bucket.size - initialBucketSize));
	}
	
}
