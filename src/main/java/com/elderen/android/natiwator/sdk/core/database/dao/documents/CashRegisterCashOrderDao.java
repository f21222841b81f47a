/*
 * Posts cash-register cash orders, turning each document into at most one movement record in the
 * cash register cash register. Posting runs through the inherited handleMakePost hook, which fills
 * the context's record list for that register. The amount is signed by the order type and
 * converted into the default currency, using rates fetched for the document's period.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterCashOrderType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Cash register cash orders accessor
 */
public class CashRegisterCashOrderDao extends DocumentDao<OrmCashRegisterCashOrder> {

    public CashRegisterCashOrderDao(Class<OrmCashRegisterCashOrder> clazz) throws SQLException {
        super(clazz);
    }

    public CashRegisterCashOrderDao(ConnectionSource connectionSource, Class<OrmCashRegisterCashOrder> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void handleMakePost(PostContext<OrmCashRegisterCashOrder> ctx) throws SQLException {
        prepareRegisterRecords(ctx);
    }

    @Override
    public boolean clearOnSync() {
        return false;
    }

    private void prepareRegisterRecords(PostContext<OrmCashRegisterCashOrder> ctx) throws SQLException {
        prepareCashRegisterCashRegisterRecords(ctx);
    }

    private void prepareCashRegisterCashRegisterRecords(PostContext<OrmCashRegisterCashOrder> ctx) throws SQLException {
        OrmCashRegisterCashOrder document = ctx.getInstance();
        // The list is raw-typed and taken from the context's map keyed by register class. It is
        // filled in place, so the context must already hold a list for this register.
        List cashRegisterCashRegisterRecords = ctx.getRegisterRecords().get(OrmCashRegisterCash.class);

        CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
        OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");

        // Rates for both the document currency and the default currency are fetched once, at the
        // document's period, and then reused for the conversion below.
        Map<OrmCurrency, OrmCurrencyRate> currencies = currencyRateDao.fetchCurrencyRates(document.getPeriodAt(), new OrmCurrency[] {
                document.getCurrency(),
                defaultCurrency
        });

        // Zero or negative amounts post nothing.
        if (document.getAmount().compareTo(OrmCurrencyNumber.ZERO) > 0) {
            OrmDecimal quantity = OrmDecimal.ZERO;
            // Income gives +1 and Outcome gives -1; any other type keeps zero, which makes the
            // recorded amount zero. For example, an amount of 100 on an Outcome order records
            // -100.
            if (document.getType().equals(OrmCashRegisterCashOrderType.Income)) quantity = OrmDecimal.ONE;
            else if (document.getType().equals(OrmCashRegisterCashOrderType.Outcome)) quantity = OrmDecimal.ONE.negate();

            OrmCashRegisterCash registerEntity = new OrmCashRegisterCash();
            // The record is dated by the closing time, while the rates above use the period date.
            registerEntity.setPeriod(document.getClosedAt());
            registerEntity.setCurrency(document.getCurrency());
            registerEntity.setAmount(document.getAmount().multiply(quantity));
            registerEntity.setAmountConverted(currencyRateDao.convertCurrencyRate(registerEntity.getAmount(), currencies, document.getCurrency(), defaultCurrency));
            cashRegisterCashRegisterRecords.add(registerEntity);
        }
    }
}
