/*
 * Bounded singly linked list that keeps its link inside each element and reaches it by reflection
 * on T's public next field. add() builds elements with T's no-argument constructor and pushes them
 * in front, so adding A, B, C walks C, B, A. Serialization writes the elements in walk order and
 * relinks them on read, since head is transient.
 */
package zame.game.core.pool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * List of at most capacity items of T, linked through T's own public `next` field; the newest
 * item comes first.
 */
public class Pool<T> implements Serializable {
	private final Class<T> type;
	private final int capacity;
	private transient T head;
	/**
	 * Kept in step with the list by add, remove and clear; it also tells readObject how many
	 * elements follow in the stream.
	 */
	private int count;
	/**
	 * Looked up on first use and not serialized, so a pool that was read back finds it again.
	 */
	private transient Field next;

	public Pool(Class<T> type, int capacity) {
		this.type = type;
		this.capacity = capacity;
	}

	public T first() {
		return head;
	}

	public boolean canAdd() {
		return count < capacity;
	}

	/**
	 * A new item at the head of the list; null when the pool is full.
	 */
	public T add() {
		if (count >= capacity) {
			return null;
		}
		try {
			T item = type.getDeclaredConstructor().newInstance();
			setNext(item, head);
			head = item;
			count++;
			return item;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlinks the item; its own `next` stays, so a walk that stands on it can go on.
	 */
	public void remove(T item) {
		T prev = null;
		// Linear walk; an item that is not in the list leaves the pool unchanged.
		for (T n = head; n != null; n = getNext(n)) {
			if (n == item) {
				if (prev == null) {
					head = getNext(n);
				} else {
					setNext(prev, getNext(n));
				}
				count--;
				return;
			}
			prev = n;
		}
	}

	public void clear() {
		// Elements are dropped, not unlinked: their own next fields keep their old values.
		head = null;
		count = 0;
	}

	/**
	 * Items go out one by one, not through their links, so a long list does not nest the stream
	 * deeper with every item.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		for (T n = head; n != null; n = getNext(n)) {
			out.writeObject(n);
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		T last = null;
		// Reads exactly count elements and appends each after the previous one, so the walk order
		// that was written comes back.
		for (int i = 0; i < count; i++) {
			T item = (T)in.readObject();
			if (last == null) {
				head = item;
			} else {
				setNext(last, item);
			}
			last = item;
		}
	}

	@SuppressWarnings("unchecked")
	private T getNext(T item) {
		try {
			return (T)next().get(item);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private void setNext(T item, T value) {
		try {
			next().set(item, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private Field next() throws NoSuchFieldException {
		if (next == null) {
			next = type.getField("next");
		}
		return next;
	}
}
