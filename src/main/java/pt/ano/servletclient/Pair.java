/*
 * Holds two values of the same type, fixed at construction and read back in order.
 */
package pt.ano.servletclient;

public class Pair<T> {

	private final T first;
	private final T second;

	public Pair(T first, T second) {
		this.first = first;
		this.second = second;
	}

	public T getFirst() {
		return first;
	}

	public T getSecond() {
		return second;
	}
}
