/*
 * Builds the preprocessors once in the constructor, so each convert call only copies values and
 * runs them. Derived fields whose names the meta source lacks are left null, and when meta field
 * names repeat, the last position wins.
 */
package com.selvinor.xdata.engine.core;

import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.entity.definitions.preprocessor.Preprocessor;
import com.selvinor.xdata.engine.entity.definitions.source.DerivedSourceDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.FieldDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.MetaSourceDefinition;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Lays a meta source record out by a derived source's fields, taking each value by field name,
 * then runs the derived source's own preprocessors on it.
 */
public class SourceConverter implements Serializable {
    private final MetaSourceDefinition metaSourceDefinition;
    private final DerivedSourceDefinition derivedSourceDefinition;
    private final List<Preprocessor> preprocessors;

    public SourceConverter(PreProcessorManager preProcessorManager, MetaSourceDefinition metaSourceDefinition,
                           DerivedSourceDefinition derivedSourceDefinition) {
        this.metaSourceDefinition = metaSourceDefinition;
        this.derivedSourceDefinition = derivedSourceDefinition;
        // Built from the derived source's definition, so the meta source's own preprocessors are
        // not run here.
        this.preprocessors = preProcessorManager.getPreprocessors(derivedSourceDefinition);
    }

    public Record convert(Record record) {
        // A HashMap keyed by name, so a repeated meta field name overwrites the earlier one; for
        // example, fields a, b, a take index 2 for a.
        Map<String, Object> raw = Maps.newHashMap();
        List<FieldDefinition> metaFields = metaSourceDefinition.getFields();
        for (int i = 0; i < metaFields.size(); i++) {
            raw.put(metaFields.get(i).getName(), record.getValue(i));
        }
        List<FieldDefinition> fields = derivedSourceDefinition.getFields();
        Object[] data = new Object[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            data[i] = raw.get(fields.get(i).getName());
        }
        Record converted = new Record(data);
        for (Preprocessor preprocessor : preprocessors) {
            // Each preprocessor gets the full name map as well as the new record, so it can read
            // meta fields the derived layout dropped; all of them work on the same converted
            // record, in list order.
            preprocessor.process(converted, raw);
        }
        return converted;
    }
}
