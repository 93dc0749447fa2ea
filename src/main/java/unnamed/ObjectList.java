/*
 * An array-backed list that grows by a percentage of its length when full. Items are appended or
 * inserted with elements shifted right, removed with elements shifted left, and found with equals.
 * add, contains and indexOf reject null arguments.
 */
package unnamed;

public final class ObjectList {

    /**
     * Growth percentage, not a size limit: each grow adds length * capacity / 100 slots.
     */
    private final int capacity;

    private Object[] items;

    private int size;

    public ObjectList() {
        // Starts with 10 slots and grows by 75 percent, so the length goes 10, 17, 29 as integer
        // division drops fractions.
        this(10, 75);
    }

    private ObjectList(int initialCap, int capacity) {
        items = new Object[initialCap];
        this.capacity = capacity;
    }

    public void add(Object item) {
        if (item == null) {
            throw new IllegalArgumentException();
        }

        if (size >= items.length) {
            grow();
        }

        items[size] = item;
        size++;
    }
    
    public void insert(int pos, Object newItem) {
        if (pos < 0 || pos > size) {
            throw new IndexOutOfBoundsException();
        }
        
        if (size >= items.length) {
            grow();
        }
        
        // Shifts from the end down to pos so that no element is overwritten; pos equal to size
        // simply appends.
        for (int i = size; i > pos; i--)
            items[i] = items[i - 1];
        
        items[pos] = newItem;
        size++;
    }
    
    /**
     * Nulls the used slots so they hold no references; the array keeps its length.
     */
    public void clear() {
        for (int i = 0; i < size; i++)
            items[i] = null;
        
        size = 0;
    }

    public boolean contains(Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException();
        }

        for (int i = 0; i < size; i++) {
            if (items[i].equals(obj)) {
                return true;
            }
        }

        return false;
    }

    public Object get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        return items[index];
    }

    public int indexOf(Object object) {
        if (object == null) {
            throw new IllegalArgumentException();
        }

        for (int i = 0; i < size; i++) {
            if (items[i].equals(object)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public Object removeAt(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        // Elements after index move left one place and the freed last slot is nulled; the array
        // never shrinks.
        Object target = items[index];
        for (int i = index + 1; i < size; i++)
            items[i - 1] = items[i];
        size--;
        items[size] = null;
        return target;
    }

    public int size() {
        return size;
    }

    private void grow() {
        int oldLen = items.length;
        // Integer division means a length of 1 grows by 0, so the increment below guarantees at
        // least one new slot.
        int newLen = oldLen + oldLen * capacity / 100;

        if (newLen == oldLen)
            newLen++;

        Object[] newItems = new Object[newLen];
        // Only the first size slots are copied, because slots past size are always null.
        System.arraycopy(items, 0, newItems, 0, size);
        items = newItems;
    }
}
