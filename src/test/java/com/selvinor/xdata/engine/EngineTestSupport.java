package com.selvinor.xdata.engine;

import com.selvinor.xdata.engine.util.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Starts the engine through Initialization on the local broker (scripts/kafka.sh), with a config
 * written for one test class: its sources and models as files, and topics of its own.
 */
public class EngineTestSupport implements AutoCloseable {
    public static final String SERVERS = "127.0.0.1:9092";
    private static final Duration START_TIMEOUT = Duration.ofSeconds(180);

    private final String prefix = "t" + UUID.randomUUID().toString().substring(0, 8);
    private final Path dir;
    private final AdminClient admin;
    private final KafkaProducer<String, String> producer;
    private final KafkaConsumer<String, String> alertConsumer;
    private final List<JsonNode> received = Lists.newArrayList();
    private volatile Throwable engineFailure;

    public EngineTestSupport() throws Exception {
        dir = Files.createTempDirectory("xdata-engine");
        Files.createDirectories(dir.resolve("sources"));
        Files.createDirectories(dir.resolve("models"));
        Properties properties = new Properties();
        properties.put("bootstrap.servers", SERVERS);
        admin = AdminClient.create(properties);
        producer = new KafkaProducer<>(properties, new StringSerializer(), new StringSerializer());
        properties.put("group.id", prefix + "-reader");
        properties.put("auto.offset.reset", "earliest");
        alertConsumer = new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer());
    }

    /**
     * A topic name of this test class's own.
     */
    public String topic(String name) {
        return prefix + "-" + name;
    }

    public void addSource(String name, String json) throws Exception {
        Files.writeString(dir.resolve("sources").resolve(name + ".json"), json);
    }

    public void addModel(int mid, String json) throws Exception {
        Files.writeString(dir.resolve("models").resolve("model_" + mid + ".json"), json);
    }

    /**
     * The config of this class: file loaders over its folders, the alerts and models topics.
     */
    public ObjectNode config() {
        ObjectNode config = Utils.jsonMapper.createObjectNode();
        config.putObject("engine").put("runMode", "local");
        config.putObject("source").put("type", "file").put("path", dir.resolve("sources").toString());
        config.putObject("model").put("type", "file").put("path", dir.resolve("models").toString());
        config.putObject("hot_swapping").put("bootstrap_servers", SERVERS).put("topic", topic("models"))
                .put("group_id", prefix + "-hot-swapping");
        config.putObject("sink").put("bootstrap_servers", SERVERS).put("topic", topic("alerts"));
        return config;
    }

    public Path writeConfig(JsonNode config) throws Exception {
        Path path = dir.resolve("config.json");
        Files.writeString(path, Utils.jsonMapper.writeValueAsString(config));
        return path;
    }

    /**
     * Starts the engine on the config and returns once its readers hold the partitions of the
     * given source topics and of the models topic, so that records produced from then on are read.
     */
    public void start(JsonNode config, String... sourceTopics) throws Exception {
        List<String> topics = Lists.newArrayList(sourceTopics);
        topics.add(topic("models"));
        topics.add(topic("alerts"));
        admin.createTopics(topics.stream().map(t -> new NewTopic(t, 1, (short) 1)).collect(Collectors.toList()))
                .all().get();
        alertConsumer.assign(List.of(new TopicPartition(topic("alerts"), 0)));
        String configPath = writeConfig(config).toString();
        Thread engine = new Thread(() -> {
            try {
                Initialization.main(new String[]{configPath});
            } catch (Throwable e) {
                engineFailure = e;
            }
        }, "engine");
        engine.setDaemon(true);
        engine.start();
        long deadline = System.currentTimeMillis() + START_TIMEOUT.toMillis();
        while (!(readerHolds("xdata-ueba", List.of(sourceTopics))
                && readerHolds(prefix + "-hot-swapping", List.of(topic("models"))))) {
            if (engineFailure != null) {
                throw new IllegalStateException("engine failed to start", engineFailure);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("engine readers did not take their partitions in time");
            }
            Thread.sleep(500);
        }
    }

    private boolean readerHolds(String groupId, Collection<String> topics) throws Exception {
        Map<TopicPartition, OffsetAndMetadata> offsets =
                admin.listConsumerGroupOffsets(groupId).partitionsToOffsetAndMetadata().get();
        return topics.stream().allMatch(t -> offsets.get(new TopicPartition(t, 0)) != null);
    }

    public void send(String topic, String... messages) throws Exception {
        for (String message : messages) {
            producer.send(new ProducerRecord<>(topic, message)).get();
        }
    }

    /**
     * Alerts that arrive within the wait; returns early once count have arrived.
     */
    public List<JsonNode> alerts(int count, Duration wait) throws Exception {
        return alerts(alert -> true, count, wait);
    }

    /**
     * Alerts that pass the test, taken from those read so far and those that arrive within the
     * wait; returns early once count have arrived. Alerts that fail the test are kept for a later
     * call, so tests sharing one engine can each wait for their own.
     */
    public synchronized List<JsonNode> alerts(Predicate<JsonNode> which, int count, Duration wait) throws Exception {
        List<JsonNode> alerts = Lists.newArrayList();
        long deadline = System.currentTimeMillis() + wait.toMillis();
        while (true) {
            for (Iterator<JsonNode> it = received.iterator(); it.hasNext() && alerts.size() < count; ) {
                JsonNode alert = it.next();
                if (which.test(alert)) {
                    alerts.add(alert);
                    it.remove();
                }
            }
            if (alerts.size() >= count || System.currentTimeMillis() >= deadline) {
                return alerts;
            }
            for (ConsumerRecord<String, String> record : alertConsumer.poll(Duration.ofMillis(500))) {
                received.add(Utils.jsonMapper.readTree(record.value()));
            }
        }
    }

    @Override
    public void close() {
        producer.close();
        alertConsumer.close();
        admin.close();
    }
}
