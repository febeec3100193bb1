/*
 * Not thread-safe, this accumulates one evaluation's hit variables as name/value pairs and its hit
 * fids. Both lists are created lazily on the first collect call. reset clears them for reuse.
 * getHitValues folds the pairs into a map that keeps the first value seen for each name.
 */
package com.selvinor.xdata.definition;

import com.selvinor.xdata.common.Pair;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class ExecutionContext implements Serializable {

    // 命中变量
    private List<Pair<String, Object>> hitValues;

    // 命中的fid列表
    private List<Integer> hitFids;

    /**
     * The list is created even when the value is null, and null values are then dropped rather
     * than stored.
     */
    public void collectHitValue(String name, Object value) {
        if (hitValues == null) {
            hitValues = Lists.newLinkedList();
        }
        if (null == value) {
            return;
        }
        hitValues.add(Pair.of(name, value));
    }

    public void collectHitFids(Integer fid) {
        if (hitFids == null) {
            hitFids = new LinkedList<>();
        }
        if (null == fid) {
            return;
        }
        hitFids.add(fid);
    }

    /**
     * Example: collecting ("a",1) then ("a",2) gives {a=1}, because computeIfAbsent keeps the
     * first value. With nothing collected, it returns the shared immutable empty map.
     */
    public Map<String, Object> getHitValues() {
        if (hitValues == null || hitValues.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> hitValuesMap = new HashMap<>();
        for (Pair<String, Object> item : hitValues) {
            String name = item.getLeft();
            hitValuesMap.computeIfAbsent(name, k -> item.getRight());
        }
        return hitValuesMap;
    }

    public void reset() {
        if (hitValues != null && !hitValues.isEmpty()) {
            hitValues.clear();
        }
        if (hitFids != null && !hitFids.isEmpty()) {
            hitFids.clear();
        }
    }

    /**
     * Stays null until collectHitFids has been called once, and the live list is returned
     * directly.
     */
    public List<Integer> getHitFids() {
        return hitFids;
    }
}
