/*
 * Holds an aggregate filter executor, its execution context and a list-state index for one window;
 * Lombok supplies the accessors and the three-argument constructor.
 */
package com.selvinor.xdata.engine.flink.window;

import com.selvinor.xdata.definition.ExecutionContext;
import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.entity.executor.AggregateFilterExecutor;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.flink.api.common.state.ListStateDescriptor;

@Data
@AllArgsConstructor
public class WindowExecutionContext implements Serializable {
    private AggregateFilterExecutor aggregateFilterExecutor;

    private ExecutionContext executionContext;

    private int listStateIndex;

    public ListStateDescriptor<Record> getListStateDescriptor() {
        // The state name comes from the index alone, so index 3 gives "collector-3"; contexts with
        // equal indexes refer to one list state, and distinct indexes keep theirs apart.
        return new ListStateDescriptor<>(String.format("collector-%s", listStateIndex), Record.class);
    }
}
