/*
 * Builds Flink watermark strategies for two streams. Records carry their event time in a field
 * named by the source definition, while model broadcast events must never move event time. The
 * record strategy allows bounded out-of-orderness, 15 seconds by default, reads the timestamp as a
 * Long from the field index found once in the constructor, and marks a source idle after a minute
 * without data. The broadcast strategy marks its output idle on every event and every tick.
 */
package com.selvinor.xdata.engine.flink.util;

import com.selvinor.xdata.definition.Record;
import com.selvinor.xdata.engine.entity.definitions.model.ModelBroadcastEvent;
import com.selvinor.xdata.engine.entity.definitions.source.SourceDefinition;
import com.selvinor.xdata.engine.util.TimeUtil;

import java.io.Serializable;
import java.time.Duration;

import org.apache.flink.api.common.eventtime.SerializableTimestampAssigner;
import org.apache.flink.api.common.eventtime.WatermarkGenerator;
import org.apache.flink.api.common.eventtime.WatermarkGeneratorSupplier;
import org.apache.flink.api.common.eventtime.WatermarkOutput;
import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatermarkStrategyFactory implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(WatermarkStrategyFactory.class);
    /**
     * Read once when the class loads, so a log level changed later does not switch this on or off.
     */
    public static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Found once from the source definition; the assigner reads this slot of every record.
     */
    private final int eventTimeIndex;

    public WatermarkStrategyFactory(SourceDefinition sourceDefinition) {
        this.eventTimeIndex = sourceDefinition.getFieldIndex(sourceDefinition.getEventTimeField());
    }

    public WatermarkStrategy<Record> getWatermarkStrategy() {
        return getWatermarkStrategy(15);
    }

    /**
     * The watermark trails the highest timestamp seen by the delay minus one millisecond: with 15
     * seconds, a record stamped 100000 ms gives at most 100000 - 15000 - 1 = 84999 ms.
     */
    public WatermarkStrategy<Record> getWatermarkStrategy(int seconds) {
        return WatermarkStrategy
                .<Record>forBoundedOutOfOrderness(Duration.ofSeconds(seconds))
                .withTimestampAssigner(new SerializableTimestampAssigner<Record>() {
            @Override
            public long extractTimestamp(Record record, long recordTimestamp) {
                if (record == null) {
                    // Long.MIN_VALUE never exceeds the highest timestamp seen, so a record without
                    // a time does not move the watermark forward.
                    return Long.MIN_VALUE;
                }
                try {
                    Long timeValue = record.getLong(eventTimeIndex);
                    if (timeValue == null) {
                        return Long.MIN_VALUE;
                    }
                    if (DEBUG) {
                        log.debug(">>>> Watermark extract: " + TimeUtil.format(timeValue));
                    }
                    return timeValue;
                } catch (Exception e) {
                    log.error("Extract watermark from record failed, record: {}", record, e);
                    return Long.MIN_VALUE;
                }
            }
        }).withIdleness(Duration.ofMinutes(1));
    }

    /**
     * Marks the stream idle on every event and on every periodic tick. A connected operator takes
     * the minimum watermark over its active inputs only, so this stream never holds back the
     * watermark of the logs, and never pushes it past them when they turn idle.
     */
    public static WatermarkStrategy<ModelBroadcastEvent> getIdleWatermarkStrategy() {
        // Only the generator is supplied; the default timestamp assigner leaves each event's
        // existing timestamp as it is.
        return new WatermarkStrategy<ModelBroadcastEvent>() {
            @Override
            public WatermarkGenerator<ModelBroadcastEvent> createWatermarkGenerator(WatermarkGeneratorSupplier.Context context) {
                return new IdleWatermarkGenerator();
            }
        };
    }

    /**
     * Never emits a watermark of its own; it only signals idleness.
     */
    private static class IdleWatermarkGenerator implements WatermarkGenerator<ModelBroadcastEvent> {
        @Override
        public void onEvent(ModelBroadcastEvent event, long eventTimestamp, WatermarkOutput output) {
            output.markIdle();
        }

        @Override
        public void onPeriodicEmit(WatermarkOutput output) {
            output.markIdle();
        }
    }
}
