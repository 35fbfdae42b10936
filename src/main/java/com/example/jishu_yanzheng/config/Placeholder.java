/*
 * Final class with no fields or methods; instances carry no data.
 */
package com.example.jishu_yanzheng.config;

public final class Placeholder {
}
