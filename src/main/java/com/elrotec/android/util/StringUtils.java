package com.elrotec.android.util;

public class StringUtils {
    /**
     * 파라미터로 들어온 문자열을 숫자로 변환. 문자열내에 문자혹은 기호로 인해서 Integer.parseInt() 오류가 날경우, 디폴트값을 반환
     * @param str
     * @param defValue
     * @return
     */
    public static int parseInt(String str, int defValue) {
        int i = defValue;
        if (str != null) {
            try {
                // No trimming, so " 12", "12a" or an out-of-range value such as "3000000000" all
                // fall back to defValue.
                i = Integer.parseInt(str);
            } catch (NumberFormatException nfe) {
            }
        }

        return i;
    }
    
    /**
     * 파라미터로 들어온 문자열의 길이 체크후 문자열 길이보다 큰 경우 길이 뒤에 요약기호를 붙여서 반환함
     * @param str           문자열
     * @param length        최대길이
     * @param appendix      요약시 붙여질 기호문자열
     * @return
     */
    public static String truncateNicely(String str, int length, String appendix) {
        if (str == null)
            return null;
        if (str.length() <= length)
            return str;

        String addedText = appendix != null ? appendix : "";
        // The appendix is capped at 3 characters and added after the cut, so the result can reach
        // length + 3: ("abcdef", 4, "....") gives "abcd...".
        if (addedText.length() > 3)
            addedText = addedText.substring(0, 3);
        // A negative length throws StringIndexOutOfBoundsException here.
        return str.substring(0, length) + addedText;
    }
    
}
