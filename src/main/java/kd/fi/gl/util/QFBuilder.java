/*
 * Collects QFilter conditions in insertion order, starting with the one given to the constructor.
 * add returns the builder for chaining, and each toArray call copies the list into a new array
 * that later adds leave unchanged.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构建：逐个添加条件，toArray 得到全部条件（且关系）
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(4);

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
