/*
 * Reports, as an aggregate function, whether a password hash appears in a database table, looking
 * each hash up through a named cache whose loader runs a single-row query on a miss. init copies
 * the constant parameter map given as the second argument and builds the cache. execute rebuilds
 * the cache if it is missing, answers for the current hash and ORs that answer into a running
 * flag. getResult reads the flag and reset clears it, so callers reset it between aggregation
 * windows.
 */
package com.selvinor.xdata.engine.extension;

import com.selvinor.xdata.annotation.ExtensionFunction;
import com.selvinor.xdata.annotation.FunctionType;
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
import com.selvinor.xdata.function.executor.aggregate.AggregateExpressionExecutor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该扩展函数用于判断一个sha2哈希的密码是否出现在弱口令库中。
 *
 * <p>该函数会查询数据库并维护一份缓存。
 *
 * @see com.selvinor.xdata.engine.db.DbClient DbClient
 */
@ExtensionFunction(
        name = "contains_weakness_pwd",
        desc = "contains_weakness_pwd",
        type = FunctionType.Aggregate,
        returnType = VariableType.BOOL,
        priority = 100,
        parameters = {
                @ExtensionFunction.Parameter(name = "passwd", type = VariableType.STRING),
                @ExtensionFunction.Parameter(name = "params", type = VariableType.MAP),
        })
public class ContainsWeaknessPasswordExtensionExecutor extends FunctionExpressionExecutor implements AggregateExpressionExecutor<Boolean> {
    private static final Logger log = LoggerFactory.getLogger(ContainsWeaknessPasswordExtensionExecutor.class);

    // Set by getCache and used inside the cache loader. It is transient, so like the cache it is
    // rebuilt after deserialization rather than carried over.
    private transient DbClient dbClient;

    // getCache replaces %s with the table name from params, and the loader binds the hash to the
    // ?.
    private String sql = "select password_sha2 as value from %s where password_sha2=?";

    /**
     * 弱口令缓存
     */
    private transient Cache<String, Boolean> cache;

    /**
     * 聚合结果
     */
    private boolean aggRes;

    private Map<String, Object> params;

    // The second parameter must be a constant holding a map, or the casts throw. The Guava copy
    // keeps later edits of that constant's map out of this executor.
    @Override
    protected void init(ExpressionExecutor[] parameterExecutors) {
        //noinspection unchecked
        this.params = Maps.newHashMap((Map<String, Object>) ((ConstantExpressionExecutor) parameterExecutors[1]).getValue());
        this.cache = getCache();
    }

    @Override
    protected Boolean execute(Object[] parameterData, ExecutionContext executionContext) {
        if (cache == null) {
            this.cache = getCache();
        }
        boolean res;
        try {
            String passwordSha2 = (String) parameterData[0];
            // Any failure here is logged and counted as not found, such as a non-string argument
            // or an exception from the cache lookup.
            res = cache.getOrDefault(passwordSha2, false);
        } catch (Exception e) {
            log.warn("error when execute contains_weakness_pwd extension function.", e);
            res = false;
        }
        // Once any call matches, the flag stays true until reset. For example, hashes A (absent),
        // B (present) and C (absent) leave getResult true.
        aggRes = res || aggRes;
        return res;
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }

    @Override
    public Boolean getResult() {
        return aggRes;
    }

    @Override
    public void reset() {
        aggRes = false;
    }

    @Override
    public AggregateExpressionExecutor<Boolean> clone() {
        // Cloning always throws, so code that clones aggregates cannot copy this one.
        throw new UnsupportedOperationException("contains_weakness_passwd extension function cannot clone");
    }

    private Cache<String, Boolean> getCache() {
        this.dbClient = DbClientManager.getDbClient(this.params);
        String table = (String) this.params.get("table");
        this.sql = String.format(this.sql, table);
        // One cache per database and table, as each loader queries its own.
        String cacheName = String.format("weakness_password_%s_%s", this.params.get("url"), table);
        // The cache holds up to 200,000 hashes, and each is dropped 24 hours after it was loaded.
        // A table change is therefore seen within a day for hashes already cached.
        CacheProperties<String, Boolean> cacheProperties = new CacheProperties<String, Boolean>(cacheName)
                .maximumSize(200_000L).expireAfterWrite(24L, TimeUnit.HOURS)
                .cacheLoader(key -> {
                    UnaryCacheKey weakPasswd =
                            dbClient.queryOne(sql, new TypeReference<UnaryCacheKey>() {}, key);
                    // A hash with no matching row is cached as false, so repeated misses do not
                    // query again until the entry expires.
                    return weakPasswd != null;
                });
        return CaffeineCacheManager.INSTANCE.getOrCreateCache(cacheProperties);
    }
}
