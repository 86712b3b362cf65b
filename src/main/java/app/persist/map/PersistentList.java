package app.persist.map;

import java.util.Iterator;

/** A persistent list.
 */
public final class PersistentList<E> implements Iterable<E> {

	/**
	 * Shared size-0 terminator. Every list ends in a size-0 node whose head and tail are null.
	 */
	public static final PersistentList<Object> EMPTY = new PersistentList<Object>();
	
	/// The size of the list
	public final int size;
	/// The most recently added element
	public final E head;
	/// The tail of the list
	public final PersistentList<E> tail;

	/** Returns the size of the list. */
	public static int sizeOf(PersistentList<?> list) {
		return list.size;
	}
	
	/** Initializes to an empty list of size 0.
	 */
	public PersistentList() {
		this.size = 0;
		this.head = null;
		this.tail = null;
	}
	
	/** Create a list with the specified head and tail.
	 */
	public PersistentList(E head, PersistentList<E> tail) {
		this.head = head;
		this.tail = tail;
		// Size is cached per node, so tail must be non-null; a chain always ends at a size-0 node.
		this.size = tail.size + 1;
	}
	
	/** Return a list with the specified {@code head} inserted at the head.
	 */
	public PersistentList<E> cons(E head) {
		return new PersistentList<E>(head, this);
	}

	/** Return an iterator over this list.
	 */
	@Override
	public Iterator<E> iterator() {
		// Walks from this node to the size-0 terminator. Removal through the iterator is not
		// supported.
		return new PersistentListIterator<E>(this.get(0));
	}
	
	/** Remove an occurrence of {@code e} from this list.
	 * If the element is not found, then this list is returned.
	 */
	public final PersistentList<E> remove2(Object e) {
		if (this.size == 0) {
			return this;
		}
		// Only the first equal element is removed; later duplicates stay.
		if (this.head.equals(e)) {
			return this.tail;
		} else {
			PersistentList<E> subList = this.tail.remove2(e);
			// When e is absent the same instance comes back, so the identity check avoids copying
			// an unchanged prefix.
			return subList == this.tail ? this : new PersistentList<E>(this.head, subList);
		}
	}
	
	/** Return this list or the sublist starting at the specified {@code index}.
	 */
	public final PersistentList<E> get(int index) {
		// index == size is allowed and yields the size-0 end, e.g. get(2) on a two-element list.
		if (index < 0 || index > this.size) {
			throw new IndexOutOfBoundsException();
		}
	
		if (index == 0) {
			return this;
		} else {
			return this.tail.get(index - 1);
		}
	}
	
	/** Implementation of the iterator in this {@code PersistentList}.
	 */
	private static class PersistentListIterator<E> implements Iterator<E> {
		/// The next location to retrieve
		public PersistentList<E> current;
		
		public PersistentListIterator(PersistentList<E> start) {
			this.current = start;
		}
		
		@Override
		public boolean hasNext() {
			return PersistentList.sizeOf(current) > 0;
		}

		@Override
		public E next() {
			E result = this.current.head;
			this.current = this.current.tail;
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
}
