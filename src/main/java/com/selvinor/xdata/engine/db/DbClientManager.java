/*
 * Hands out one DbClient per JDBC URL, building it on the first request and caching it in a static
 * map for the life of the process. getDbClient is synchronized, so concurrent first requests for
 * one URL create a single client.
 */
package com.selvinor.xdata.engine.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DbClientManager {

    private static final Map<String, DbClient> dbClientMap = new HashMap<>();

    /**
     * The URL alone is the key: a later map with the same URL but other credentials gets the
     * cached client.
     */
    public static synchronized DbClient getDbClient(Map<String, Object> map) {
        String url = (String) map.get("url");
        DbClient dbClient = dbClientMap.get(url);
        if (dbClient == null) {
            dbClient = DbClientFactory.buildDbClient(map);
            dbClientMap.put(url, dbClient);
        }
        return dbClient;
    }

    public static class DbClientFactory {

        public static DbClient buildDbClient(Map<String, Object> map) {
            String url = map.get("url").toString();

            // Only URLs starting with jdbc:mysql are built, each with a new Hikari pool; a missing
            // username or password fails with NullPointerException.
            if (url.startsWith("jdbc:mysql")) {
                HikariConfig config = new HikariConfig();
                config.setJdbcUrl(Objects.requireNonNull(map.get("url")).toString());
                config.setUsername(Objects.requireNonNull(map.get("username")).toString());
                config.setPassword(Objects.requireNonNull(map.get("password")).toString());
                config.setDriverClassName("com.mysql.cj.jdbc.Driver");
                return new MySqlClient(new HikariDataSource(config));
            }

            throw new RuntimeException("not support db type");
        }
    }
}
