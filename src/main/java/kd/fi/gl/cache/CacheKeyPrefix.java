package kd.fi.gl.cache;

/**
 * 总账本地缓存键前缀
 */
public enum CacheKeyPrefix {
    /**
     * 科目版本替换
     */
    GL_ACCOUNT_REPLACE
}
