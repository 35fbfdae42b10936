package cocare;

import java.util.List;

/** Result of one co-care poll for shared interaction events. */
public interface PollListener {
    void onEvents(List<Object> events);

    void onFailure(String reason);
}
