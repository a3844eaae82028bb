/*
 * Stores pairs of objects in two parallel arrays indexed by int; put grows them, and reading past
 * the end returns 0.
 */
package com.welridor.taxitrackcab;

public class DynamicArray {

    private Object[] data1 = new Object[1];
    private Object[] data2 = new Object[1];

    public DynamicArray() {   }

    public Object get1(int index) {
        // An index within capacity that was never put returns null, not 0.
        return index >= data1.length ? 0 : data1[index];
    }

    public Object get2(int index) {
        return index >= data2.length ? 0 : data2[index];
    }
    public void put(int index, Object element1, Object element2) {
        if (index >= data1.length) {
            // For example, length 1 and index 5 grow the array to 10.
            Object new_data1[] = new Object[index >= data1.length * 2 ? index * 2 : data1.length * 2];
            System.arraycopy(data1, 0, new_data1, 0, data1.length);
            data1 = new_data1;
        }
        if (index >= data2.length) {
            Object new_data2[] = new Object[index >= data2.length * 2 ? index * 2 : data2.length * 2];
            System.arraycopy(data2, 0, new_data2, 0, data2.length);
            data2 = new_data2;
        }
        data1[index] = element1;
        data2[index] = element2;
    }
}
