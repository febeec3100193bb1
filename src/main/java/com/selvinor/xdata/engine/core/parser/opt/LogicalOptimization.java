package com.selvinor.xdata.engine.core.parser.opt;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LogicalOptimization {
    /**
     * Get two adjacent Longest Common Prefix value
     *
     * @param left  first filter
     * @param right second filter
     * @return LCP value
     */
    private static Integer getAdjacentLCP(List<Integer> left, List<Integer> right) {
        // Counts matching leading entries. For [1,2,3] and [1,2,5] the result is 2.
        int i = 0;
        while (true) {
            if (i >= Math.min(left.size(), right.size())) {
                break;
            }
            if (!left.get(i).equals(right.get(i))) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Get all filter adjacent longest common prefix
     *
     * @param filters used for get LCP filter list
     * @return LCP values of each pair of adjacent filters
     */
    // LCP[i - 1] = lcpLen(filter[i - 1], filter[i])
    private static List<Integer> getLCP(final List<List<Integer>> filters) {
        // The result has one entry fewer than the filter list, so it is empty for zero or one
        // filter.
        final ArrayList<Integer> LCP = Lists.newArrayListWithExpectedSize(filters.size());
        for (int i = 1; i < filters.size(); i++)
            LCP.add(getAdjacentLCP(filters.get(i - 1), filters.get(i)));
        return LCP;
    }

    /**
     * build filter tree
     *
     * @param cterm filter used to build tree
     * @param l     used for get cterm sub filter
     * @param r     used for get cterm sub filter
     * @return result of logical tree
     */
    private static LogicalTree calcFilter(List<Integer> cterm, int l, int r) {
        // Builds a balanced AND tree over cterm[l, r) by splitting at the midpoint. For [a,b,c],
        // mid is 1, which gives (a and (b and c)). An empty range returns null.
        l = Math.max(l, 0);
        r = Math.min(r, cterm.size());
        if (l >= r)
            return null;
        if (1 == r - l) {
            return new LogicalTree(cterm.get(l), null, null, TreeType.FID);
        }
        int mid = (l + r) / 2;
        return new LogicalTree(0, calcFilter(cterm, l, mid), calcFilter(cterm, mid, r), TreeType.AND);
    }

    private static LogicalTree calcFilter(List<Integer> cterm) {
        if (null == cterm || 0 == cterm.size())
            return null;
        return calcFilter(cterm, 0, cterm.size());
    }

    // get rule tree
    private static LogicalTree calcFilters(List<List<Integer>> rule, int l, int r) {
        // Builds a balanced OR tree over the filters, each rendered as its own AND tree.
        l = Math.max(l, 0);
        r = Math.min(r, rule.size());
        if (l >= r)
            return null;
        if (1 == r - l) {
            return calcFilter(rule.get(l));
        }
        int mid = (l + r) / 2;
        return new LogicalTree(0, calcFilters(rule, l, mid), calcFilters(rule, mid, r), TreeType.OR);
    }

    private static LogicalTree calcFilters(List<List<Integer>> rule) {
        if (null == rule || 0 == rule.size())
            return null;
        return calcFilters(rule, 0, rule.size());
    }

    // score of sharing a prefix of lcpLen patterns among scoreLen filters
    private static int calcScore(int lcpLen, int scoreLen) {
        // The number of pattern repetitions saved when lcpLen patterns are shared by scoreLen
        // filters. A prefix of 2 shared by 3 filters saves 4.
        return Math.max(lcpLen * (scoreLen - 1), 0);
    }

    // copy filters[l, r) without their first sameBits patterns; empty result if any filter becomes empty
    private static List<List<Integer>> rebuildFilters(List<List<Integer>> filters, int l, int r, int sameBits) {
        // The filters are always copied, so the in-place sorting in solveInner never alters the
        // caller's lists.
        List<List<Integer>> cfilters = new ArrayList<>();
        boolean haveNull = false;
        l = Math.max(l, 0);
        r = Math.min(r, filters.size());
        for (int i = l; i < r; i++) {
            List<Integer> cfilter = filters.get(i);
            ArrayList<Integer> cterm = new ArrayList<>();
            if (sameBits >= cfilter.size())
                haveNull = true;
            for (int j = sameBits; j < cfilter.size(); j++)
                cterm.add(cfilter.get(j));
            cfilters.add(cterm);
        }
        if (haveNull)
            cfilters.clear();
        return cfilters;
    }

    // try to build logical tree that have most simple common prefix between adjacent filters
    // transform the question to brute force algorithm
    private static LogicalTree solveInner(List<List<Integer>> filters, int upper) {
        // upper is the remaining prefix-sharing depth. At zero, or with one filter, the plain OR
        // of ANDs is used.
        if (0 >= upper || 1 >= filters.size()) {
            // now calc tree fill with two and item
            return calcFilters(filters);
        }
        // 0. check empty filter
        for (List<Integer> filter : filters) {
            if (0 == filter.size())
                return null;
        }
        // 1. sort each filter by pattern frequency statistic
        final HashMap<Integer, Integer> cntPattern = new HashMap<>();
        // use temporary hashmap to store every pattern occurrence frequency
        for (List<Integer> filter : filters) {
            for (Integer pattern : filter) {
                cntPattern.put(pattern, cntPattern.getOrDefault(pattern, 0) + 1);
            }
        }
        // sort all patterns of one filter according to occurrence frequency, if frequency equal then sort them by index
        for (List<Integer> filter : filters) {
            // Patterns are ordered by descending frequency, with ties broken by ascending value.
            // Widely shared patterns move to the front so that prefixes line up.
            filter.sort((o1, o2) -> {
                Integer cnt1 = cntPattern.getOrDefault(o1, 0), cnt2 = cntPattern.getOrDefault(o2, 0);
                if (cnt1.equals(cnt2))
                    return o1.compareTo(o2);
                return cnt1.compareTo(cnt2) * (-1);
            });
        }
        // sort filters lexicographically, shorter first on equal prefix
        filters.sort((o1, o2) -> {
            for (int i = 0; i < Math.min(o1.size(), o2.size()); i++) {
                if (!o1.get(i).equals(o2.get(i))) {
                    return o1.get(i).compareTo(o2.get(i));
                }
            }
            return o1.size() - o2.size();
        });
        // 2. calc common prefix array(LCP between two adjacent filters), O(n)
        final List<Integer> LCP = getLCP(filters);
        // 3. now get LCP array, use greedy algorithm to search the best
        if (LCP.get(0).equals(0)) {
            // for prefix branch bunding
            return new LogicalTree(0,
                    solveInner(rebuildFilters(filters, 0, 1, 0), upper),
                    solveInner(rebuildFilters(filters, 1, filters.size(), 0), upper),
                    TreeType.OR
            );
        }
        // Greedily grows the group starting at filter 0, keeping the size and prefix length with
        // the best score. For LCP [2,2,1], 3 filters score 4 and beat 4 filters scoring 3, so
        // bestp is 3 and bestG is 2.
        int bestG = LCP.get(0), bestp = 2, current = 2, cG = bestG, score = calcScore(cG, current);
        for (int i = 1; i < LCP.size(); i++) {
            current++;
            cG = Math.min(cG, LCP.get(i));
            if (score < calcScore(cG, current)) {
                bestp = current;
                bestG = cG;
                score = calcScore(cG, current);
            }
        }
        // 4. build an AND tree from the shared prefix
        List<Integer> maxTerm = filters.get(0);
        ArrayList<Integer> contentBit = Lists.newArrayListWithExpectedSize(bestG);
        for (int i = 0; i < bestG; i++)
            contentBit.add(maxTerm.get(i));
        // O(bestG)
        LogicalTree tree = calcFilter(contentBit);
        // Only the suffix recursion uses up depth. The remaining filters below keep the full
        // budget.
        LogicalTree rightTree = solveInner(rebuildFilters(filters, 0, bestp, bestG), upper - 1);
        if (null != rightTree)
            tree = new LogicalTree(0, tree, rightTree, TreeType.AND);
        // 5. recursive build logical tree and return root of tree
        if (bestp == filters.size())
            return tree;
        return new LogicalTree(0, tree, solveInner(rebuildFilters(filters, bestp, filters.size(), 0), upper), TreeType.OR);
    }

    public static LogicalTree optimize(List<List<Integer>> filters, int depth) {
        return solveInner(rebuildFilters(filters, 0, filters.size(), 0), depth);
    }
}
