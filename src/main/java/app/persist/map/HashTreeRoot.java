/*
 * Immutable holder for a LongKeyTree root; EMPTY wraps the shared empty tree for every empty map.
 */
package app.persist.map;

/** Wrapper for the hash map root.
 *
 */
public final class HashTreeRoot<V> {

	@SuppressWarnings("unchecked")
	public static final HashTreeRoot<Object> EMPTY = new HashTreeRoot<Object>(LongKeyTree.EMPTY);
	public final LongKeyTree<V> root;
	
	public HashTreeRoot(LongKeyTree<V> root) {
		this.root = root;
	}
	
}
