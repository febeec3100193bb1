/*
 * Loads source definitions from a database table. The table name and connection settings both come
 * from SourceConfig params, which are handed to DbClientManager to obtain a client. Every row is
 * mapped to a SourceDO, and its ready-made SourceDefinition is stored under its name. This method
 * does not call loadOneSource.
 */
package com.selvinor.xdata.engine.core.source;

import com.selvinor.xdata.engine.core.processor.SourceProcessor;
import com.selvinor.xdata.engine.db.DbClient;
import com.selvinor.xdata.engine.db.DbClientManager;
import com.selvinor.xdata.engine.entity.config.SourceConfig;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDO;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SQLSourceLoader extends AbstractSourceLoader {

    @Inject
    public SQLSourceLoader(SourceConfig sourceConfig, SourceProcessor sourceProcessor) {
        super(sourceConfig, sourceProcessor);
    }

    @Override
    public Map<String, SourceDefinition> loadSources() {
        Map<String, Object> params = getSourceConfig().getParams();
        String table = (String) params.get("table");
        DbClient dbClient = DbClientManager.getDbClient(params);
        // The "table" param is formatted straight into the statement, and every column of every
        // row is selected.
        List<SourceDO> sourceDOList = dbClient.queryList(String.format("select * from %s", table),
                new TypeReference<SourceDO>() {
                });
        if (sourceDOList == null || sourceDOList.isEmpty()) {
            // Returns an immutable empty map, so callers cannot add to the result in this case,
            // unlike the HashMap returned otherwise.
            return Collections.emptyMap();
        }
        Map<String, SourceDefinition> sourceDefinitionMap = Maps.newHashMap();
        for (SourceDO sourceDO : sourceDOList) {
            SourceDefinition sourceDefinition = sourceDO.getSourceDefinition();
            // Rows whose definitions share a name overwrite each other; the last one in query
            // order remains.
            sourceDefinitionMap.put(sourceDefinition.getName(), sourceDefinition);
        }
        return sourceDefinitionMap;
    }
}
