/*
 * Binds the shared query logic to a DataSource and adds nothing of its own; DbClientFactory builds
 * it for jdbc:mysql URLs.
 */
package com.selvinor.xdata.engine.db;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlClient extends AbstractDbClient {

    private final static Logger log = LoggerFactory.getLogger(MySqlClient.class);

    public MySqlClient(DataSource dataSource) {
        super(dataSource);
    }
}
