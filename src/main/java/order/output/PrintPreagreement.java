/*
 * Builds the datasource for the order agreement spreadsheet order/ДоговорЗаказа.xls. One query
 * reads the order together with its legal entity, manager, office, customer and cost columns, and
 * RowDatasource turns that row into the base datasource. Helpers then add the number and date, the
 * order properties, the tourist table, package services, cost strings and a prepayment string.
 */
package order.output;

import agent.order.OrderAmountExchange;
import agent.order.OrderCosts;

import bl.Configuration;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.SqlSelect;

import core.forms.Form;

import java.math.BigDecimal;
import java.sql.SQLException;

import report.model.BasicDatasource;
import report.model.Datasource;
import report.model.RowDatasource;
import report.model.TableDatasource;

import util.Curr;

public class PrintPreagreement extends OrderPrint {

    public PrintPreagreement(String templateName, int orderId, Conn conn, Form form) {
        super(templateName, orderId, conn, form);
    }
    
    @Override
    protected String getTemplate() {
        return "order/ДоговорЗаказа.xls";
    }
    
    @Override
    public Datasource getDatasource() throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order", conn);
        select.select("id");
        select.select("number");
        select.select("date");
        select.select("from_date").as("НачалоТура");
        select.select("until_date").as("КонецТура");
        select.select("input_datetime");
        
        select.select("legal_entity.legal_name").as("Фирма");
        select.select("legal_entity.federal_register_number");
        select.select("legal_entity.director").as("Директор");
        select.select("legal_entity.director_in_genitive").as("Директора");
        select.select("legal_entity.chief_accountant").as("ГлавныйБухгалтер");
        select.select("legal_entity.legal_address").as("ЮрАдрес");
        select.select("legal_entity.inn").as("ИНН");
        select.select("legal_entity.kpp").as("КПП");
        select.select("legal_entity.settlement_account").as("РасчетныйСчет");
        select.select("legal_entity.bank").as("Банк");
        select.select("legal_entity.bank_correspondent_account").as("КоррСчет");
        select.select("legal_entity.bik").as("БИК");
        
        select.select("manager.name").as("Менеджер");
        select.select("manager.name_in_genitive");
        select.select("manager.phone").as("ТелефонМенеджера");
        select.select("manager.office.address").as("АдресОфиса");
        select.select("manager.office.phone").as("Телефон");
        select.select("manager.office.email").as("Email");
        select.select("manager.office.fax").as("Факс");
        select.select("customer.name").as("Клиент");
        select.select("customer.phone").as("ТелефонКлиента");
        select.select("customer.address").as("АдресКлиента");
        select.select("customer.passport");
        select.select("customer.national_passport_number").as("ПаспортКлиента.Номер");
        select.select("customer.national_passport_issued_by").as("ПаспортКлиента.КемВыдан");
        select.select("customer.national_passport_issue_date").as("ПаспортКлиента.ДатаВыдачи");
        select.select("customer.national_passport_subdivision_number").as("ПаспортКлиента.КодПодразделения");
        
        select.select("total_cost");
        select.select("curr");
        select.select("curr.name");
        select.condition("id", orderId);
        // Only the first matching row is used; if no order has this id, an empty TableDatasource
        // is returned in place of the order datasource.
        if (select.next()) {
            TableDatasource tourists = getTourists();
            BasicDatasource orderDs = RowDatasource.create(select);
            putOrderNumberAndDate(orderDs, select);
            // The properties are loaded once and passed both to putProperties and to
            // fetchPackageServices.
            PropertyValues pv = getOrderProperties();
            putProperties(orderDs, pv.orderValues);
            // The same tourist table is attached under two names, traveler_order_tourists and
            // Туристы.
            orderDs.setSub("traveler_order_tourists", tourists);
            orderDs.setSub("Туристы", tourists);
            // Package services start at index 0 and are given a newly created TableDatasource,
            // OrderCosts and list rather than shared ones.
            fetchPackageServices(orderDs, 0, pv, new OrderAmountExchange(orderId, conn), new TableDatasource(), new OrderCosts(),
                    Lists.newArrayList());
            // Costs come from three sources: getOrderCost as text, the national-currency total
            // from getOrderCosts, and this row's total_cost converted from curr.name into national
            // currency.
            orderDs.setValue("СтоимостьВВалютах", getOrderCost().toString());
            orderDs.setValue("СтоимостьИтого", getOrderCosts().getTotalNC());
            orderDs.setValue("Предоплата", getPrepaymentStr());
            orderDs.setValue("total_cost_nc",
                    exchangeToNationalCurrency(select.getCurrency("total_cost"), select.getString("curr.name")));
            orderDs.setValue("user_in_genitive", "Менеджера", select.getString("manager.name_in_genitive"), "________________________________________");
            select.close();
            return orderDs;
        } else {
            select.close();
            return new TableDatasource();
        }
    }

    /**
     * Reads the prepayment and its currency name from the first package row of the order. A
     * missing or zero prepayment gives an underscore line; compareTo is used so that 0.00 also
     * counts as zero, which equals would not do. Otherwise the amount is formatted with its
     * currency name, and an empty name is replaced by Configuration.getNationalCurrencyCode().
     */
    private String getPrepaymentStr() throws SQLException {
        BigDecimal prepayment = null;
        String prepaymentCurr = "";
        SqlSelect select = new SqlSelect("traveler_order_package", conn);
        select.select("prepayment");
        select.select("prepayment_curr.name");
        select.condition("service.traveler_order", orderId);
        if (select.next()) {
            prepayment = select.getCurrency("prepayment");
            prepaymentCurr = select.getString("prepayment_curr.name");
        }
        select.close();
        String result;
        if (prepayment == null || BigDecimal.ZERO.compareTo(prepayment) == 0) {
            result = "_______________________________________";
        } else {
            if (prepaymentCurr.isEmpty()) {
                prepaymentCurr = Configuration.getNationalCurrencyCode();
            }
            result = Curr.formatFullName(prepayment, prepaymentCurr);
        }
        return result;
    }
}
