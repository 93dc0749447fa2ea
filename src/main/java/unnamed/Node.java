/*
 * A singly linked entry pairing a fixed int key with a mutable value and successor.
 */
package unnamed;

final class Node {
	public final int key;
	public Node next;
	public Object value;

	public Node(int k, Object v) {
		this.key = k;
		this.value = v;
	}
}
