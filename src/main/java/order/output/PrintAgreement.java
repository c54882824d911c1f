/*
 * Builds the RTF service agreement for one order and shows it. getDatasource fills one
 * BasicDatasource from several queries: legal entity details, order and customer details, package
 * data, a touroperator guarantee block when the order counts as resale, and computed totals. print
 * passes that datasource and the template to RtfReplacer and writes the result into the Orders
 * output directory. Every query runs on the inherited conn and is filtered by the inherited
 * orderId. The resale flag is computed once per build and controls both the legal entity step and
 * the guarantee step.
 */
package order.output;

import agent.order.OrderAmountExchange;

import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;

import bl.Configuration;

import common.base.HasId;
import common.base.date.DateUtils;
import common.base.util.Log;
import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.Resources;

import core.AppCore;
import core.forms.Form;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;

import order.service.OrderServiceType;
import order.service.ServiceState;

import report.RtfReplacer;
import report.model.BasicDatasource;
import report.model.Datasource;

import util.Curr;
import util.StringUtil;
import util.Util;
import util.datetime.DateFormat;

public class PrintAgreement extends OrderPrint {
    
    public static final String TEMPLATE = "agent/order/ДоговорНаОбслуживание.rtf";
    
    public PrintAgreement(String templateName, int orderId, Conn conn, Form form) {
        super(templateName, orderId, conn, form);
    }
    
    @Override
    protected String getTemplate() {
        return TEMPLATE;
    }
    
