/*
 * Generic mutable pair of a key and a value, plus a free Tag object, all held in public fields.
 */
package com.alsabex.form.vo;

/**
 * <p>表单键值对象。</p>
 *
 * @param <K>键类型
 * @param <V>值类型
 */
public class FormKeyValue<K, V> {
    public K Key;
    public V Value;
    public Object Tag;

    public FormKeyValue() {
    }

    public FormKeyValue(K key, V value) {
        this.Key = key;
        this.Value = value;
    }
}
