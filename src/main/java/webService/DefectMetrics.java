package webService;

import java.util.HashMap;
import java.util.Map;

/**
 * Named counters of the report, such as "periodFixedHighImpact" or "New".
 * A name that was never counted reads 0.
 */
public class DefectMetrics {

	private Map<String, Long> fCounts = new HashMap<String, Long>();

	public void increment(final String name) {
		add(name, 1);
	}

	public void add(final String name, final long value) {
		fCounts.merge(name, value, Long::sum);
	}

	public Long get(final String name) {
		return fCounts.getOrDefault(name, 0L);
	}
}
