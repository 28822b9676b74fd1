/*
 * Wraps a positional Object array that commands read by index; every getter goes through
 * checkIndex, so a null array or an index at or past the length throws
 * ArrayIndexOutOfBoundsException.
 */
package com.evtania.app.support.commands;

import java.io.Serializable;

/**
 * @comment 命令参数支持
 */
public class CommandParameters implements Serializable {

    private Object[] params = null;

    public CommandParameters(Object[] parameters) {
        this.params = parameters;
    }

    void checkIndex(int index) {
        if (null == params || params.length <= index) {
            throw new ArrayIndexOutOfBoundsException("out of index!");
        }
    }

    public Object get(int index) {
        checkIndex(index);
        return params[index];
    }

    /**
     * Returns null both when the element is null and when it is not an instance of clazz, for
     * example an Integer asked for as String.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(int index, Class<T> clazz) {
        Object obj = get(index);
        return !clazz.isInstance(obj) ? null : (T) obj;
    }

    /**
     * Accepts only an Integer element; a Long or the String "5" throws ClassCastException.
     */
    public int getInt(int i) {
        Object obj = get(i);
        if (obj == null || !(obj instanceof Integer)) {
            throw new ClassCastException("cast to integer error!");
        }
        return Integer.valueOf(obj.toString());
    }

    public String getString(int i) {
        Object obj = get(i);
        if (obj == null) {
            throw new ClassCastException("cast to string error: null");
        }
        return obj.toString();
    }

    public void setParameters(Object[] parameters) {
        this.params = parameters;
    }
}
