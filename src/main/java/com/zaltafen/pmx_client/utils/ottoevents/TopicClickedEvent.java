package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.Topic;

/**
 * Bus event carrying the topic that was clicked.
 */
public class TopicClickedEvent {

    /**
     * Holds the clicked topic as given, which is null if null was passed.
     */
    public Topic mTopic;

    public TopicClickedEvent(Topic topic) {
        mTopic = topic;
    }
}
