/*
 * Links a source name to the expression executor used for that source. Setters replace either
 * value, and equality, hashing and the text form are all based on both. Because it implements
 * Serializable, the executor it holds must also be serializable for an instance to be written out.
 */
package com.selvinor.xdata.engine.entity.executor;

import com.selvinor.xdata.function.ExpressionExecutor;

import java.io.Serializable;

public class SourceExecutor implements Serializable {

  private String sourceName;

  private ExpressionExecutor expressionExecutor;

  public String getSourceName() {
    return this.sourceName;
  }

  public ExpressionExecutor getExpressionExecutor() {
    return this.expressionExecutor;
  }

  public void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }

  public void setExpressionExecutor(ExpressionExecutor expressionExecutor) {
    this.expressionExecutor = expressionExecutor;
  }

  /**
   * Name and executor are compared by their own equals, with two nulls counting as equal.
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof SourceExecutor)) return false;
    final SourceExecutor other = (SourceExecutor) o;
    if (!other.canEqual(this)) return false;
    final Object this$sourceName = this.getSourceName();
    final Object other$sourceName = other.getSourceName();
    if (this$sourceName == null ? other$sourceName != null : !this$sourceName.equals(other$sourceName)) return false;
    final Object this$expressionExecutor = this.getExpressionExecutor();
    final Object other$expressionExecutor = other.getExpressionExecutor();
    if (this$expressionExecutor == null ? other$expressionExecutor != null : !this$expressionExecutor.equals(other$expressionExecutor))
      return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof SourceExecutor;
  }

  /**
   * A null name or a null executor contributes 43, so with both null the hash is (1*59+43)*59+43 =
   * 6061.
   */
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $sourceName = this.getSourceName();
    result = result * PRIME + ($sourceName == null ? 43 : $sourceName.hashCode());
    final Object $expressionExecutor = this.getExpressionExecutor();
    result = result * PRIME + ($expressionExecutor == null ? 43 : $expressionExecutor.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "SourceExecutor(sourceName=" + this.getSourceName() + ", expressionExecutor=" + this.getExpressionExecutor() + ")";
  }

  /**
   * This is the only constructor and it takes both values; there is no no-argument form, even
   * though setters exist.
   */
  public SourceExecutor(String sourceName, ExpressionExecutor expressionExecutor) {
    this.sourceName = sourceName;
    this.expressionExecutor = expressionExecutor;
  }
}
