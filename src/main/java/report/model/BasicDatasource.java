/*
 * One row of named values with named sub-tables. A value set with an alias can be read under both
 * names.
 */
package report.model;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BasicDatasource implements Datasource {

	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, Datasource> subs = new LinkedHashMap<>();

	public void setValue(String key, Object value) {
		values.put(key, value);
	}

	public void setValue(String key, String alias, Object value) {
		setValue(key, value);
		setValue(alias, value);
	}

	/**
	 * A null or empty value is replaced by defaultValue, such as an underline to fill in by hand.
	 */
	public void setValue(String key, String alias, Object value, Object defaultValue) {
		setValue(key, alias, value == null || "".equals(value.toString()) ? defaultValue : value);
	}

	public void setSub(String name, Datasource datasource) {
		subs.put(name, datasource);
	}

	public Set<String> getKeys() {
		return values.keySet();
	}

	/**
	 * The copy has its own values and sub-table map; the sub-tables themselves are shared.
	 */
	public BasicDatasource copy() {
		BasicDatasource copy = new BasicDatasource();
		copy.values.putAll(values);
		copy.subs.putAll(subs);
		return copy;
	}

	@Override
	public Object getValue(String key) {
		return values.get(key);
	}

	@Override
	public Datasource getDatasource(String name) {
		return subs.get(name);
	}

	@Override
	public boolean hasSub(String name) {
		return subs.containsKey(name);
	}

	@Override
	public Iterable<Datasource> subs() {
		return subs.values();
	}

	@Override
	public Iterator<Datasource> iterator() {
		return Collections.<Datasource>singletonList(this).iterator();
	}
}
