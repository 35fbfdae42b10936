/*
 * Builds, once at class load, a read-only map from ten fixed string keys to separate empty
 * Placeholder instances, keeping insertion order. The raw Map type means values come back as
 * Object.
 */
package com.example.jishu_yanzheng.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Registry {

    public static final Map registry;

    static {
        LinkedHashMap map = new LinkedHashMap();
        map.put("f42e185fce", (new Placeholder()));
        map.put("9b233c6d15", (new Placeholder()));
        map.put("13900000000", (new Placeholder()));
        map.put("464bf56510", (new Placeholder()));
        map.put("c8966646e4", (new Placeholder()));
        map.put("967025774a", (new Placeholder()));
        map.put("3d2c0d8eae", (new Placeholder()));
        map.put("c95e0cad43", (new Placeholder()));
        map.put("2da9c2a4a6", (new Placeholder()));
        map.put("53659cafa1", (new Placeholder()));
        // Wrapping makes put, remove and clear on the published map throw
        // UnsupportedOperationException.
        registry = Collections.unmodifiableMap(map);
    }

}
