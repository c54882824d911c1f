/*
 * An invoice issued for an order (table invoice).
 */
package financial.invoice;

import common.base.HasId;

public class Invoice {

	/**
	 * The state column of an invoice.
	 */
	public enum State implements HasId {
		Cancelled(3);

		public final int id;

		State(int id) {
			this.id = id;
		}

		@Override
		public int getId() {
			return id;
		}
	}
}
