/*
 * Helpers for six-int rectangles laid out as x, y, width, height, right and bottom, where right is
 * x + width and bottom is y + height.
 */
package unnamed;

public final class RectUtil {
    /**
     * Copies dst.length ints, so src must be at least that long.
     */
    static void copyInts(int[] src, int[] dst) {
        System.arraycopy(src, 0, dst, 0, dst.length);
    }

    /**
     * Reads only corners and derives width and height. For example corners (0,0)-(10,10) and
     * (5,-2)-(20,8) give (0, -2, 20, 12, 20, 10). dst may be a or b, since each index is read only
     * while it is written.
     */
    static void unionRect(int[] a, int[] b, int[] dst) {
        dst[0] = Math.min(a[0], b[0]);
        dst[1] = Math.min(a[1], b[1]);
        dst[4] = Math.max(a[4], b[4]);
        dst[5] = Math.max(a[5], b[5]);
        dst[2] = dst[4] - dst[0];
        dst[3] = dst[5] - dst[1];
    }

    static void setRect(int[] rect, int x, int y, int width, int height) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = width;
        rect[3] = height;
        rect[4] = x + width;
        rect[5] = y + height;
    }
}
