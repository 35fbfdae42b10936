/*
 * Declares an empty interface with no methods or constants.
 */
package com.example.jishu_yanzheng.config;

public interface Marker {
}
