/*
 * Pairs a group name with a list of categories, keeping the list as passed.
 */
package app.guide;

import java.util.List;

public class PoiGroup {
	private String name;
	private List<Category> pois;

	PoiGroup(String name, List<Category> pois) {
		this.name = name;
		this.pois = pois;
	}

	public String getName() {
		return name;
	}

	public List<Category> getPois() {
		return pois;
	}
}
