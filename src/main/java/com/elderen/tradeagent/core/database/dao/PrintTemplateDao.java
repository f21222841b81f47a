/*
 * Seeds five predefined print templates and renders a template's Mustache text against a model
 * object. setup repeats one recipe per template: mark it not internal, set its target model list
 * (one model for the two invoices, null for the three period reports), read its HTML body from an
 * asset file, name it, then register it with predefine under one of the PREDEFINED_* keys. compile
 * turns the stored template text into a JMustache template whose formatter handles numbers, dates
 * and other values, with a fallback for null or missing variables, and runs it on the given
 * object.
 */
package com.elderen.tradeagent.core.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.core.models.OrmPrintTemplate;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.SQLException;

import org.joda.time.DateTime;

public class PrintTemplateDao extends CatalogDao<OrmPrintTemplate> {

	// region Constants

	public static final String PREDEFINED_CUSTOMER_ORDER_INVOICE = "CustomerOrderInvoice";

	/**
	 * Together with the constant above, these keys identify the predefined templates that setup
	 * registers through predefine.
	 */
	public static final String PREDEFINED_SALE_OF_PRODUCTS_INVOICE = "SaleOfProductsInvoice";

	public static final String PREDEFINED_CUSTOMER_ORDER_BY_PERIOD_REPORT = "CustomerOrderByPeriodReport";

	public static final String PREDEFINED_SALE_OF_PRODUCTS_BY_PERIOD_REPORT = "SaleOfProductsByPeriodReport";

    public static final String PREDEFINED_INCOME_CASH_ORDER_BY_PERIOD_REPORT = "IncomeCashOrderByPeriodReport";

	// endregion

	// region Constructors

	public PrintTemplateDao(Class<OrmPrintTemplate> clazz) throws SQLException {

		super(clazz);

	}

	public PrintTemplateDao(ConnectionSource connectionSource, Class<OrmPrintTemplate> clazz) throws SQLException {

		super(connectionSource, clazz);

	}

	// endregion

	// region Methods

