/*
 * Holds a store's id, name and attribute value, and shows the store as its id followed by its
 * name.
 */
package sk.norbenex.collector.data;

import sk.norbenex.collector.Utils;

public final class RecStore {

	public String	id;
	public String	name;
	public int		attr;

	@Override
	public String toString() {
		// An empty name shows only the id, with no trailing space.
		if (Utils.isEmpty(name)) return id;
		return id+" "+name;
	}


}
