/*
 * Pairs a model id with a rule id as a value object, with equality and hashing over both ints.
 */
package com.selvinor.xdata.engine.entity.definitions;

public class ModelRuleId {
    private int mid;
    private int ruleId;

    public int getMid() {
        return mid;
    }

    public int getRuleId() {
        return ruleId;
    }

    /**
     * The setters change the hash, so an instance must not be changed while it serves as a set
     * element or map key.
     */
    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setRuleId(int ruleId) {
        this.ruleId = ruleId;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ModelRuleId)) return false;
        final ModelRuleId other = (ModelRuleId) o;
        if (!other.canEqual(this)) return false;
        if (this.getMid() != (other.getMid())) return false;
        if (this.getRuleId() != (other.getRuleId())) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ModelRuleId;
    }

    /**
     * The hash is (59+mid)*59+ruleId. For example, mid=1 and ruleId=2 give 60*59+2 = 3542.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getMid();
        result = result * PRIME + this.getRuleId();
        return result;
    }

    public String toString() {
        return "ModelRuleId(mid=" + this.getMid() + ", ruleId=" + this.getRuleId() + ")";
    }

    /**
     * This two-argument constructor is the only constructor, so there is no no-argument form.
     */
    public ModelRuleId(int mid, int ruleId) {
        this.mid = mid;
        this.ruleId = ruleId;
    }


}
