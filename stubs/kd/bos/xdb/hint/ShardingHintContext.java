// Stand-in for the host platform's sharding hint (kd.bos): of no effect with one database.
package kd.bos.xdb.hint;

import java.util.Collection;

public class ShardingHintContext implements AutoCloseable {

    public ShardingHintContext(String entityName, Collection<?> pkValues) {
    }

    @Override
    public void close() {
    }
}
