/*
 * Static password helpers: a rule check for passwords and a URL encoder.
 */
package com.mellalor.P2PHD;

import android.util.Log;

import java.net.URLEncoder;

public class CheckPwdFormat {


    // 6 to 12 allowed characters, not all of a single kind
    public static boolean isUserPwdLegal(String pwd) {
        boolean isOk = false;
        int pwdLength = pwd.length();

        // Length is checked before the regexes, so a 13-character password fails here whatever its
        // characters.
        if (pwdLength > 12 || pwdLength < 6) {
            isOk = false;
            Log.i("PWDCHEK-TAG", "\u957f\u5ea6-\u4e0d\u7b26\u5408\u8981\u6c42");
        } else {
            // Only letters, digits and the listed symbols are accepted; for example "abc#123"
            // fails because '#' is not in the set, and a space fails too.
            if (!pwd.matches("[0-9A-Za-z.@_~!$%^(),|/*\\-]{6,12}")) {
                isOk = false;
                Log.i("PWDCHEK-TAG", "\u5bc6\u7801\u5305\u542b\u7279\u6b8a\u5b57\u7b26-\u4e0d\u7b26\u5408\u8981\u6c42");
            } else {
                // The next four checks reject passwords made of a single kind; "123456", "ABCDEF"
                // and "abcdef" fail, while "abc123" or "Abcdef" reach the final success branch.
                if (pwd.matches("[0-9]{6,12}")) {
                    isOk = false;
                    Log.i("PWDCHEK-TAG", "\u5168\u4e3a\u6570\u5b57-\u4e0d\u7b26\u5408\u8981\u6c42");
                } else {
                    if (pwd.matches("[A-Z]{6,12}")) {
                        isOk = false;
                        Log.i("PWDCHEK-TAG", "\u5168\u4e3a\u5927\u5199\u5b57\u6bcd-\u4e0d\u7b26\u5408\u8981\u6c42");
                    } else {
                        if (pwd.matches("[a-z]{6,12}")) {
                            isOk = false;
                            Log.i("PWDCHEK-TAG", "\u5168\u4e3a\u5c0f\u5199\u5b57\u6bcd-\u4e0d\u7b26\u5408\u8981\u6c42");
                        } else {
                            if (pwd.matches("[.@_~!$%^(),|*/\\-]{6,12}")) {
                                isOk = false;
                                Log.i("PWDCHEK-TAG", "\u5168\u4e3a\u7279\u6b8a\u5b57\u7b26-\u4e0d\u7b26\u5408\u8981\u6c42");
                            } else {
                                isOk = true;
                                Log.i("PWDCHEK-TAG", "\u5bc6\u7801OK");
                            }
                        }
                    }
                }
            }
        }
        return isOk;
    }

        //encode
    public static String encUrl(String encString)
    {
        // The single-argument URLEncoder.encode uses the platform default charset and turns spaces
        // into '+'.
        return URLEncoder.encode(encString);
    }
}
