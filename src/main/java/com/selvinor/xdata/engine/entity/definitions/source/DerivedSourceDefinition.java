/*
 * Holds the configuration of a derived source. It keeps the shared source settings held by
 * SourceDefinition, plus a list of filter definitions and a nested list of integer filter
 * patterns. Jackson builds it through the annotated constructor, which hands the thirteen shared
 * properties to the superclass and stores the two filter properties here. The annotated setters
 * bind the same two JSON keys after construction. Equality and hashing first defer to the
 * superclass and then fold in both filter lists.
 */
package com.selvinor.xdata.engine.entity.definitions.source;

import com.selvinor.xdata.engine.entity.definitions.filter.FilterDefinition;
import com.selvinor.xdata.engine.entity.definitions.preprocessor.PreprocessorDefinition;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

/**
 * 衍生源定义
 */
public class DerivedSourceDefinition extends SourceDefinition {

  /**
   * 过滤条件
   */
  @JsonProperty("filters")
  private List<FilterDefinition> filters;


  /**
   * 过滤模式
   */
  @JsonProperty("filter_patterns")
  private List<List<Integer>> filterPatterns;

  /**
   * Leaves both filter lists null, so getFilters and getFilterPatterns return null until a setter
   * runs.
   */
  @VisibleForTesting
  public DerivedSourceDefinition() {
  }

  /**
   * The JSON key "source" feeds the superclass parameter named type, and the plural key
   * "resources_limit" feeds the resource limits, so renaming either key changes what existing
   * configuration binds to.
   */
  @JsonCreator
  public DerivedSourceDefinition(@JsonProperty("name") String name,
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
                                 @JsonProperty("filters") List<FilterDefinition> filters,
                                 @JsonProperty("filter_patterns") List<List<Integer>> filterPatterns) {
    super(name, enable, format, desc, type, server, topic, resourceLimitDefinition, lateness, fields,
        eventTimeField, preprocessors, category);
    this.filters = filters;
    this.filterPatterns = filterPatterns;
  }

  /**
   * Two objects are equal only when each accepts the other through canEqual and the superclass
   * fields match. Both lists must also be equal element by element, or both be null, so a null
   * list never equals an empty one.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof DerivedSourceDefinition)) return false;
    final DerivedSourceDefinition other = (DerivedSourceDefinition) o;
    // Asking the other object's canEqual keeps equality symmetric when a further subclass
    // overrides canEqual to refuse plain instances.
    if (!other.canEqual(this)) return false;
    if (!super.equals(o)) return false;
    final Object this$filters = this.getFilters();
    final Object other$filters = other.getFilters();
    if (this$filters == null ? other$filters != null : !this$filters.equals(other$filters)) return false;
    final Object this$filterPatterns = this.getFilterPatterns();
    final Object other$filterPatterns = other.getFilterPatterns();
    if (this$filterPatterns == null ? other$filterPatterns != null : !this$filterPatterns.equals(other$filterPatterns))
      return false;
    return true;
  }

  @Override
  protected boolean canEqual(Object other) {
    return other instanceof DerivedSourceDefinition;
  }

  /**
   * Starts from the superclass hash and folds in each list as result * 59 + hash, using 43 for
   * null. For example, a superclass hash of 1 with both lists null gives (1*59+43)*59+43 = 6061.
   */
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = super.hashCode();
    final Object $filters = this.getFilters();
    result = result * PRIME + ($filters == null ? 43 : $filters.hashCode());
    final Object $filterPatterns = this.getFilterPatterns();
    result = result * PRIME + ($filterPatterns == null ? 43 : $filterPatterns.hashCode());
    return result;
  }

  public List<FilterDefinition> getFilters() {
    return this.filters;
  }

  public List<List<Integer>> getFilterPatterns() {
    return this.filterPatterns;
  }

  @JsonProperty("filters")
  public void setFilters(List<FilterDefinition> filters) {
    this.filters = filters;
  }

  @JsonProperty("filter_patterns")
  public void setFilterPatterns(List<List<Integer>> filterPatterns) {
    this.filterPatterns = filterPatterns;
  }

  /**
   * Only the two filter lists appear in the text; none of the superclass settings are printed.
   */
  @Override
  public String toString() {
    return "DerivedSourceDefinition(filters=" + this.getFilters() + ", filterPatterns=" + this.getFilterPatterns()
        + ")";
  }
}
