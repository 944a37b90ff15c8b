/*
 * Stand-in for the analytics event SDK that the app reaches through
 * analytics.session.InstanceRegistry (not served; needs its vendor's servers): keeps the logged
 * events and the merged user properties in memory, in this process, for tests to read.
 */
package analytics.session;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InstanceRegistry {

    private static final InstanceRegistry instance = new InstanceRegistry();

    public final List<Map.Entry<String, JSONObject>> events = new ArrayList<>();
    public final JSONObject userProperties = new JSONObject();

    public static InstanceRegistry getInstance() {
        return instance;
    }

    public synchronized void logEvent(String eventType, JSONObject eventProperties) {
        events.add(new AbstractMap.SimpleImmutableEntry<>(eventType, eventProperties));
    }

    public synchronized void setUserProperties(JSONObject userProperties) {
        for (Iterator<String> keys = userProperties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                this.userProperties.put(key, userProperties.get(key));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
