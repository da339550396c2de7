/*
 * Keeps request details keyed by string in two parallel synchronized lists, where a key and its
 * value share the same index. put always appends, so a repeated key adds a second entry, while get
 * and removeKey act only on its first occurrence. The class is Serializable, which requires the
 * stored EMMARequestDetails to be serializable too.
 */
package io.emma.android.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EMMAPendingRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> keys;
    private List<EMMARequestDetails> values;

    public EMMAPendingRequest() {
        keys = Collections.synchronizedList(new ArrayList<String>());
        values = Collections.synchronizedList(new ArrayList<EMMARequestDetails>());
    }

    public int size() {
        return keys.size();
    }

    public boolean containsKey(String key) {
        return keys.contains(key);
    }

    public EMMARequestDetails get(String key) {
        int indexOfItem = keys.indexOf(key);
        // A negative index means the key is absent and null is returned; null is also returned
        // when null was stored under the key.
        return indexOfItem < 0 ? null : values.get(indexOfItem);
    }

    public void put(String key, EMMARequestDetails value) {
        // The two adds are separate steps, so the index pairing holds only while no other thread
        // changes the lists in between.
        keys.add(key);
        values.add(value);
    }

    public void removeKey(String key) {
        int indexOfItem = keys.indexOf(key);
        if (indexOfItem >= 0) {
            keys.remove(indexOfItem);
            if (values.size() > indexOfItem) {
                values.remove(indexOfItem);
            }
        }
    }

    public List<String> keys() {
        // Returns the live list, not a copy, so changes made through it break the pairing with the
        // values.
        return keys;
    }

    public List<EMMARequestDetails> requests() {
        return values;
    }

    public void clear() {
        keys.clear();
        values.clear();
    }
}
