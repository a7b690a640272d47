/*
 * Prefixes the lower-cased enum name with "gl_": GL_ACCOUNT_REPLACE gives "gl_gl_account_replace".
 */
package kd.fi.gl.cache;

/**
 * 总账本地缓存键
 */
public class CacheKey {

    public static String getCacheKey(CacheKeyPrefix prefix) {
        return "gl_" + prefix.name().toLowerCase();
    }
}
