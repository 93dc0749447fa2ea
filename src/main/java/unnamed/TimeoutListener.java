/*
 * Single-method callback receiving the int id of a timeout.
 */
package unnamed;

public interface TimeoutListener {
    void onTimeout(int id);
}
