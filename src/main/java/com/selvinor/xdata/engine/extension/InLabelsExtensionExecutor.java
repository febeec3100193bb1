/*
 * Answers whether a per-record value belongs to a labelled set read from a database table, where
 * constant type and label arguments select the set. init takes those constants and the parameter
 * map, fills the table into the query and builds a named cache that holds the whole set under the
 * single key 0. execute reads that entry. For the ip type it tries an exact match and then every
 * CIDR range; other types use plain set membership. Errors in execute yield null rather than
 * false.
 */
package com.selvinor.xdata.engine.extension;

import com.selvinor.xdata.annotation.ExtensionFunction;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.engine.db.DbClient;
import com.selvinor.xdata.engine.db.DbClientManager;
import com.selvinor.xdata.engine.entity.cache.Cache;
import com.selvinor.xdata.engine.entity.cache.CacheProperties;
import com.selvinor.xdata.engine.entity.cache.CaffeineCacheManager;
import com.selvinor.xdata.engine.entity.cache.key.UnaryCacheKey;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.ConstantExpressionExecutor;
import com.selvinor.xdata.function.executor.FunctionExpressionExecutor;
import com.selvinor.xdata.util.NetworkCIDR;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionFunction(
        name = "in_labels",
        desc = "in_labels",
        returnType = VariableType.BOOL,
        priority = 100,
        parameters = {
                @ExtensionFunction.Parameter(name = "ip", type = VariableType.STRING),
                @ExtensionFunction.Parameter(name = "type", type = VariableType.STRING),
                @ExtensionFunction.Parameter(name = "label", type = VariableType.STRING),
                @ExtensionFunction.Parameter(name = "params", type = VariableType.MAP),
        })
public class InLabelsExtensionExecutor extends FunctionExpressionExecutor {
    private static final Logger log = LoggerFactory.getLogger(InLabelsExtensionExecutor.class);

    private transient DbClient dbClient;

    // After init, %s holds the table from params, and the two ? are bound to type and label.
    private String sql = "select substance as value from %s where type=? and label=?";

    /**
     * 标签缓存
     */
    private transient Cache<Integer, Set<Object>> cache;

    // Both are fixed per executor by constant arguments, and they also name the cache.
    private String type;
    private String label;


    private Map<String, Object> params;

    @Override
    protected void init(ExpressionExecutor[] parameterExecutors) {
        // Arguments 1 to 3 must be constants, or the casts throw. Argument 0 is the per-record
        // value read in execute.
        this.type = (String) (((ConstantExpressionExecutor) parameterExecutors[1]).getValue());
        this.label = (String) (((ConstantExpressionExecutor) parameterExecutors[2]).getValue());
        //noinspection unchecked
        this.params = (Map<String, Object>) (((ConstantExpressionExecutor) parameterExecutors[3]).getValue());
        this.sql = String.format(this.sql, this.params.get("table"));
        this.cache = getCache();
    }

    private Cache<Integer, Set<Object>> getCache() {
        this.dbClient = DbClientManager.getDbClient(this.params);
        String cacheName = String.format("in_labels_%s_%s", this.type, this.label);
        // The one entry is reloaded 6 hours after it was loaded. The 100,000 size bound is far
        // above the single key in use.
        CacheProperties<Integer, Set<Object>> cacheProperties = new CacheProperties<>(cacheName);
        cacheProperties.maximumSize(100_000L);
        cacheProperties.expireAfterWrite(6L, TimeUnit.HOURS);
        // The cache holds one entry, the label's whole set, loaded on first use and again after
        // it expires.
        cacheProperties.cacheLoader(key -> {
            try {
                // The loader ignores its key and fetches every row for this type and label.
                List<UnaryCacheKey> query = dbClient.queryList(sql, new TypeReference<UnaryCacheKey>(){}, type, label);
                Set<Object> set = Sets.newHashSetWithExpectedSize(query.size());
                // Only the "ip" type splits rows into exact addresses and CIDR ranges. Other types
                // keep each row's substance as it is.
                if (type.equals("ip")) {
                    for (UnaryCacheKey ipKey: query) {
                        String ip = (String) ipKey.getValue();
                        if (ip.contains("/")) {
                            set.add(new NetworkCIDR(ip));
                        } else {
                            set.add(ip);
                        }
                    }
                } else {
                    query.forEach(e -> set.add(e.getValue()));
                }
                return set;
            } catch (Exception e) {
                log.warn("error when execute sql:{}", sql, e);
                return Sets.newHashSet();
            }
        });
        return CaffeineCacheManager.INSTANCE.getOrCreateCache(cacheProperties);
    }

    @Override
    protected Object execute(Object[] parameterData, ExecutionContext executionContext) {
        // cache and dbClient are transient and are rebuilt after deserialization.
        if (cache == null){
            this.cache = getCache();
        }
        try {
            String substance = (String) parameterData[0];
            // Key 0 is the only key ever requested, which matches the single-entry layout.
            Set<Object> labels = cache.get(0);
            if (type.equals("ip")) {
                // An exact match is a set lookup. Otherwise every range is scanned, so cost grows
                // with the number of CIDR entries.
                if (labels.contains(substance)) {
                    return true;
                }
                for (Object label : labels) {
                    if (label instanceof NetworkCIDR && ((NetworkCIDR) label).isInRange(substance)) {
                        return true;
                    }
                }
                return false;
            }
            // Other types compare the string argument with the row values as the query returned
            // them, so only equal strings match.
            return labels.contains(substance);
        } catch (Exception e) {
            log.warn("error when execute in_labels extension function.", e);
            // A null here, for example when argument 0 is not a string, differs from false:
            // callers get no answer rather than a miss.
            return null;
        }
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
