// Stand-in for the finance base-data module's multi-currency amount types (kd.fi.bd).
package kd.fi.bd.consts;

public enum MCT {
    END
}
