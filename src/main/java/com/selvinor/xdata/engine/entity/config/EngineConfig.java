/*
 * Carries the engine section's runMode and lets Jackson pick the concrete class from that same
 * property. The value remoteSession yields RemoteEngineConfig, and any other or missing value
 * falls back to EngineConfig itself.
 */
package com.selvinor.xdata.engine.entity.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * visible = true keeps runMode as a normal property after it selects the type, so getRunMode
 * returns the JSON value instead of null.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        property = "runMode",
        visible = true,
        defaultImpl = EngineConfig.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value=RemoteEngineConfig.class,
                name = "remoteSession")
})
public class EngineConfig implements Serializable {
    @JsonProperty("runMode")
    private String runMode;

    public String getRunMode() {
        return runMode;
    }

    @JsonProperty("runMode")
    public void setRunMode(String runMode) {
        this.runMode = runMode;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof EngineConfig)) return false;
        final EngineConfig other = (EngineConfig) o;
        // The call is made on the other object, so a RemoteEngineConfig that overrides canEqual
        // can decline to match a plain EngineConfig.
        if (!other.canEqual(this)) return false;
        final Object this$runMode = this.getRunMode();
        final Object other$runMode = other.getRunMode();
        if (this$runMode == null ? other$runMode != null : !this$runMode.equals(other$runMode)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof EngineConfig;
    }

    // A null runMode hashes to 1*59+43 = 102. Otherwise the result is 59 plus the string's hash.
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $runMode = this.getRunMode();
        result = result * PRIME + ($runMode == null ? 43 : $runMode.hashCode());
        return result;
    }

    public String toString() {
        return "EngineConfig(runMode=" + this.getRunMode() + ")";
    }
}
