/*
 * Tests the left operand's text against a regular expression taken from a constant string. The
 * pattern is checked and compiled once in the constructor. After that, doExecute evaluates only
 * the left operand for each record.
 */
package com.selvinor.xdata.function.executor.string;

import com.selvinor.xdata.annotation.Function;
import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.definition.VariableType;
import com.selvinor.xdata.function.ExpressionExecutor;
import com.selvinor.xdata.function.executor.BoolBinaryExpressionExecutor;
import com.selvinor.xdata.function.executor.ConstantExpressionExecutor;

import java.util.regex.Pattern;

@Function(name = "regex", priority = 50)
public class RegexExpressionExecutor extends BoolBinaryExpressionExecutor<String, String> {

    /**
     * Compiled once and shared by every call; the right operand is never evaluated again.
     */
    private Pattern pattern;

    public RegexExpressionExecutor(ExpressionExecutor left, ConstantExpressionExecutor regexExecutor) {
        super(left, regexExecutor);
        if (!regexExecutor.getReturnType().equals(VariableType.STRING)) {
            throw new RuntimeException("The regex must be type of 'string', but actual is '"
                + regexExecutor.getReturnType().getName() + "'");
        }

        // The constant is evaluated with a null record and context, which works because its value
        // does not depend on either.
        Object regexObj = regexExecutor.execute(null, null);
        // A null or whitespace-only regex is rejected, because it would match every input.
        if (regexObj == null || regexObj.toString().trim().isEmpty()) {
            throw new RuntimeException("The regex can not be null or empty");
        }
        // Invalid syntax makes Pattern.compile throw PatternSyntaxException at construction.
        pattern = Pattern.compile(regexObj.toString());
    }

    @Override
    public Boolean doExecute(Record record, ExecutionContext executionContext) {
        Object leftResult = left.execute(record, executionContext);
        if (leftResult == null) {
            return Boolean.FALSE;
        }
        // find() looks for a match anywhere in the text, so "abc123" against "\d+" is true;
        // anchors are needed for a whole-string match.
        return pattern.matcher(leftResult.toString()).find();
    }

    @Override
    public VariableType getReturnType() {
        return VariableType.BOOL;
    }
}
