/*
 * Runs parameterized SQL through a DataSource and turns each result row into an object of the
 * caller's type. It builds a map from column label to value for each row and hands that map to
 * Jackson's convertValue. queryList reads every row eagerly inside a try-with-resources
 * connection, and queryOne keeps only the first element of queryList. query returns a lazy
 * iterator that converts one row each time the caller advances it. Subclasses only supply the
 * DataSource.
 */
package com.selvinor.xdata.engine.db;

import com.selvinor.xdata.engine.util.Utils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.ResultSetIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDbClient implements  DbClient {

    private final static Logger log = LoggerFactory.getLogger(AbstractDbClient.class);
    private final DataSource dataSource;

    public AbstractDbClient(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Any SQLException from connecting, binding or reading is rethrown unchecked, with the SQL and
     * the parameter values in the message.
     */
    @Override
    public <V> List<V> queryList(String sql, TypeReference<V> refer, Object... params) {
        PreparedStatement pre = null;
        ResultSet res = null;
        // try to execute query
        try (Connection connection = dataSource.getConnection()) {
            pre = connection.prepareStatement(sql);
            // set query parameter
            if (params != null && params.length > 0) {
                for (int i = 0; i < params.length; i++) {
                    // JDBC parameters are 1-based, so params[0] binds the first ? and params[2]
                    // binds the third.
                    pre.setObject(i + 1, params[i]);
                }
            }
            // execute query
            res = pre.executeQuery();
            if (res == null) {
                return Collections.emptyList();
            }

            final ResultSetMetaData metaData = res.getMetaData();
            List<V> resList = new ArrayList<>();
            while (res.next()) {
                // fill row data in map
                Map<String, Object> rowMap = new LinkedHashMap<>();
                // Labels rather than names are read, so select name as user_name gives the key
                // user_name; when two columns share a label, the later value overwrites the
                // earlier one.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    String columnName = metaData.getColumnLabel(i);
                    Object columnValue = res.getObject(i);
                    rowMap.put(columnName, columnValue);
                }

                // convert row data in map to object
                resList.add(Utils.jsonMapper.convertValue(rowMap, refer));
            }
            return resList;
        } catch (SQLException e) {
            throw new RuntimeException("execute query failed, sql:" + sql + " params: " + Arrays.toString(params), e);
        }
    }


    /**
     * Runs the full queryList, so a query matching many rows still reads and converts all of them;
     * returns null when no row matches.
     */
    @Override
    @Nullable
    public <V> V queryOne(String sql, TypeReference<V> refer, Object... params) {
        List<V> query = queryList(sql, refer, params);
        if (query == null || query.isEmpty()) {
            return null;
        }
        return query.get(0);
    }

    /**
     * On success nothing is closed here: the connection, statement and result set stay open for
     * the returned iterator to read from.
     */
    @Override
    public <V> Iterator<V> query(String sql, TypeReference<V> refer, Object... params) {
        Connection connection = null;
        PreparedStatement pre = null;
        ResultSet res = null;
        // try to execute query; the connection stays open while the iterator is consumed
        try {
            connection = dataSource.getConnection();
            pre = connection.prepareStatement(sql);
            // set query parameter
            if (params != null && params.length > 0) {
                for (int i = 0; i < params.length; i++) {
                    pre.setObject(i + 1, params[i]);
                }
            }
            // execute query
            res = pre.executeQuery();
            if (res == null) {
                // Releases the connection and statement before returning an empty iterator, since
                // no iterator will hold them.
                DbUtils.closeQuietly(connection, pre, null);
                return Collections.emptyIterator();
            }

            // Wraps the open result set so each row comes out as an Object[] of its column values.
            final ResultSetIterator iterator = new ResultSetIterator(res);
            final ResultSetMetaData metaData = res.getMetaData();
            // Iterators.transform is lazy: the function below runs on each next() call, so
            // conversion errors surface while iterating, not here.
            return Iterators.transform(iterator, new Function<Object[], V>() {

                @Nullable
                @Override
                public V apply(Object[] input) {
                    try {
                        // fill row data in map
                        Map<String, Object> rowMap = new HashMap<>();
                        for (int i = 1; i <= metaData.getColumnCount(); i++) {
                            String columnName = metaData.getColumnLabel(i);
                            // The row array is 0-based while metadata columns are 1-based, so
                            // column 1 is read from input[0].
                            Object columnValue = input[i - 1];
                            rowMap.put(columnName, columnValue);
                        }

                        // convert row data in map to object
                        return Utils.jsonMapper.convertValue(rowMap, refer);
                    } catch (SQLException e) {
                        // A metadata failure fails the iteration, as a failed row read does.
                        log.warn("translate result set to map failed", e);
                        throw new RuntimeException("translate result set to map failed, sql:" + sql, e);
                    }
                }
            });
        } catch (SQLException e) {
            // nothing is handed to the caller, so what was opened is released here
            DbUtils.closeQuietly(connection, pre, res);
            // Any of the three may still be null if the failure came before it was created;
            // closeQuietly skips nulls and swallows close errors, so the original exception is the
            // one thrown.
            throw new RuntimeException("execute query failed, sql:" + sql, e);
        }
    }
}
