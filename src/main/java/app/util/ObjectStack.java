/*
 * Fixed-capacity array stack where top is the index of the topmost element and -1 means empty;
 * pushing past capacity or popping an empty stack throws ArrayIndexOutOfBoundsException.
 */
package app.util;

public class ObjectStack {

    private Object[] elements;
    private int top;

    public ObjectStack(int limit) {
        this.elements = new Object[limit];
        top = -1;
    }

    public Object peek() {
        return elements[top];
    }

    public Object pop() {
        return elements[top--];
    }

    public void push(Object e) {
        elements[++top] = e;
    }

    /**
     * Only the index resets; old references stay in the array until overwritten.
     */
    public void clear() {
        top = -1;
    }

    public int size() {
        return top + 1;
    }

    public int capacity() {
        return elements.length;
    }

    public boolean isEmpty() {
        return top < 0;
    }
}
