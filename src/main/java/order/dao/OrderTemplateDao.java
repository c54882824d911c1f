/*
 * Which order templates are bound to which tour operators (table template_touroperators).
 */
package order.dao;

import base.templates.Template;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OrderTemplateDao {

	private OrderTemplateDao() {
	}

	/**
	 * Template path to its tour operators; a template without a binding has no key.
	 */
	public static Map<String, List<Template.Touroperator>> loadTemplateTouroperators(Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("template_touroperators", conn);
		select.select("template");
		select.select("touroperator");
		select.select("touroperator.name");
		select.orderBy("id");
		Map<String, List<Template.Touroperator>> touroperators = new HashMap<>();
		while (select.next())
			touroperators.computeIfAbsent(select.getString("template"), template -> new ArrayList<>())
					.add(new Template.Touroperator(select.getInt("touroperator"), select.getString("touroperator.name")));
		select.close();
		return touroperators;
	}
}
