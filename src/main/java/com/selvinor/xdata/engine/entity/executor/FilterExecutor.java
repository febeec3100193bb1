/*
 * Pairs a model id and rule id with an expression executor and a flag marking whether the rule is
 * an aggregation. Every field can be replaced through its setter. equals, hashCode and toString
 * cover all four fields, so changing a field while an instance sits in a hash-based collection
 * changes its hash.
 */
package com.selvinor.xdata.engine.entity.executor;

import com.selvinor.xdata.function.ExpressionExecutor;

import java.io.Serializable;

public class FilterExecutor implements Serializable {

  private int modelId;

  private int ruleId;

  private boolean aggregation;

  private ExpressionExecutor expressionExecutor;

  /**
   * This is the only constructor, so every instance starts with all four values; nothing here
   * rejects a null executor.
   */
  public FilterExecutor(int modelId, int ruleId, boolean aggregation, ExpressionExecutor expressionExecutor) {
    this.modelId = modelId;
    this.ruleId = ruleId;
    this.aggregation = aggregation;
    this.expressionExecutor = expressionExecutor;
  }

  public int getModelId() {
    return this.modelId;
  }

  public int getRuleId() {
    return this.ruleId;
  }

  public boolean isAggregation() {
    return this.aggregation;
  }

  public ExpressionExecutor getExpressionExecutor() {
    return this.expressionExecutor;
  }

  public void setModelId(int modelId) {
    this.modelId = modelId;
  }

  public void setRuleId(int ruleId) {
    this.ruleId = ruleId;
  }

  public void setAggregation(boolean aggregation) {
    this.aggregation = aggregation;
  }

  public void setExpressionExecutor(ExpressionExecutor expressionExecutor) {
    this.expressionExecutor = expressionExecutor;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof FilterExecutor)) return false;
    final FilterExecutor other = (FilterExecutor) o;
    // Asking the other object's canEqual lets a subclass overriding it decline, keeping equals
    // symmetric.
    if (!other.canEqual(this)) return false;
    if (this.getModelId() != other.getModelId()) return false;
    if (this.getRuleId() != other.getRuleId()) return false;
    if (this.isAggregation() != other.isAggregation()) return false;
    final Object this$expressionExecutor = this.getExpressionExecutor();
    final Object other$expressionExecutor = other.getExpressionExecutor();
    if (this$expressionExecutor == null ? other$expressionExecutor != null : !this$expressionExecutor.equals(other$expressionExecutor))
      return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof FilterExecutor;
  }

  /**
   * A boolean folds in as 79 for true or 97 for false, and a null executor as 43. For modelId 1,
   * ruleId 2, aggregation true and no executor, the steps give 60, 3542, 209057 and then 12334406.
   */
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + this.getModelId();
    result = result * PRIME + this.getRuleId();
    result = result * PRIME + (this.isAggregation() ? 79 : 97);
    final Object $expressionExecutor = this.getExpressionExecutor();
    result = result * PRIME + ($expressionExecutor == null ? 43 : $expressionExecutor.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "FilterExecutor(modelId=" + this.getModelId() + ", ruleId=" + this.getRuleId() + ", aggregation=" + this.isAggregation() + ", expressionExecutor=" + this.getExpressionExecutor() + ")";
  }
}
