/*
 * Removes every non-digit, keeps at most the first 11 digits, and groups them 3-4-4. Null gives an
 * empty string. For example, "(123) 4567-8901 2" becomes "123 4567 8901", and "1234" becomes "123
 * 4".
 */
package com.example.jishu_yanzheng.ui;

/** Formats phone input text as up to 11 digits in 3-4-4 grouping. */
final class PhoneInputFormatter {
    private PhoneInputFormatter() {
    }

    public static String format(String input) {
        String digits = input == null ? "" : input.replaceAll("\\D", "");
        if (digits.length() > 11) digits = digits.substring(0, 11);
        if (digits.length() <= 3) return digits;
        if (digits.length() <= 7) return digits.substring(0, 3) + " " + digits.substring(3);
        return digits.substring(0, 3) + " "
                + digits.substring(3, 7) + " "
                + digits.substring(7);
    }
}
