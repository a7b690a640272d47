/*
 * Derives the common assist column names from the fields of the gl_carryover_record entity,
 * reading the metadata again on every call.
 */
package kd.fi.gl.comassist.model;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.entity.EntityMetadataCache;

/**
 * 多维度（通用核算维度）列：余额与余额结转记录上的 comassist1..N，N 由余额结转记录的元数据给出
 */
public class ComAssistTable {

    public static List<String> getMaxCommonAssistKeys() {
        // Only the count of matching fields is used: three matches yield comassist1, comassist2
        // and comassist3, whatever numbers the fields actually carry.
        long size = EntityMetadataCache.getDataEntityType("gl_carryover_record").getFields().keySet().stream()
                .filter(name -> name.matches("comassist\\d+")).count();
        return IntStream.rangeClosed(1, (int) size).mapToObj(i -> "comassist" + i).collect(Collectors.toList());
    }
}
