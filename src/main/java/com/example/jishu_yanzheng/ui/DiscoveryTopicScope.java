/*
 * Records the topic, base, generation and epoch that a request started under; current reports true
 * only when all four equal the given values.
 */
package com.example.jishu_yanzheng.ui;

final class DiscoveryTopicScope {
    final String topic;
    final String base;
    final long generation;
    final long epoch;

    public DiscoveryTopicScope(String topic, String base, long generation, long epoch) {
        this.topic = topic;
        this.base = base;
        this.generation = generation;
        this.epoch = epoch;
    }

    public boolean current(String topic, String base, long generation, long epoch) {
        return this.topic.equals(topic) && this.base.equals(base)
                && this.generation == generation && this.epoch == epoch;
    }
}
