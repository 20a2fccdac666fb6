package kd.fi.pa.model.impl;

/**
 * Three values carried together: a key, a middle value and a value.
 */
public class ThreeValueTuple<K, M, V> {
    private final K key;
    private final M middle;
    private final V value;

    public ThreeValueTuple(K key, M middle, V value) {
        this.key = key;
        this.middle = middle;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public M getMiddle() {
        return middle;
    }

    public V getValue() {
        return value;
    }
}
