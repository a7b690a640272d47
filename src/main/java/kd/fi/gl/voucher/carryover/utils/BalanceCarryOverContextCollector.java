/*
 * Turns a stream of carry-over contexts into one bracketed list of tuples, the text of a
 * multi-column IN condition. Each context becomes a parenthesised tuple added to an outer
 * parenthesised joiner, and the finisher renders the whole as a String. An empty stream yields
 * "()".
 */
package kd.fi.gl.voucher.carryover.utils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * 将结转上下文收集为元组 IN 条件的值列表，列顺序同 getUniquePart：
 * (组织,账簿类型,科目主表,维度,币别,计量单位,多维度1..N)，例如 ((1,2,3,4,5,6,7,0),(...))；
 * 多维度 id 少于 N 时其余为 0，与保存的结转记录一致。
 */
public class BalanceCarryOverContextCollector implements Collector<BalanceCarryOverContext, StringJoiner, String> {

    /**
     * Read from the metadata once per collector instance, when the instance is constructed.
     */
    private final int size = ComAssistTable.getMaxCommonAssistKeys().size();

    @Override
    public Supplier<StringJoiner> supplier() {
        return () -> new StringJoiner(",", "(", ")");
    }

    @Override
    public BiConsumer<StringJoiner, BalanceCarryOverContext> accumulator() {
        return (joiner, context) -> {
            StringJoiner tuple = new StringJoiner(",", "(", ")");
            tuple.add(String.valueOf(context.getOrgId())).add(String.valueOf(context.getBookTypeId()))
                    .add(String.valueOf(context.getAccountMasterId())).add(String.valueOf(context.getAssgrpId()))
                    .add(String.valueOf(context.getCurrencyId())).add(String.valueOf(context.getMeasureunit()));
            List<Long> comassistIds = context.getComassistIds();
            // Always emits exactly size ids. With size 3, ids [13] give 13,0,0, and any ids beyond
            // the third are dropped.
            for (int i = 0; i < size; i++) {
                tuple.add(String.valueOf(i < comassistIds.size() ? comassistIds.get(i) : 0L));
            }
            joiner.add(tuple.toString());
        };
    }

    @Override
    public BinaryOperator<StringJoiner> combiner() {
        // Used only for parallel streams. merge appends the other joiner's tuples without its
        // brackets, so the result keeps a single outer pair.
        return StringJoiner::merge;
    }

    @Override
    public Function<StringJoiner, String> finisher() {
        return StringJoiner::toString;
    }

    @Override
    public Set<Characteristics> characteristics() {
        // No IDENTITY_FINISH, because the finisher turns the joiner into a String.
        return Collections.emptySet();
    }
}
