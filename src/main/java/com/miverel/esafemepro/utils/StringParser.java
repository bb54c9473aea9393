/*
 * Returns capture groups 1..n of a whole-input match, or null on no match; (\d+)-(\d+) on "12-34"
 * gives {"12", "34"}, and a non-participating group gives null.
 */
package com.miverel.esafemepro.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringParser {
    public static String[] parse(String regex, String input) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        String[] groups = null;

        if (matcher.matches()) {
            groups = new String[matcher.groupCount()];
            for(int i = 0; i < matcher.groupCount(); i++)
                groups[i] = matcher.group(i + 1);
        }
        return groups;
    }
}
