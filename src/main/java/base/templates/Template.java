/*
 * Document templates and what they are bound to.
 */
package base.templates;

import java.util.Objects;

public class Template {

	/**
	 * A tour operator a template is bound to; equal by id.
	 */
	public static class Touroperator {
		public final int id;
		public final String name;

		public Touroperator(int id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Touroperator && ((Touroperator) o).id == id;
		}

		@Override
		public int hashCode() {
			return Objects.hash(id);
		}
	}
}
