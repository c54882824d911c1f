/*
 * Fills the data source for the booking-order spreadsheet of one order, limited to one package
 * service. getDatasource reads the order header, with legal entity, manager and office fields
 * under the aliases the template uses. It then adds the inherited order number, properties and
 * costs, the tourist table from getTourists, company settings and row numbers. The service field
 * stays 0 unless setService is called before getDatasource, and both the cost lookup and the
 * tourist markers filter by it.
 */
package order.output;

import agent.order.OrderAmountExchange;
import agent.order.OrderCostFinder;
import agent.order.OrderCosts;

import bl.Configuration;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.db.Conn;
import common.db.SqlSelect;

import core.forms.Form;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

import order.service.OrderServiceType;

import report.model.BasicDatasource;
import report.model.Datasource;
import report.model.RowDatasource;
import report.model.TableDatasource;

public class PrintAgentOrder extends OrderPrint {

	private int service;

	public PrintAgentOrder(String name, int id, Conn conn, Form form) {
		super(name, id, conn, form);
	}

	public void setService(int service) {
		this.service = service;
	}

	@Override
	protected String getTemplate() {
		return "order/ЗаявкаНаБронирование.xls";
	}

	@Override
	public BasicDatasource getDatasource() throws SQLException {
		SqlSelect select = new SqlSelect("traveler_order", conn);
		select.select("id");
		select.select("number");
		select.select("date");
		select.select("from_date").as("НачалоТура");
		select.select("until_date").as("КонецТура");
		select.select("input_datetime");
		select.select("countries").as("Страны");
		select.select("legal_entity.legal_name").as("Фирма");
		select.select("legal_entity.director").as("Директор");
		select.select("legal_entity.chief_accountant").as("ГлавныйБухгалтер");
		select.select("legal_entity.legal_address").as("ЮрАдрес");
		select.select("legal_entity.inn").as("ИНН");
		select.select("legal_entity.kpp").as("КПП");
		select.select("legal_entity.settlement_account").as("РасчетныйСчет");
		select.select("legal_entity.bank").as("Банк");
		select.select("legal_entity.bank_correspondent_account").as("КоррСчет");
		select.select("legal_entity.bik").as("БИК");
		select.select("manager.name").as("Менеджер");
		select.select("manager.phone").as("ТелефонМенеджера");
		select.select("manager.email").as("Email");
		select.select("manager.office.address").as("Адрес");
		select.select("manager.office.phone").as("Телефон");
		select.select("manager.office.email").as("ОбщийEmail");
		select.select("manager.office.fax").as("Факс");
		// The residency columns are read later by isNonResident for fetchOrderCosts.
		select.select("customer.non_resident");
		select.select("corporate_customer");
		select.select("corporate_customer.non_resident");

		// orderId comes from the superclass. An unknown id skips everything below and yields an
		// empty BasicDatasource.
		select.condition("id", orderId);

		if (select.next()) {
			BasicDatasource datasource = RowDatasource.create(select);
			putOrderNumberAndDate(datasource, select);

			PropertyValues orderProperties = getOrderProperties();
			putProperties(datasource, orderProperties.orderValues);

			datasource.setSub("Туристы", getTourists());

            // One exchange instance is shared by the cost finder and fetchPackageServices, and the
            // costs found are reused for fetchOrderCosts.
            OrderAmountExchange exchange = new OrderAmountExchange(orderId, conn);
            OrderCosts orderCosts = new OrderCostFinder(orderId, service, conn, exchange).getOrderCosts();
            fetchPackageServices(datasource, service, orderProperties, exchange, new TableDatasource(), orderCosts, Lists.newArrayList());
            fetchOrderCosts(datasource, orderCosts, Collections.emptyList(), service, isNonResident(select));

			datasource.setValue("Агентство", Configuration.self().getString("company_name"));
			datasource.setValue("АгентствоАнгл", Configuration.self().getString("company_name_en"));
			datasource.setValue("АгентствоСокр", Configuration.self().getString("company_name_short"));
			datasource.setValue("Сайт", Configuration.self().getString("company_www"));

			setRowNumbers(datasource);

			select.close();
			return datasource;
		}

		select.close();
		return new BasicDatasource();
	}

	@Override
	protected TableDatasource getTourists() throws SQLException {
		TableDatasource tourists = super.getTourists();

		// These sets hold tourist ids from the package-service tourist links of the current
		// service, and they decide the "+" marks below.
		Set<Integer> visaTourists = Sets.newHashSetWithExpectedSize(tourists.getCount());
		Set<Integer> insuranceTourists = Sets.newHashSetWithExpectedSize(tourists.getCount());
		SqlSelect select = new SqlSelect("traveler_order_package_service_tourists", conn);
		select.select("package_service.type").as("type");
		select.select("order_tourist.tourist");
		select.condition("package_service.service", service);

		while (select.next()) {
			// A link of any other service type marks nothing.
			if (select.getInt("type") == OrderServiceType.Insurance.id)
				insuranceTourists.add(select.getInt("order_tourist.tourist"));
			else if (select.getInt("type") == OrderServiceType.Visa.id)
				visaTourists.add(select.getInt("order_tourist.tourist"));
		}

		// Rows are cast to BasicDatasource to set values, so the inherited getTourists must return
		// rows of that type.
		for (Datasource datasource: tourists) {
			int tourist = datasource.getInt("tourist");

			if (insuranceTourists.contains(tourist))
				((BasicDatasource) datasource).setValue("Страховка", "+");

			if (visaTourists.contains(tourist))
				((BasicDatasource) datasource).setValue("Виза", "+");
		}

		return tourists;
	}

}
