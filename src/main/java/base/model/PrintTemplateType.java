/*
 * Kinds of print templates (template_names.type) with the folder of their templates.
 */
package base.model;

import common.base.HasId;

public enum PrintTemplateType implements HasId {
	Order(1, "agent/order");

	private final int id;
	public final String folder;

	PrintTemplateType(int id, String folder) {
		this.id = id;
		this.folder = folder;
	}

	@Override
	public int getId() {
		return id;
	}
}
