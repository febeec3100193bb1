/*
 * Reads model definitions from a database table named in the model config's params, maps each row
 * to a ModelDO, and keys the definition it carries by mid.
 */
package com.selvinor.xdata.engine.core.model;

import com.selvinor.xdata.engine.core.processor.ModelProcessor;
import com.selvinor.xdata.engine.db.DbClient;
import com.selvinor.xdata.engine.db.DbClientManager;
import com.selvinor.xdata.engine.entity.config.ModelConfig;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDO;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;

public class SqlModelLoader extends AbstractModelLoader {

    private ModelConfig modelConfig;

    @Inject
    public SqlModelLoader(ModelConfig modelConfig, ModelProcessor modelProcessor) {
        super(modelProcessor);
        this.modelConfig = modelConfig;
    }

    @Override
    public Map<Integer, ModelDefinition> loadModels() {
        Map<String, Object> params = modelConfig.getParams();
        // The same params map supplies both the table name and whatever DbClientManager uses to
        // pick the client.
        String table = (String) params.get("table");
        DbClient dbClient = DbClientManager.getDbClient(params);

        Map<Integer, ModelDefinition> modelDefinitionMap = Maps.newHashMap();
        // Every row of the table is read with no filter or ordering, so when rows repeat a mid,
        // the row returned later wins.
        List<ModelDO> modelDOS = dbClient.queryList(String.format("select * from %s", table),
                new TypeReference<ModelDO>() {
                });
        for (ModelDO modelDO : modelDOS) {
            // Definitions come straight from each ModelDO; this loader never calls loadOneModel.
            ModelDefinition modelDefinition = modelDO.getModelDefinition();
            modelDefinitionMap.put(modelDefinition.getMid(), modelDefinition);
        }
        return modelDefinitionMap;
    }
}
