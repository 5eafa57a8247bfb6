package ru.soldetra.util;

import java.lang.reflect.Array;

/**
 * Набор служебных процедур для работы с массивами.
 *
 */
public class ArrayHelper
{
    /**
     * Поиск индекса элемента <code>val</code> в массиве
     * <code>array</code>. Если искомый элемент не найден,
     * то возвращается  -1.
     * 
     * @param val - искомый элемент.
     * @param array - массив, в котором ищем.
     * @return индекс искомого элемента в массиве.
     */
    static public int indexOf(int val, int[] array) {
        // Linear scan; when val occurs more than once, the first index is returned.
        for (int i = 0; i < array.length; i++) {
            if (val == array[i]) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Поиск индекса объекта <code>obj</code> в массиве
     * <code>array</code>. Если искомый элемент не найден,
     * то возвращается  -1.
     * 
     * @param obj - искомый объект.
     * @param array - массив, в котором ищем.
     * @return индекс искомого объект в массиве.
     */    
    static public int indexOf(Object obj, Object[] array) {
        for (int i = 0; i < array.length; i++) {
            // The identity test matches a null obj against a null element, and equals is called
            // only on a non-null obj; indexOf(null, {"a", null}) is 1.
            if ((obj == array[i]) || ((obj != null) && obj.equals(array[i]))) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Обеспечение ёмкости массива целых чисел: возвращается тот же
     * массив, если он достаточно велик, иначе его увеличенная копия.
     * 
     * @param array - массив целых чисел.
     * @param capacity - емкость.
     * @return массив целых чисел.
     */
    static public int[] ensureCapacity(int[] array, int capacity) {
        // Returns the same instance when already large enough, including any capacity of zero or
        // below, so callers must use the result and not expect a copy. Growth is exactly to
        // capacity with no headroom; new slots are 0.
        if (array.length >= capacity) {
            return array;
        }
        else {
            int[] result = new int[capacity];
            System.arraycopy(array, 0, result, 0, array.length);
            return result;
        }
    }

    /**
     * Обеспечение ёмкости массива действительных чисел: возвращается тот же
     * массив, если он достаточно велик, иначе его увеличенная копия.
     * 
     * @param array - массив действительных чисел.
     * @param capacity - емкость.
     * @return массив действительных чисел.
     */
    static public double[] ensureCapacity(double[] array, int capacity) {
        // Same rules as the int version; new slots are 0.0.
        if (array.length >= capacity) {
            return array;
        }
        else {
            double[] result = new double[capacity];
            System.arraycopy(array, 0, result, 0, array.length);
            return result;
        }
    }

    /**
     * Обеспечение ёмкости массива объектов: возвращается тот же
     * массив, если он достаточно велик, иначе его увеличенная копия
     * того же типа элементов.
     * 
     * @param array - массив объектов.
     * @param capacity - емкость.
     * @return массив объектов.
     */
    static public <T> T[] ensureCapacity(T[] array, int capacity) {
        if (array.length >= capacity) {
            return array;
        }
        else {
            // Uses the runtime component type, so a String[] grows into a String[], not Object[],
            // which is why the unchecked cast holds. New slots are null.
            T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), capacity);
            System.arraycopy(array, 0, result, 0, array.length);
            return result;
        }
    }

}
//ArrayHelper
