/*
 * Holds the top-level configuration tree that Jackson binds from the JSON keys engine, model,
 * source, hot_swapping and sink, one nested config object per key. Guice's Singleton annotation
 * makes the injector hand out one shared instance. Equality, hashing and toString cover all five
 * sections and treat a missing section as null.
 */
package com.selvinor.xdata.engine.entity.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.Singleton;

@Singleton
public class ConfigInfo {
    /**
     * Each section stays null when its key is absent from the JSON, and its getter then returns
     * null.
     */
    @JsonProperty("engine")
    private EngineConfig engineConfig;
    @JsonProperty("model")
    private ModelConfig modelConfig;
    @JsonProperty("source")
    private SourceConfig sourceConfig;
    @JsonProperty("hot_swapping")
    private HotSwappingConfig hotSwappingConfig;
    @JsonProperty("sink")
    private SinkConfig sinkConfig;

    public EngineConfig getEngineConfig() {
        return engineConfig;
    }

    public ModelConfig getModelConfig() {
        return modelConfig;
    }

    public SourceConfig getSourceConfig() {
        return sourceConfig;
    }

    public HotSwappingConfig getHotSwappingConfig() {
        return hotSwappingConfig;
    }

    public SinkConfig getSinkConfig() {
        return sinkConfig;
    }

    /**
     * Each setter carries the same JSON name as its field, so Jackson treats the two as one
     * property under that key.
     */
    @JsonProperty("engine")
    public void setEngineConfig(EngineConfig engineConfig) {
        this.engineConfig = engineConfig;
    }

    @JsonProperty("model")
    public void setModelConfig(ModelConfig modelConfig) {
        this.modelConfig = modelConfig;
    }

    @JsonProperty("source")
    public void setSourceConfig(SourceConfig sourceConfig) {
        this.sourceConfig = sourceConfig;
    }

    @JsonProperty("hot_swapping")
    public void setHotSwappingConfig(HotSwappingConfig hotSwappingConfig) {
        this.hotSwappingConfig = hotSwappingConfig;
    }

    @JsonProperty("sink")
    public void setSinkConfig(SinkConfig sinkConfig) {
        this.sinkConfig = sinkConfig;
    }

    /**
     * Sections are compared in declaration order, and null matches only null. The first section
     * that differs ends the check with false.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfigInfo)) return false;
        final ConfigInfo other = (ConfigInfo) o;
        // The call is made on the other object, so a subclass that overrides canEqual can refuse
        // equality and keep the relation symmetric in both directions.
        if (!other.canEqual(this)) return false;
        final Object this$engineConfig = this.getEngineConfig();
        final Object other$engineConfig = other.getEngineConfig();
        if (this$engineConfig == null ? other$engineConfig != null : !this$engineConfig.equals(other$engineConfig))
            return false;
        final Object this$modelConfig = this.getModelConfig();
        final Object other$modelConfig = other.getModelConfig();
        if (this$modelConfig == null ? other$modelConfig != null : !this$modelConfig.equals(other$modelConfig))
            return false;
        final Object this$sourceConfig = this.getSourceConfig();
        final Object other$sourceConfig = other.getSourceConfig();
        if (this$sourceConfig == null ? other$sourceConfig != null : !this$sourceConfig.equals(other$sourceConfig))
            return false;
        final Object this$hotSwappingConfig = this.getHotSwappingConfig();
        final Object other$hotSwappingConfig = other.getHotSwappingConfig();
        if (this$hotSwappingConfig == null ? other$hotSwappingConfig != null : !this$hotSwappingConfig.equals(other$hotSwappingConfig))
            return false;
        final Object this$sinkConfig = this.getSinkConfig();
        final Object other$sinkConfig = other.getSinkConfig();
        if (this$sinkConfig == null ? other$sinkConfig != null : !this$sinkConfig.equals(other$sinkConfig))
            return false;
        return true;
    }

    /**
     * Accepts any ConfigInfo, including subclasses, as an equality partner.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigInfo;
    }

    @Override
    public int hashCode() {
        // Each section is folded in as result*59 plus its hash, or plus 43 when the section is
        // null. With all five sections null, the steps go 102, 6061, 357642, 21100921, 1244954382.
        final int PRIME = 59;
        int result = 1;
        final Object $engineConfig = this.getEngineConfig();
        result = result * PRIME + ($engineConfig == null ? 43 : $engineConfig.hashCode());
        final Object $modelConfig = this.getModelConfig();
        result = result * PRIME + ($modelConfig == null ? 43 : $modelConfig.hashCode());
        final Object $sourceConfig = this.getSourceConfig();
        result = result * PRIME + ($sourceConfig == null ? 43 : $sourceConfig.hashCode());
        final Object $hotSwappingConfig = this.getHotSwappingConfig();
        result = result * PRIME + ($hotSwappingConfig == null ? 43 : $hotSwappingConfig.hashCode());
        final Object $sinkConfig = this.getSinkConfig();
        result = result * PRIME + ($sinkConfig == null ? 43 : $sinkConfig.hashCode());
        return result;
    }

    /**
     * Prints each section through its own toString and shows null for a missing section.
     */
    public String toString() {
        return "ConfigInfo(engineConfig=" + this.getEngineConfig() + ", modelConfig=" + this.getModelConfig() + ", sourceConfig=" + this.getSourceConfig() + ", hotSwappingConfig=" + this.getHotSwappingConfig() + ", sinkConfig=" + this.getSinkConfig() + ")";
    }

}
