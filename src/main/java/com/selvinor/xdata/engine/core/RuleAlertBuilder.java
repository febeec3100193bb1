/*
 * Collects the model, source, hit rule id, hit records and an optional execution context through
 * chained with-calls, and build turns them into a RuleAlert. The rule is looked up by rid in the
 * model, and the model's fields give the alert text. Each record becomes a map from field name to
 * value in source field order, and the latest event time among the records sets the occur time. A
 * source must be set before build whenever the rule is found, because its fields and event time
 * field are read without a null check.
 */
package com.selvinor.xdata.engine.core;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.entity.alert.RuleAlert;
import com.selvinor.xdata.engine.entity.definitions.model.ModelDefinition;
import com.selvinor.xdata.engine.entity.definitions.rule.RuleDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.FieldDefinition;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.engine.util.TimeUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the alert of a hit rule from its model, the source and the record or records that hit.
 */
public class RuleAlertBuilder {
    private ModelDefinition modelDefinition;
    private SourceDefinition sourceDefinition;
    private int hitRuleId;
    private final List<Record> records = Lists.newArrayList();
    private ExecutionContext executionContext;

    public RuleAlertBuilder withModelDefinition(ModelDefinition modelDefinition) {
        this.modelDefinition = modelDefinition;
        return this;
    }

    public RuleAlertBuilder withSource(SourceDefinition sourceDefinition) {
        this.sourceDefinition = sourceDefinition;
        return this;
    }

    public RuleAlertBuilder withHitRuleId(int hitRuleId) {
        this.hitRuleId = hitRuleId;
        return this;
    }

    public RuleAlertBuilder withRecord(Record record) {
        this.records.add(record);
        return this;
    }

    public RuleAlertBuilder withRecords(Iterable<Record> records) {
        records.forEach(this.records::add);
        return this;
    }

    public RuleAlertBuilder withExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
        return this;
    }

    /**
     * Null when the model, or the hit rule in it, is gone.
     */
    public RuleAlert build() {
        if (modelDefinition == null || modelDefinition.getRules() == null) {
            return null;
        }
        // Only the first rule with a matching rid is used, and rules with a null rid never match.
        RuleDefinition rule = modelDefinition.getRules().stream()
                .filter(e -> e.getRid() != null && e.getRid() == hitRuleId)
                .findFirst().orElse(null);
        if (rule == null) {
            return null;
        }
        RuleAlert alert = new RuleAlert();
        alert.setUuId(UUID.randomUUID().toString());
        alert.setName(modelDefinition.getName());
        alert.setDesc(modelDefinition.getDesc());
        alert.setRecommendation(modelDefinition.getRecommendation());
        alert.setAttCk(modelDefinition.getAttCk());
        // The rule id joins mid and rid with a dash; for example, mid 12 and rid 3 give "12-3".
        alert.setRuleId(modelDefinition.getMid() + "-" + rule.getRid());
        alert.setRiskLevel(rule.getRiskLevel());

        // An index of -1 counts as having no event time field, so no record sets occurTime.
        int eventTimeIndex = sourceDefinition.getFieldIndex(sourceDefinition.getEventTimeField());
        // Long.MIN_VALUE marks that no record had an event time yet, and any real time replaces
        // it.
        long occurTime = Long.MIN_VALUE;
        List<Map<String, Object>> logs = Lists.newArrayList();
        for (Record record : records) {
            Map<String, Object> log = Maps.newLinkedHashMap();
            List<FieldDefinition> fields = sourceDefinition.getFields();
            for (int i = 0; i < fields.size(); i++) {
                // Values are taken by position, so each record must be laid out in the source's
                // field order.
                log.put(fields.get(i).getName(), record.getValue(i));
            }
            logs.add(log);
            Long eventTime = eventTimeIndex == -1 ? null : record.getLong(eventTimeIndex);
            if (eventTime != null && eventTime > occurTime) {
                occurTime = eventTime;
            }
        }
        alert.setLogs(logs);
        if (occurTime != Long.MIN_VALUE) {
            alert.setOccurTime(TimeUtil.format(occurTime));
            // Divides by 1000 and casts to int; for example, 5500 gives 5.
            alert.setOccurTimestamp((int) (occurTime / 1000));
        }
        long now = System.currentTimeMillis();
        alert.setCreateTime(TimeUtil.format(now));
        alert.setCreateTimestamp((int) (now / 1000));

        if (executionContext != null) {
            // Proof lists the hit values' map entries first, then the hit filter ids when there
            // are any.
            List<Object> proof = Lists.newArrayList(executionContext.getHitValues().entrySet());
            if (executionContext.getHitFids() != null) {
                proof.addAll(executionContext.getHitFids());
            }
            alert.setProof(proof);
        }
        return alert;
    }
}