	@Override
    public void setup() throws SQLException {

        // Загрузка предустановленных шаблонов

        // Расходная

        OrmPrintTemplate customerOrderInvoiceTemplate = new OrmPrintTemplate();

        // Each seeded template is marked not internal.
        customerOrderInvoiceTemplate.setInternal(false);

        // Ties this invoice to OrmCustomerOrder. The report templates below pass null instead.
        customerOrderInvoiceTemplate.setTargetModelList(new String[] { "OrmCustomerOrder" });

        try {

            StringBuilder stringBuilder = new StringBuilder();

            // If the asset is missing or unreadable, the catch only logs the error, and the
            // template is still named and predefined without a body.
            InputStream inputStream = ElderenPlatform.instance().getContext().getAssets().open("print_template/print_template_customer_order_invoice.html");

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

            String line;

            // readLine strips line terminators and each line is appended without one, so the HTML
            // is joined into one line. For example, "<td>a</td>" followed by "<td>b</td>" becomes
            // "<td>a</td><td>b</td>".
            while ((line = reader.readLine()) != null)
            {

                stringBuilder.append(line);

            }

            reader.close();

            customerOrderInvoiceTemplate.setTemplate(stringBuilder.toString());

        } catch (Exception e) {

            e.printStackTrace();

        }

        customerOrderInvoiceTemplate.setName("Накладная");

        // Registered only after the body and name are set, so predefine receives the complete
        // entity.
        predefine(PREDEFINED_CUSTOMER_ORDER_INVOICE, customerOrderInvoiceTemplate);

		// Продажи

		OrmPrintTemplate saleOfProductsInvoiceTemplate = new OrmPrintTemplate();

		saleOfProductsInvoiceTemplate.setInternal(false);

		saleOfProductsInvoiceTemplate.setTargetModelList(new String[] { "OrmSaleOfProducts" });

		try {

			StringBuilder stringBuilder = new StringBuilder();

			InputStream inputStream = ElderenPlatform.instance().getContext().getAssets().open("print_template/print_template_sale_of_products_invoice.html");

			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

			String line;

			while ((line = reader.readLine()) != null)
			{

				stringBuilder.append(line);

			}

			reader.close();

			saleOfProductsInvoiceTemplate.setTemplate(stringBuilder.toString());

		} catch (Exception e) {

			e.printStackTrace();

		}

		// Shares its name with the customer-order invoice; the key and the OrmSaleOfProducts
		// target model are what tell the two apart.
		saleOfProductsInvoiceTemplate.setName("Накладная");

		predefine(PREDEFINED_SALE_OF_PRODUCTS_INVOICE, saleOfProductsInvoiceTemplate);

		// Отчеты

        // Расходные

		OrmPrintTemplate customerOrderByPeriodReportTemplate = new OrmPrintTemplate();

		customerOrderByPeriodReportTemplate.setInternal(false);

		// A null target list marks this report as not bound to a single model, unlike the
		// invoices.
		customerOrderByPeriodReportTemplate.setTargetModelList(null);

		try {

			StringBuilder stringBuilder = new StringBuilder();

			InputStream inputStream = ElderenPlatform.instance().getContext().getAssets().open("print_template/print_template_customer_order_by_period_report.html");

			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

			String line;

			while ((line = reader.readLine()) != null)
			{

				stringBuilder.append(line);

			}

			reader.close();

			customerOrderByPeriodReportTemplate.setTemplate(stringBuilder.toString());

		} catch (Exception e) {

			e.printStackTrace();

		}

		customerOrderByPeriodReportTemplate.setName("Отчет по заказам");

		predefine(PREDEFINED_CUSTOMER_ORDER_BY_PERIOD_REPORT, customerOrderByPeriodReportTemplate);

        // Продажи

        OrmPrintTemplate saleOfProductsByPeriodReportTemplate = new OrmPrintTemplate();

        saleOfProductsByPeriodReportTemplate.setInternal(false);

        saleOfProductsByPeriodReportTemplate.setTargetModelList(null);

        try {

            StringBuilder stringBuilder = new StringBuilder();

            InputStream inputStream = ElderenPlatform.instance().getContext().getAssets().open("print_template/print_template_sale_of_products_by_period_report.html");

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

            String line;

            while ((line = reader.readLine()) != null)
            {

                stringBuilder.append(line);

            }

            reader.close();

            saleOfProductsByPeriodReportTemplate.setTemplate(stringBuilder.toString());

        } catch (Exception e) {

            e.printStackTrace();

        }

        saleOfProductsByPeriodReportTemplate.setName("Отчет по накладным");

        predefine(PREDEFINED_SALE_OF_PRODUCTS_BY_PERIOD_REPORT, saleOfProductsByPeriodReportTemplate);

        // Поступления ДС

        OrmPrintTemplate incomeCashOrderByPeriodReportTemplate = new OrmPrintTemplate();

        incomeCashOrderByPeriodReportTemplate.setInternal(false);

        incomeCashOrderByPeriodReportTemplate.setTargetModelList(null);

        try {

            StringBuilder stringBuilder = new StringBuilder();

            // Asset for the income-cash period report, loaded with the same line-joining read as
            // the others.
            InputStream inputStream = ElderenPlatform.instance().getContext().getAssets().open("print_template/print_template_invoice_cash_order_by_period_report.html");

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

            String line;

            while ((line = reader.readLine()) != null)
            {

                stringBuilder.append(line);

            }

            reader.close();

            incomeCashOrderByPeriodReportTemplate.setTemplate(stringBuilder.toString());

        } catch (Exception e) {

            e.printStackTrace();

        }

        incomeCashOrderByPeriodReportTemplate.setName("Отчет по поступлениям денег");

        predefine(PREDEFINED_INCOME_CASH_ORDER_BY_PERIOD_REPORT, incomeCashOrderByPeriodReportTemplate);

	}

	public <T> String compile(
		OrmPrintTemplate entity,
		T object
	) {

		// Setting defaultValue makes JMustache treat missing variables like null ones, so both
		// render the unavailable string instead of failing.
		Mustache.Compiler compiler = Mustache.compiler()
				.nullValue(ElderenPlatform.instance().getContext().getString(R.string.unavailable))
				.defaultValue(ElderenPlatform.instance().getContext().getString(R.string.unavailable))
				.withFormatter(value -> {

					// Double is tested before Number on purpose, because Double is itself a
					// Number. Doubles use standartFormat, while other numbers such as Integer,
					// Long or BigDecimal fall through to roundFormat.
					if (value instanceof Double) {

						return NumberHelper.standartFormat(value);

					} else if (value instanceof Number) {

						return NumberHelper.roundFormat(value);

					} else if (value instanceof DateTime) {

						// Joda DateTime values are rendered through DateTimeHelper.dateFormat.
						return DateTimeHelper.dateFormat((DateTime) value);

					} else {

						// Any other value, strings included, goes through StringHelper.toString,
						// with the unavailable resource as its fallback.
						return StringHelper.toString(value, R.string.unavailable);

					}

				});

		// The template text is compiled again on every call; nothing is cached between renders.
		Template template = compiler.compile(entity.getTemplate());

		// The object is the root context, so tags resolve against its map keys, methods or fields
		// as JMustache looks them up.
		return template.execute(object);

	}

	// endregion

}
