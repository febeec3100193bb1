/*
 * Bundles what one rule needs to evaluate an aggregate filter: the model and rule ids, the trigger
 * definition, an expression executor, and the aggregate expression executors whose state it
 * clears. All fields are final and set once by the constructor. reset walks the aggregate
 * executors so they start over, and equals, hashCode and toString cover all five fields. Because
 * it implements Serializable, the trigger and both executor types must themselves be serializable
 * for an instance to be written out.
 */
package com.selvinor.xdata.engine.entity.executor;

import com.selvinor.xdata.engine.entity.definitions.rule.RuleTriggerDefinition;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.aggregate.AggregateExpressionExecutor;

import java.io.Serializable;
import java.util.List;

public class AggregateFilterExecutor implements Serializable {

  private final int modelId;

  private final int ruleId;

  private final RuleTriggerDefinition trigger;

  private final ExpressionExecutor expressionExecutor;

  /**
   * The reference is final but the list is stored as passed, not copied, so the caller's list is
   * shared and later changes to it are seen here.
   */
  private final List<AggregateExpressionExecutor<?>> aggregateExecutors;

  public AggregateFilterExecutor(int modelId,
                                 int ruleId,
                                 RuleTriggerDefinition trigger,
                                 ExpressionExecutor expressionExecutor,
                                 List<AggregateExpressionExecutor<?>> aggregateExecutors) {
    this.modelId = modelId;
    this.ruleId = ruleId;
    this.trigger = trigger;
    this.expressionExecutor = expressionExecutor;
    this.aggregateExecutors = aggregateExecutors;
  }

  /**
   * Calls reset on each aggregate executor in list order. An empty list makes this a no-op, while
   * a null list throws NullPointerException.
   */
  public void reset() {
    this.aggregateExecutors.forEach(AggregateExpressionExecutor::reset);
  }

  public int getModelId() {
    return this.modelId;
  }

  public int getRuleId() {
    return this.ruleId;
  }

  public RuleTriggerDefinition getTrigger() {
    return this.trigger;
  }

  public ExpressionExecutor getExpressionExecutor() {
    return this.expressionExecutor;
  }

  public List<AggregateExpressionExecutor<?>> getAggregateExecutors() {
    return this.aggregateExecutors;
  }

  /**
   * Ids are compared as ints first, then the trigger, expression executor and aggregate list
   * through their own equals, so equality of two instances depends on how those types define it.
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof AggregateFilterExecutor)) return false;
    final AggregateFilterExecutor other = (AggregateFilterExecutor) o;
    if (!other.canEqual(this)) return false;
    if (this.getModelId() != other.getModelId()) return false;
    if (this.getRuleId() != other.getRuleId()) return false;
    final Object this$trigger = this.getTrigger();
    final Object other$trigger = other.getTrigger();
    if (this$trigger == null ? other$trigger != null : !this$trigger.equals(other$trigger)) return false;
    final Object this$expressionExecutor = this.getExpressionExecutor();
    final Object other$expressionExecutor = other.getExpressionExecutor();
    if (this$expressionExecutor == null ? other$expressionExecutor != null : !this$expressionExecutor.equals(other$expressionExecutor))
      return false;
    final Object this$aggregateExecutors = this.getAggregateExecutors();
    final Object other$aggregateExecutors = other.getAggregateExecutors();
    if (this$aggregateExecutors == null ? other$aggregateExecutors != null : !this$aggregateExecutors.equals(other$aggregateExecutors))
      return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof AggregateFilterExecutor;
  }

  /**
   * Starts at 1 and folds each field in as result * 59 + value, with 43 standing in for a null
   * object. For example, modelId 2, ruleId 3 and three null objects give 61, 3602, 212561,
   * 12541142 and finally 739927421.
   */
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + this.getModelId();
    result = result * PRIME + this.getRuleId();
    final Object $trigger = this.getTrigger();
    result = result * PRIME + ($trigger == null ? 43 : $trigger.hashCode());
    final Object $expressionExecutor = this.getExpressionExecutor();
    result = result * PRIME + ($expressionExecutor == null ? 43 : $expressionExecutor.hashCode());
    final Object $aggregateExecutors = this.getAggregateExecutors();
    result = result * PRIME + ($aggregateExecutors == null ? 43 : $aggregateExecutors.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "AggregateFilterExecutor(modelId=" + this.getModelId() + ", ruleId=" + this.getRuleId() + ", trigger=" + this.getTrigger() + ", expressionExecutor=" + this.getExpressionExecutor() + ", aggregateExecutors=" + this.getAggregateExecutors() + ")";
  }
}
