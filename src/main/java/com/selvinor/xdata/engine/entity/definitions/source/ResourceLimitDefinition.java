/*
 * Carries five integer concurrency limits: one each for the source, derived source, filter,
 * aggregation and sink stages. They are bound from JSON keys of the same names through the field
 * and setter annotations. It implements Serializable, so instances can be written with Java
 * serialization together with the definitions that hold them. Equality, hashing and the text form
 * cover all five values.
 */
package com.selvinor.xdata.engine.entity.definitions.source;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 资源限制
 */
public class ResourceLimitDefinition implements Serializable {

  /**
   * 源的并发度限制
   */
  @JsonProperty("source")
  private int source;

  /**
   * 衍生源并发度限制
   */
  @JsonProperty("derived")
  private int derived;

  /**
   * 过滤器并发度限制
   */
  @JsonProperty("filter")
  private int filter;

  /**
   * 聚合算子并发度限制
   */
  @JsonProperty("agg")
  private int agg;

  /**
   * 输出并发度限制
   */
  @JsonProperty("sink")
  private int sink;

  /**
   * Each limit is a primitive int, so a key missing from the JSON leaves its value at 0 rather
   * than null; code reading these limits must decide what 0 means.
   */
  public int getSource() {
    return this.source;
  }

  public int getDerived() {
    return this.derived;
  }

  public int getFilter() {
    return this.filter;
  }

  public int getAgg() {
    return this.agg;
  }

  public int getSink() {
    return this.sink;
  }

  @JsonProperty("source")
  public void setSource(int source) {
    this.source = source;
  }

  @JsonProperty("derived")
  public void setDerived(int derived) {
    this.derived = derived;
  }

  @JsonProperty("filter")
  public void setFilter(int filter) {
    this.filter = filter;
  }

  @JsonProperty("agg")
  public void setAgg(int agg) {
    this.agg = agg;
  }

  @JsonProperty("sink")
  public void setSink(int sink) {
    this.sink = sink;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof ResourceLimitDefinition)) return false;
    final ResourceLimitDefinition other = (ResourceLimitDefinition) o;
    // Asking the other object's canEqual lets a subclass that overrides it refuse equality with a
    // plain instance, keeping the comparison symmetric.
    if (!other.canEqual(this)) return false;
    if (this.getSource() != other.getSource()) return false;
    if (this.getDerived() != other.getDerived()) return false;
    if (this.getFilter() != other.getFilter()) return false;
    if (this.getAgg() != other.getAgg()) return false;
    if (this.getSink() != other.getSink()) return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof ResourceLimitDefinition;
  }

  /**
   * Folds the five limits in order as result * 59 + value, starting from 1. With every limit at 0
   * the hash is 59^5 = 714924299. Large limits can overflow int, which only wraps the hash value.
   */
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + this.getSource();
    result = result * PRIME + this.getDerived();
    result = result * PRIME + this.getFilter();
    result = result * PRIME + this.getAgg();
    result = result * PRIME + this.getSink();
    return result;
  }

  @Override
  public String toString() {
    return "ResourceLimitDefinition(source=" + this.getSource() + ", derived=" + this.getDerived() + ", filter=" + this.getFilter() + ", agg=" + this.getAgg() + ", sink=" + this.getSink() + ")";
  }
}
