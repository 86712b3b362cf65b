package app.persist.map;

import java.io.Serializable;

/** A {@code MapEntry} maps a key to some value.
 * In other words, {@code MapEntry<K, V>} is an ordered pair {k, v}
 * such that {@code k} is of type {@code K}
 * and {@code v} is of type {@code V}.
 * @param <K> key {@code k} of type {@code K}
 * @param <V> value {@code v} of type {@code V}
 */
public final class MapEntry<K, V> implements Serializable {

	/** The key to the entry */
	public final K key;
	/** The value the entry maps {@link #key} to */
	public final V value;
	
	/** Creates a map entry mapping the specified key and value.
	 */
	public MapEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MapEntry<?, ?>)) {
			return false;
		}
		MapEntry<?, ?> me = (MapEntry<?, ?>) obj;
		// Equal only when both key and value match, treating null as equal to null.
		return (this.key == null ? me.key == null : this.key.equals(me.key)) && (this.value == null ? me.value == null : this.value.equals(me.value));
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals, since equal entries XOR to the same hash. An entry whose key and
		// value hash alike gives 0.
		return (this.key == null ? 0 : this.key.hashCode()) ^ (this.value == null ? 0 : this.value.hashCode());
	}
	
	@Override
	public String toString() {
		return this.key + "=" + this.value;
	}
	
}
