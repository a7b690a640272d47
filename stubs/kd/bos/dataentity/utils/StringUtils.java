// Stand-in for the host platform's StringUtils (kd.bos), over commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotBlank(String text) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(text);
    }
}
