/*
 * Measures wall-clock time between start and stop for named timers, and each name holds one
 * pending start.
 */
package download.cache;

import java.util.HashMap;
import java.util.Map;

public class ElapsedTimer {
	public Map<String, Long> startTimes = new HashMap();

	public void start(String name) {
		this.startTimes.put(name, System.currentTimeMillis());
	}

	public String stop(String name) {
		if (this.startTimes.containsKey(name)) {
			Long startTime = this.startTimes.remove(name);
			long currentTime = System.currentTimeMillis();
			if (startTime == null) {
				startTime = 0L;
			}

			// A 1500 ms gap gives 1.5, which formats as "1.500S"; a name with no start returns an
			// empty string.
			float secondDiff = (currentTime - startTime) / 1000.0F;
			return String.format("%.3fS", secondDiff);
		} else {
			return "";
		}
	}
}
