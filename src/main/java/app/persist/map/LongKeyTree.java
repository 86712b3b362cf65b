package app.persist.map;

/** A tree using a {@code long} key. 
 *
 */
public final class LongKeyTree<V> {

	/**
	 * Shared empty node with null children. Every method tests size == 0 before descending, so
	 * those children are never read.
	 */
	@SuppressWarnings("unchecked")
	public static final LongKeyTree<Object> EMPTY = new LongKeyTree<Object>();
	/// The number of nodes under (and including) this node
	public final int size;
	
	/// This node's key
	public final long key;
	/// The value keyed to this node's {@code key}
	public final V value;
	/// The left child of this node
	public final LongKeyTree<V> left;
	/// The right child of this node
	public final LongKeyTree<V> right;
	
	/** Create a new tree with the same children but with its key replaced
	 * iff the new key is different.
	 */
	public final LongKeyTree<V> rekey(long key) {
		// An empty node keeps key 0 and is never copied.
		if (this.size == 0 || key == this.key)
			return this;
		return new LongKeyTree<V>(key, this.value, this.left, this.right);
	}
	
	/** Balance the specified children of this tree.
	 * If the children were added to this tree, then the new
	 * tree is created with the proper balancing.
	 *  @param newLeft New left child
	 *  @param newRight New right child
	 */
	public final LongKeyTree<V> balance(LongKeyTree<V> newLeft, LongKeyTree<V> newRight) {
		// Children identical to the current ones mean there is nothing to rebuild.
		if (newLeft == this.left && newRight == this.right) {
			return this;
		}
		
		final long key = this.key;
		final V value = this.value;
		// Rotation happens only when one side has at least five times the other's nodes and the
		// two together hold two or more.
		final int leftSize = newLeft.size, rightSize = newRight.size;

		// rebalance only with 2 or more elems
		if (leftSize + rightSize > 1) {
			// try rebalance
			// 5:1 ratio mix of heavy single and double
			// rotations
			if (leftSize >= rightSize * 5) {
				final LongKeyTree<V> leftLeft = newLeft.left, leftRight = newLeft.right;

				// single rotation
				if (leftRight.size < leftLeft.size * 2) {
					final long leftKey = newLeft.key;
					// Right rotation: newLeft becomes the root, the old root becomes its right
					// child at offset -leftKey, and leftRight is re-based onto it. With key 10 and
					// left key -4, the new root is 6 and the child is 4.
					return new LongKeyTree<V>(leftKey + key, newLeft.value, leftLeft,
							new LongKeyTree<V>(-leftKey, value, leftRight.rekey(leftRight.key + leftKey), newRight));
				} else {
					// double rotation
					final LongKeyTree<V> leftRightLeft = leftRight.left, leftRightRight = leftRight.right;
					final long leftRightKey = leftRight.key;
					// Double rotation lifts leftRight to the root and re-bases every moved subtree
					// against its new parent.
					return new LongKeyTree<V>(leftRightKey + newLeft.key + key, leftRight.value,
							new LongKeyTree<V>(-leftRightKey, newLeft.value, leftLeft,
									leftRightLeft.rekey(leftRightLeft.key + leftRightKey)),
							new LongKeyTree<V>(-newLeft.key - leftRight.key, value, leftRightRight.rekey(leftRightRight.key + leftRight.key + newLeft.key), newRight));
				}
			} else if (rightSize >= leftSize * 5) {
				final LongKeyTree<V> rightLeft = newRight.left, rightRight = newRight.right;

				// simple case
				if (rightLeft.size < rightRight.size * 2) {
					final long rightKey = newRight.key;
					// Mirror of the single right rotation: newRight becomes the root, and
					// rightLeft is re-based onto the old root.
					return new LongKeyTree<V>(rightKey + key, newRight.value,
							new LongKeyTree<V>(-rightKey, value, newLeft, rightLeft.rekey(rightLeft.key + rightKey)),
							rightRight);
				} else {
					final LongKeyTree<V> rightLeftLeft = rightLeft.left, rightLeftRight = rightLeft.right;
					final long rightLeftKey = rightLeft.key;
					return new LongKeyTree<V>(rightLeftKey + newRight.key + key, rightLeft.value,
							new LongKeyTree<V>(-newRight.key - rightLeftKey, value, newLeft,
									rightLeftLeft.rekey(rightLeftLeft.key + rightLeftKey + newRight.key)), 
							new LongKeyTree<V>(-rightLeft.key, newRight.value,
									rightLeftRight.rekey(rightLeftRight.key + rightLeftKey), rightRight));
				}
			}
		}
		return new LongKeyTree<V>(key, value, newLeft, newRight);
	}
	
	/** Create a new empty {@code LongKeyTree}.
	 */
	public LongKeyTree() {
		this.size = 0;
		this.key = 0;
		this.value = null;
		this.left = null;
		this.right = null;
	}
	
	/** Create a new tree with the specified key value and children.
	 */
	public LongKeyTree(long key, V value, LongKeyTree<V> left, LongKeyTree<V> right) {
		this.key = key;
		this.value = value;
		this.left = left;
		this.right = right;
		this.size = left.size + 1 + right.size;
	}

	/** Return the value associated with the specified key, or {@code null}.
	 */
	public V get(long key) {
		if (this.size == 0) {
			return null;
		} else if (key < this.key) {
			// Each child's key is stored relative to its parent's absolute key, so the search key
			// shifts by this.key at each step. Root 10 with a left key of -4 holds absolute key 6.
			return this.left.get(key - this.key);
		} else if (key > this.key) {
			return this.right.get(key - this.key);
		}
		return this.value;
	}
	
	/** Insert an entry with the specified {@code key} and {@code value}.
	 */
	public LongKeyTree<V> put(long key, V value) {
		if (this.size == 0) {
			// The empty node serves as both children of the new leaf.
			return new LongKeyTree<V>(key, value, this, this);
		} else if (key < this.key) {
			return balance(this.left.put(key - this.key, value), this.right);
		} else if (key > this.key) {
			return balance(this.left, this.right.put(key - this.key, value));
		} else if (value == this.value) {
			return this;
		}
		// Only the value changes, so the shape and balance stay as they were.
		return new LongKeyTree<V>(key, value, this.left, this.right);
	}
	
}
