/*
 * Holds the configuration of a metadata source: the shared source settings kept by
 * SourceDefinition plus the names of derived sources tied to it. Jackson builds it through the
 * annotated constructor, which hands the thirteen common properties to the superclass and stores
 * the "derived_source" list here. The getter turns a missing list into an empty one. equals,
 * hashCode and toString all read through that getter, so an absent list and an empty list behave
 * the same.
 */
package com.selvinor.xdata.engine.entity.definitions.source;

import com.selvinor.xdata.engine.entity.definitions.preprocessor.PreprocessorDefinition;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * 元数据源
 */
public class MetaSourceDefinition extends SourceDefinition {

  /**
   * 衍生源
   */
  private List<String> derivedSource;

  /**
   * Leaves the derived source list null, but callers still see an empty list through the getter.
   */
  public MetaSourceDefinition() {
  }

  /**
   * The JSON key "source" supplies the superclass parameter named type, and "resources_limit"
   * supplies the resource limits.
   */
  @JsonCreator
  public MetaSourceDefinition(@JsonProperty("name") String name,
                              @JsonProperty("enable") Boolean enable,
                              @JsonProperty("format") String format,
                              @JsonProperty("desc") String desc,
                              @JsonProperty("source") String type,
                              @JsonProperty("server") String server,
                              @JsonProperty("topic") String topic,
                              @JsonProperty("resources_limit") ResourceLimitDefinition resourceLimitDefinition,
                              @JsonProperty("lateness") Integer lateness,
                              @JsonProperty("fields") List<FieldDefinition> fields,
                              @JsonProperty("event_time") String eventTimeField,
                              @JsonProperty("preprocessors") List<PreprocessorDefinition> preprocessors,
                              @JsonProperty("category") String category,
                              @JsonProperty("derived_source") List<String> derivedSource) {
    super(name, enable, format, desc, type, server, topic, resourceLimitDefinition, lateness, fields,
        eventTimeField, preprocessors, category);
    this.derivedSource = derivedSource;
  }

  public List<String> getDerivedSource() {
    // Returns an immutable empty list when none was set, so callers can iterate without a null
    // check; adding to that returned list throws UnsupportedOperationException.
    return derivedSource == null ? Collections.emptyList() : derivedSource;
  }

  public void setDerivedSource(List<String> derivedSource) {
    this.derivedSource = derivedSource;
  }

  /**
   * Prints the list as the getter returns it, so an unset list shows as [] and superclass settings
   * are not printed.
   */
  @Override
  public String toString() {
    return "MetaSourceDefinition(derivedSource=" + this.getDerivedSource() + ")";
  }

  /**
   * Because values come through getDerivedSource, an object with a null list equals one with an
   * empty list when the superclass fields match.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof MetaSourceDefinition)) return false;
    final MetaSourceDefinition other = (MetaSourceDefinition) o;
    if (!other.canEqual(this)) return false;
    if (!super.equals(o)) return false;
    final Object this$derivedSource = this.getDerivedSource();
    final Object other$derivedSource = other.getDerivedSource();
    if (this$derivedSource == null ? other$derivedSource != null : !this$derivedSource.equals(other$derivedSource))
      return false;
    return true;
  }

  @Override
  protected boolean canEqual(Object other) {
    return other instanceof MetaSourceDefinition;
  }

  /**
   * The hash is the superclass hash times 59 plus the list hash, so a null list and an empty list
   * both contribute 1, the hash of an empty list.
   */
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = super.hashCode();
    final Object $derivedSource = this.getDerivedSource();
    result = result * PRIME + ($derivedSource == null ? 43 : $derivedSource.hashCode());
    return result;
  }
}
