package com.selvinor.xdata.engine.db;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Iterator;
import java.util.List;

/**
 * Runs parameterized SQL and maps each row onto V through its column labels. queryList loads every
 * row at once. queryOne returns the first row, or null when there is none. query converts rows one
 * by one while iterating. Params bind to the "?" placeholders in order.
 */
public interface DbClient {

    /**
     * query list data, one line data will pack in one object dto, for example:
     * select id,name from user:
     * row 1: id = u1, name = alice
     * row 2: id = u2, name = marry
     *
     * the return object will be list data:
     * [
     *  {"id": "u1", "name": "alice"},
     *  {"id": "u2", "name": "marry"},
     * ]
     *
     * all rows are loaded into memory at once, so the memory cost is huge when there are many rows.
     * we suggest user to use iter api.
     * @param sql query sql
     * @param refer return object type
     * @param params query sql params
     * @return return object list.
     * @param <V> The return object type.
     */
    <V> List<V> queryList(String sql, TypeReference<V> refer, Object... params);

    <V> V queryOne(String sql, TypeReference<V> refer, Object... params);

    /**
     * query iter data, one line data will pack in one object dto, for example:
     * select id,name from user:
     * row 1: id = u1, name = alice
     * row 2: id = u2, name = marry
     *
     * the iterator will return:
     *  {"id": "u1", "name": "alice"},
     *  {"id": "u2", "name": "marry"}
     *
     * rows are converted one by one while iterating, for example:
     * Iterator<Map<String, Object>> iter = queryClient.query("select * from user", refer);
     * while (iter.hasNext()) {
     *     iter.next();
     * }
     *
     * @param sql query sql
     * @param refer return object type
     * @param params query sql params
     * @return return sql result, the rows are converted lazily while iterating.
     * @param <V> The return object type.
     */
    <V> Iterator<V> query(String sql, TypeReference<V> refer, Object... params);

}