    @Override
    public void print() throws SQLException {
        String template = Util.elvis(customTemplate, TEMPLATE);
        // The lambda captures this, so RtfReplacer reads the conn field each time it calls the
        // supplier rather than receiving a fixed value.
        RtfReplacer rep = new RtfReplacer(getDatasource(), template, () -> conn);
        // An IOException while building or showing the document is only logged, so print returns
        // normally; an SQLException from getDatasource or from the output directory lookup still
        // propagates to the caller.
        try {
            rep.buildAndShow(DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Orders, conn));
        } catch (IOException e) {
            Log.write(e);
        }
    }
    
    @Override
    public Datasource getDatasource() throws SQLException {
        // Computed before anything else is filled because putLegalEntityValues and the guarantee
        // step both depend on it, and the template also receives it as Перепродажа.
        boolean resale = isResale();
        BasicDatasource datasource = new BasicDatasource();
        putLegalEntityValues(datasource, resale);
        putOrderValues(datasource);
        fetchPackageData(0, datasource, new OrderAmountExchange(orderId, conn));
        if (resale) {
            fetchTouroperatorFinancialGuarantee(datasource);
        }
        // Runs after putOrderValues, so the datasource handed to isNonResident already holds the
        // Нерезидент flag and the customer values set there.
        datasource.setValue("total_cost_string", "СтоимостьТура", getTotalCostString(getOrderCosts(), isNonResident(datasource)));
        datasource.setValue("today", "Сегодня", DateFormat.formatText(DateUtils.javaToday()));
        datasource.setValue("ntourists", "КоличествоТуристов", getNumberOfTourists(getNumTourists()), "_____________");
        datasource.setValue("resale", "Перепродажа", resale);
        return datasource;
    }
    
    /**
     * Outside touroperator mode every order counts as resale. In touroperator mode it returns true
     * only if the order has at least one non-cancelled Package service and all of them share one
     * supplier. For example, suppliers 5 and 5 give true, suppliers 5 and 7 set false and stop at
     * the second row, and no rows leave the initial false.
     */
    private boolean isResale() throws SQLException {
        if (!AppCore.touroperator()) {
            return true;
        }
        boolean singleTouroperatorForAllPackages = false;
        int touroperatorId = 0;
        SqlSelect select = new SqlSelect("traveler_order_services", conn);
        select.select("supplier");
        select.condition("type", new HasId[]{OrderServiceType.Package});
        select.not("state", ServiceState.CANCELLED);
        select.condition("traveler_order", orderId);
        while (select.next()) {
            int supplier = select.getInt("supplier");
            // A touroperatorId of 0 means no supplier has been seen yet; a row whose supplier is
            // itself 0 keeps that state, so the next row is accepted whatever its supplier.
            if (touroperatorId != 0 && touroperatorId != supplier) {
                singleTouroperatorForAllPackages = false;
                break;
            } else {
                singleTouroperatorForAllPackages = true;
                touroperatorId = supplier;
            }
        }
        select.close();
        return singleTouroperatorForAllPackages;
    }
    
    /**
     * Counts the order's tourist rows with an SQL COUNT on id, which yields 0 for an order without
     * tourists.
     */
    protected int getNumTourists() throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order_tourists", conn);
        select.select(Aggregate.COUNT, "id");
        select.condition("traveler_order", orderId);
        int count = select.getInt("id");
        select.close();
        return count;
    }
    
    /**
     * Copies the legal entity columns of the order into the datasource, each under its select path
     * with the Russian alias as its second name. Only the first row is read, and the id condition
     * matches at most that one order.
     */
    private void putLegalEntityValues(BasicDatasource datasource, boolean resale) throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order", conn);
        select.select("legal_entity.legal_name").as("Фирма");
        select.select("legal_entity.inn").as("ИНН");
        select.select("legal_entity.kpp").as("КПП");
        select.select("legal_entity.legal_address").as("ЮрАдрес");
        select.select("legal_entity.settlement_account").as("РасчетныйСчет");
        select.select("legal_entity.bank").as("Банк");
        select.select("legal_entity.bank_correspondent_account").as("КоррСчет");
        select.select("legal_entity.bik").as("БИК");
        select.select("legal_entity.director").as("Директор");
        select.select("legal_entity.director_in_genitive").as("Директора");
        select.select("legal_entity.financial_guarantee_amount");
        select.condition("id", orderId);
        if (select.next()) {
            // Indexes run from 1 to getColumnCount, and getPath maps each index back to its
            // selected path. Because every column is copied this way, adding a select line above
            // needs no matching setValue.
            for (int i = 1; i <= select.getColumnCount(); i++) {
                String path = select.getPath(i);
                Object value = select.getObject(path);
                // Dates are stored as text formatted by DateFormat.formatDate; other values are
                // stored unchanged.
                if (value instanceof Date) {
                    value = DateFormat.formatDate((Date) value);
                }
                if ("legal_entity.financial_guarantee_amount".equals(path)) {
                    if (value instanceof BigDecimal) {
                        value = Curr.format((BigDecimal) value, 0);
                    }
                }

                datasource.setValue(path, select.getAlias(path), value, "____________________");

                if (!resale) {
                    datasource.setValue("legal_entity.financial_guarantee_amount_rub",
                        Curr.inWords(select.getCurrency("legal_entity.financial_guarantee_amount"),
                            Configuration.getNationalCurrencyCode()));
                }
            }
        }
        select.close();
    }
    
    /**
     * Loads the order's dates, its manager and office contacts, and the customer's contacts and
     * passport data from one traveler_order row, then stores each value under a key, usually with
     * a Russian alias. If the order row is missing, nothing is stored.
     */
    private void putOrderValues(BasicDatasource datasource) throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order", conn);
        select.select("id");
        select.select("number");
        select.select("input_datetime");
        select.select("date");
        select.select("from_date");
        select.select("until_date");
        select.select("manager.office.address");
        select.select("manager.office.phone");
        select.select("manager.office.fax");
        select.select("manager.phone");
        select.select("manager.name");
        select.select("manager.name_in_genitive");
        select.select("deadline");
        select.select("customer.name").as("customer_name");
        select.select("customer.address").as("customer_address");
        select.select("customer.phone").as("customer_phone");
        select.select("customer.email").as("customer_email");
        select.select("customer.national_passport_number").as("national_passport_number");
        select.select("customer.national_passport_issued_by").as("national_passport_issued_by");
        select.select("customer.national_passport_issue_date").as("national_passport_issue_date");
        select.select("customer.national_passport_subdivision_number").as("national_passport_subdivision_number");
        select.select("customer.non_resident");
        select.select("corporate_customer");
        select.select("corporate_customer.non_resident");
        select.condition("id", orderId);
        if (select.next()) {
            // The trimmed name is stored twice, under both the Турист and the Клиент entries.
            String customerName = select.getString("customer_name").trim();
            putOrderNumberAndDate(datasource, select, "");
            datasource.setValue("Нерезидент", isNonResident(select));
            datasource.setValue("customer_name", "Турист", customerName);
            datasource.setValue("from_date", "НачалоТура", DateFormat.formatDate(select.getJavaDate("from_date")));
            datasource.setValue("until_date", "КонецТура", DateFormat.formatDate(select.getJavaDate("until_date")));
            // The payment deadline is set only in touroperator mode; otherwise this method leaves
            // ДатаОплаты unset.
            if (AppCore.touroperator()) {
                datasource.setValue("deadline", "ДатаОплаты", DateFormat.formatDate(select.getJavaDate("deadline")));
            }
            datasource.setValue("manager.office.address", "АдресОфиса", select.getString("manager.office.address").trim());
            datasource.setValue("manager.office.fax", "Факс", select.getString("manager.office.fax"));
            datasource.setValue("manager.name", "Менеджер", select.getString("manager.name"));
            datasource.setValue("user_in_genitive", "Менеджера", select.getString("manager.name_in_genitive"),
                    "________________________________________");
            datasource.setValue("manager_phones", "Телефон", getManagerPhones(select.getString("manager.office.phone"), select.getString("manager.phone")));
            datasource.setValue("customer_legal_name", "Клиент", customerName);
            // The labels come from the class resources, while ЮрАдресКлиента and АдресКлиента both
            // hold the same customer_address column.
            datasource.setValue("customer_legal_address_label", "НадписьЮрАдрес", getText("label.customerLegalAddress"));
            datasource.setValue("customer_legal_address", "ЮрАдресКлиента", select.getString("customer_address"));
            datasource.setValue("customer_address_label", "НадписьАдрес", getText("label.customerAddress"));
            String customerAddress = select.getString("customer_address");
            String customerPhone = select.getString("customer_phone");
            String customerEmail = select.getString("customer_email");
            datasource.setValue("customer_address", "АдресКлиента", customerAddress);
            datasource.setValue("customer_phone", "ТелефонКлиента", customerPhone);
            datasource.setValue("customer_email", "EmailКлиента", customerEmail);
            // Passport and contact values are also stored under dotted ПаспортКлиента and Клиент
            // names without an alias, duplicating the customer keys set above.
            datasource.setValue("ПаспортКлиента.Номер", select.getString("national_passport_number"));
            datasource.setValue("ПаспортКлиента.КемВыдан", select.getString("national_passport_issued_by"));
            datasource.setValue("ПаспортКлиента.ДатаВыдачи", select.getString("national_passport_issue_date"));
            datasource.setValue("ПаспортКлиента.КодПодразделения", select.getString("national_passport_subdivision_number"));
            datasource.setValue("Клиент.Email", customerEmail);
            datasource.setValue("Клиент.Телефон", customerPhone);
            datasource.setValue("Клиент.Адрес", customerAddress);
        }
        select.close();
    }
    
    /**
     * Joins the two phones with a comma, skipping any that StringUtil.notEmpty rejects. Office 111
     * and phone 222 give "111, 222"; an empty office phone gives just "222"; both empty give an
     * empty string.
     */
    private String getManagerPhones(String officePhone, String phone) {
        String result = "";
        if (StringUtil.notEmpty(officePhone)) {
            result = officePhone;
        }
        if (StringUtil.notEmpty(phone)) {
            if (result.length() > 0) {
                result += ", ";
            }
            result += phone;
        }
        return result;
    }
    
    /**
     * Looks up the text for the key through Resources, using PrintAgreement.class to locate it.
     */
    private String getText(String key) {
        return Resources.getText(key, PrintAgreement.class);
    }
    
}
