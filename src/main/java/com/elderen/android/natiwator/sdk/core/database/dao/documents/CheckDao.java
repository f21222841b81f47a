/*
 * Builds the register movements that posting a check produces, and decides whether a check may
 * still be edited. handleMakePost passes the post context to a fixed chain of private preparers.
 * Each preparer reads the check from the context and appends new records to the list the context
 * holds for one register class: stock, sales, bonus points, partner settlements, gift card
 * balances and payments, serial numbers, and cash in the register. Each preparer adds records only
 * when the check is closed and not archived. Amounts are signed by check type, and a refund mostly
 * mirrors the sign of its base operation.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerSettlementAccountingMethod;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardValue;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Document DAO for OrmCheck. It overrides the edit rule and the posting handler. The rest of the
 * posting is driven through the DocumentDao base class.
 */
public class CheckDao extends DocumentDao<OrmCheck>
{
	// Конструктор
	public CheckDao(Class<OrmCheck> aModelClass) throws SQLException
	{
		super(aModelClass);
	}
	
	// Конструктор
	public CheckDao(ConnectionSource aConnectionSource, Class<OrmCheck> aModelClass) throws SQLException
	{
		super(aConnectionSource, aModelClass);
	}
	
	// Проверка возможности редактирования частичного документа
	@Override
	public boolean canEdit(OrmCheck aPartialCheck)
	{
		// A null check counts as editable. Otherwise an unposted check is editable. A posted check
		// with no status is not editable. A posted check is editable only while its status is
		// something other than Closed.
		if (aPartialCheck != null)
		{
			boolean result = !aPartialCheck.isPosted();
			if (aPartialCheck.isPosted() && aPartialCheck.getStatus() != null)
			{
				// The status can only relax the result for posted checks. An unposted check keeps
				// true whatever its status.
				result = !aPartialCheck.getStatus().equals(OrmCheckStatus.Closed);
			}
			return result;
		}
		else return true;
	}
	
	// Обработчик - создание записей регистров
	@Override
	public void handleMakePost(DocumentDao.PostContext<OrmCheck> anContext) throws SQLException
	{
		// All register records are built in memory on the context. This handler does not save
		// anything itself; it only fills the per-register lists.
		prepareRegisterRecords(anContext);
	}
	
	// Подготовка записей регистров
	private void prepareRegisterRecords(DocumentDao.PostContext<OrmCheck> anContext) throws SQLException
	{
		// Each preparer works on a different register list and reads only the check, so they do
		// not depend on each other's output. The coupon usage step currently adds no records.
		prepareProductInStockRegisterRecords(anContext);
		prepareSaleRegisterRecords(anContext);
		prepareBonusPointRegisterRecords(anContext);
		prepareCouponUsageRegisterRecords(anContext);
		preparePartnerSettlementRegisterRecords(anContext);
		prepareGiftCardValueRegisterRecords(anContext);
		prepareGiftCardPaymentRegisterRecords(anContext);
		prepareSerialNumberInStockRecords(anContext);
		prepareCashRegisterCashRecords(anContext);
	}
	
	// Подготовка записей регистра "Товары на складе"
	private void prepareProductInStockRegisterRecords(DocumentDao.PostContext<OrmCheck> anContext) throws SQLException
	{
		// Документ чека
		OrmCheck checkInstance = anContext.getInstance();
		// Записи регистра
		List registerRecords = anContext.getRegisterRecords().get(OrmProductInStock.class);
		// Если чек проведен и не удален, то можно создавать записи регистра
		if (checkInstance.isClosed() && !checkInstance.isArchived())
		{
			// Dao сервисы
			ProductUnitDao unitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
			// Включен ли учет резервов товаров
			boolean allowProductReservation = (Boolean) ConstantDao.getPredefinedConstant("AllowProductReservation");
			// Проведение чека с типом приход или расход
			if (checkInstance.getType().equals(OrmCheckType.Income) || checkInstance.getType().equals(OrmCheckType.Outcome))
			{
				// Если используется учет резервов товаров и тип на котором создан чек это приход и статус чека "Ожидание с резервированием"
				if (checkInstance.getStatus() == OrmCheckStatus.PendingWithReserve && checkInstance.getType().equals(OrmCheckType.Income))
				{
					// When reservation is switched off, a pending-with-reserve Income check ends
					// the method here, so it writes no stock records at all.
					if (allowProductReservation)
					{
						// Only Goods and GiftCard products touch stock; services and other product
						// types are skipped. Items with a null product or null type are skipped
						// silently.
						for (OrmCheck.OrmProductItem productItem : checkInstance.getProductItemList())
						{
							OrmProduct product = productItem.getProduct();
							if (product != null && product.getType() != null)
							{
								if (product.getType().equals(OrmProductType.Goods) || product.getType().equals(OrmProductType.GiftCard))
								{
									// The factor converts the item's unit into the product's base
									// unit. For example, a reserve of 2 boxes of 12 gives a factor
									// of 12 and an InReserve of 24.
									OrmDecimal factor = unitDao.fetchBaseUnitFactor(productItem.getUnit(), product);
									OrmProductInStock productInStock = new OrmProductInStock();
									productInStock.setPeriod(checkInstance.getClosedAt());
									productInStock.setProduct(product);
									productInStock.setFeature(productItem.getFeature());
									productInStock.setSeries(productItem.getSeries());
									productInStock.setWarehouse(checkInstance.getWarehouse());
									// A pending check only books a reserve. The physical quantity
									// stays untouched with InStock zero until the check is closed.
									productInStock.setInStock(OrmDecimal.ZERO);
									productInStock.setInReserve(productItem.getReserve().multiply(factor));
									registerRecords.add(productInStock);
								}
							}
						}
					}
					else return;
				}
				else if (checkInstance.getStatus() == OrmCheckStatus.Closed)
				{
					// A closed Income or Outcome check moves the physical stock. The quantity is
					// converted to base units before its sign is chosen.
					for (OrmCheck.OrmProductItem productItem : checkInstance.getProductItemList())
					{
						OrmProduct product = productItem.getProduct();
						if (product != null && product.getType() != null)
						{
							if (product.getType().equals(OrmProductType.Goods) || product.getType().equals(OrmProductType.GiftCard))
							{
								OrmDecimal factor = unitDao.fetchBaseUnitFactor(productItem.getUnit(), product);
								OrmDecimal quantity = productItem.getQuantity().multiply(factor);
								OrmDecimal reserve = productItem.getReserve().multiply(factor);
								OrmProductInStock productInStock = new OrmProductInStock();
								productInStock.setPeriod(checkInstance.getClosedAt());
								productInStock.setProduct(product);
								productInStock.setFeature(productItem.getFeature());
								productInStock.setSeries(productItem.getSeries());
								productInStock.setWarehouse(checkInstance.getWarehouse());
								// Income takes goods out of the warehouse, so its quantity is
								// negated. For example, 3 units become InStock -3, while Outcome
								// books +3.
								if (checkInstance.getType().equals(OrmCheckType.Income))
								{
									productInStock.setInStock(quantity.negate());
								}
								else productInStock.setInStock(quantity);
								// Only for Income with reservation enabled, the item's reserve is
								// written negated. A closed sale therefore subtracts the same
								// reserve amount a pending check added. Otherwise InReserve is not
								// set on the record.
								if (allowProductReservation && checkInstance.getType().equals(OrmCheckType.Income))	productInStock.setInReserve(reserve.negate());
								registerRecords.add(productInStock);
							}
						}
					}
				}
			}
			// Проведение возврата товара
			else if (checkInstance.getType().equals(OrmCheckType.IncomeRefund) || checkInstance.getType().equals(OrmCheckType.OutcomeRefund))
			{
				// Refunds reverse the base operation: IncomeRefund returns goods to stock with a
				// positive quantity, and OutcomeRefund takes them out with a negative one. The
				// reserve is always zero here.
				for (OrmCheck.OrmProductItem productItem : checkInstance.getProductItemList())
				{
					OrmProduct product = productItem.getProduct();
					if (product != null && product.getType() != null)
					{
						if (product.getType().equals(OrmProductType.Goods) || product.getType().equals(OrmProductType.GiftCard))
						{
							OrmDecimal factor = unitDao.fetchBaseUnitFactor(productItem.getUnit(), product);
							OrmDecimal quantity = productItem.getQuantity().multiply(factor);
							OrmProductInStock productInStock = new OrmProductInStock();
							productInStock.setPeriod(checkInstance.getClosedAt());
							productInStock.setProduct(product);
							productInStock.setFeature(productItem.getFeature());
							productInStock.setSeries(productItem.getSeries());
							productInStock.setWarehouse(checkInstance.getWarehouse());
							if (checkInstance.getType().equals(OrmCheckType.IncomeRefund))
							{
								productInStock.setInStock(quantity);
							}
							else productInStock.setInStock(quantity.negate());
							productInStock.setInReserve(OrmDecimal.ZERO);
							registerRecords.add(productInStock);
						}
					}
				}
			}
		}
	}
	
	// Подготовка записей регистра "Продажи"
	private void prepareSaleRegisterRecords(DocumentDao.PostContext<OrmCheck> anContext) throws SQLException
	{
		// Документ чека
		OrmCheck checkInstance = anContext.getInstance();
		// Записи регистра
		List registerRecords = anContext.getRegisterRecords().get(OrmSale.class);
		// Если чек проведен, не удален и не является расходом, то можно создавать записи регистра
		if (checkInstance.isClosed() && !checkInstance.isArchived() && !checkInstance.getType().equals(OrmCheckType.Outcome) && !checkInstance.getType().equals(OrmCheckType.OutcomeRefund))
		{
			// Dao сервисы
			ProductUnitDao unitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
			// Sales are recorded only for Income and IncomeRefund, because the enclosing condition
			// excludes Outcome and OutcomeRefund. So within this block only Income reaches the
			// first branch and only IncomeRefund reaches the second.
			CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
			// Проведение чека с типом приход или расход (а не возврат)
			if (checkInstance.getType().equals(OrmCheckType.Income) || checkInstance.getType().equals(OrmCheckType.Outcome))
			{
				// Получаем контрагента
				OrmPartner partner = checkInstance.getPartner();
				// When the check has no partner, the owner of the attached loyalty card is used
				// instead. The partner stays null if neither exists.
				if (partner == null && checkInstance.getLoyaltyCard() != null)
				{
					partner = checkInstance.getLoyaltyCard().getPartner();
				}
				// Считываем курсы валют
				OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");
				// Rates are fetched once per check, for its period, covering the check currency
				// and the default currency. Every item then reuses the same map for conversion.
				Map<OrmCurrency, OrmCurrencyRate> currencyRates = currencyRateDao.fetchCurrencyRates(checkInstance.getPeriodAt(), checkInstance.getCurrency(), defaultCurrency);
				// Перебираем строки ТЧ "Товары" чека
				for (OrmCheck.OrmProductItem productItem : checkInstance.getProductItemList())
				{
					// Unlike the stock preparer, every product line becomes a sale regardless of
					// product type or a null product.
					OrmProduct product = productItem.getProduct();
					// Запись продажи
					OrmSale sale = new OrmSale();
					OrmDecimal factor = unitDao.fetchBaseUnitFactor(productItem.getUnit(), product);
					sale.setPeriod(checkInstance.getClosedAt());
					sale.setProduct(product);
					sale.setFeature(productItem.getFeature());
					// For a sale, the sale document is the customer order the check was created
					// for. The refund branch instead points at the check itself.
					sale.setSaleDocument(checkInstance.getCustomerOrder());
					sale.setOrganization(checkInstance.getOrganization());
					sale.setWarehouse(checkInstance.getWarehouse());
					sale.setPartner(partner);
					sale.setCurrency(checkInstance.getCurrency());
					// The discounted price is divided by the factor to give the price per base
					// unit, while the quantity is multiplied by it. For example, 2 boxes at 120
					// with 12 per box become 24 units at 10.
					sale.setPrice(OrmCheck.OrmProductItem.fetchPriceWithDiscount(productItem, checkInstance.isAmountIncludeVat()).divide(factor));
					sale.setQuantity(productItem.getQuantity().multiply(factor));
					sale.setAmount(OrmCheck.OrmProductItem.fetchAmountWithVat(productItem, checkInstance.isAmountIncludeVat()));
					sale.setAmountWithoutDiscount(OrmCheck.OrmProductItem.fetchAmountWithoutDiscount(productItem, checkInstance.isAmountIncludeVat()));
					// Both converted amounts are derived from values already set on the record.
					// This means setAmount and setAmountWithoutDiscount must run before these
					// lines.
					sale.setAmountConverted(currencyRateDao.convertCurrencyRate(sale.getAmount(), currencyRates, checkInstance.getCurrency(), defaultCurrency));
					sale.setAmountWithoutDiscountConverted(currencyRateDao.convertCurrencyRate(sale.getAmountWithoutDiscount(), currencyRates, checkInstance.getCurrency(), defaultCurrency));
					registerRecords.add(sale);
				}
			}
			// Проведение возврата товара
			else if (checkInstance.getType().equals(OrmCheckType.IncomeRefund) || checkInstance.getType().equals(OrmCheckType.OutcomeRefund))
			{
				// Получаем контрагента
				OrmPartner partner = checkInstance.getPartner();
				if (partner == null && checkInstance.getLoyaltyCard() != null)
				{
					partner = checkInstance.getLoyaltyCard().getPartner();
				}
				// Считываем курсы валют
				OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");
				// The refund branch mirrors the sale branch, except for three things: the quantity
				// and amounts are negated, the amount comes from fetchAmount rather than
				// fetchAmountWithVat, and the sale document is the check itself.
				Map<OrmCurrency, OrmCurrencyRate> currencyRates  = currencyRateDao.fetchCurrencyRates(checkInstance.getPeriodAt(), checkInstance.getCurrency(), defaultCurrency);
				// Перебираем строки ТЧ "Товары" чека
				for (OrmCheck.OrmProductItem productItem : checkInstance.getProductItemList())
				{
					OrmProduct product = productItem.getProduct();
					OrmDecimal factor = unitDao.fetchBaseUnitFactor(productItem.getUnit(), product);
					OrmSale sale = new OrmSale();
					sale.setPeriod(checkInstance.getClosedAt());
					sale.setProduct(product);
					sale.setFeature(productItem.getFeature());
					sale.setSaleDocument(checkInstance);
					sale.setOrganization(checkInstance.getOrganization());
					sale.setWarehouse(checkInstance.getWarehouse());
					sale.setPartner(partner);
					sale.setCurrency(checkInstance.getCurrency());
					sale.setPrice(OrmCheck.OrmProductItem.fetchPriceWithDiscount(productItem, checkInstance.isAmountIncludeVat()).divide(factor));
					// Negating the base-unit quantity and the amounts makes the refund reduce the
					// sales totals. The per-unit price stays positive.
					sale.setQuantity(productItem.getQuantity().multiply(factor).negate());
					sale.setAmount(OrmCheck.OrmProductItem.fetchAmount(productItem, checkInstance.isAmountIncludeVat()).negate());
					sale.setAmountWithoutDiscount(OrmCheck.OrmProductItem.fetchAmountWithoutDiscount(productItem, checkInstance.isAmountIncludeVat()).negate());
					sale.setAmountConverted(currencyRateDao.convertCurrencyRate(sale.getAmount(), currencyRates, checkInstance.getCurrency(), defaultCurrency));
					sale.setAmountWithoutDiscountConverted(currencyRateDao.convertCurrencyRate(sale.getAmountWithoutDiscount(), currencyRates, checkInstance.getCurrency(), defaultCurrency));
					registerRecords.add(sale);
				}
			}
		}
	}
	
	// Подготовка записей регистра "Движения бонусных баллов по карте клиента"
	private void prepareBonusPointRegisterRecords(DocumentDao.PostContext<OrmCheck> anContext) throws SQLException
	{
		// Документ чека
		OrmCheck checkInstance = anContext.getInstance();
		// Записи регистра
		List registerRecords = anContext.getRegisterRecords().get(OrmBonusPoint.class);
		// Если чек проведен и не удален, то можно создавать записи регистра
		if (checkInstance.isClosed() && !checkInstance.isArchived())
		{
			// Начисляем бонусы по правилам программы лояльности
			List<OrmCheck.OrmBonusPointIncomeItem> bonusPointIncomeItemList = checkInstance.getBonusPointIncomeItemList();
			// Accrual rows produce records only when present. The write-off of spent points
			// further below runs independently of this list.
			if (bonusPointIncomeItemList != null && !bonusPointIncomeItemList.isEmpty())
			{
				// Группируем бонусные баллы по программе лояльности и периоду действия
				Collection<Collection<OrmCheck.OrmBonusPointIncomeItem>> discountMethodGroupList =
						Multimaps.index(bonusPointIncomeItemList, new Function<OrmCheck.OrmBonusPointIncomeItem, Integer>() {
							@Override
							public Integer apply(OrmCheck.OrmBonusPointIncomeItem item)
							{
								if (item != null)
								{
									// Objects.hashCode combines the three values, and it accepts
									// nulls among them.
									return Objects.hashCode(item.getLoyaltyProgram(), item.getStartedAt(), item.getExpiredAt());
								}
								else return 0;
							}
						}).asMap().values();
				// Цикл по группам
				for (Collection<OrmCheck.OrmBonusPointIncomeItem> group : discountMethodGroupList)
				{
					if (group == null || group.isEmpty())
					{
						continue;
					}
					// Получаем общие данные группы (они одни для всех)
					OrmCheck.OrmBonusPointIncomeItem groupRow = Iterables.getFirst(group, null);
					if (groupRow == null)
					{
						continue;
					}
					DateTime startedAt = groupRow.getStartedAt();
					DateTime expiredAt = groupRow.getExpiredAt();
					OrmLoyaltyProgram loyaltyProgram = groupRow.getLoyaltyProgram();
					// Начисление бонусных баллов
					OrmCurrencyNumber income = OrmCheck.OrmBonusPointIncomeItem.fetchAmount(group);
					// Запись бонусных балов
					OrmBonusPoint bonusPointInstance = new OrmBonusPoint();
					// Points become effective from the group's start date when one is given;
					// otherwise they take effect from the moment the check was closed.
					if (startedAt != null) bonusPointInstance.setPeriod(startedAt);
					else bonusPointInstance.setPeriod(checkInstance.getClosedAt());
					bonusPointInstance.setPartner(checkInstance.getPartner());
					bonusPointInstance.setLoyaltyProgram(loyaltyProgram);
					// Sales and purchases accrue the summed points; refunds book the same sum
					// negated, taking the points back. Income is not set when the type matches
					// neither pair.
					if (checkInstance.getType().equals(OrmCheckType.Income) || checkInstance.getType().equals(OrmCheckType.Outcome))
					{
						bonusPointInstance.setIncome(income);
					}
					else if (checkInstance.getType().equals(OrmCheckType.IncomeRefund) || checkInstance.getType().equals(OrmCheckType.OutcomeRefund))
					{
						bonusPointInstance.setIncome(income.negate());
					}
					// The accrual record only carries income. Any expiry is booked as a separate
					// outcome record dated at the expiry.
					bonusPointInstance.setOutcome(OrmCurrencyNumber.ZERO);
					registerRecords.add(bonusPointInstance);
					// Списание бонусных балов
					if (expiredAt != null)
					{
						// When points expire, a second record dated at the expiry books the same
						// sum as outcome. For example, 40 points accrued produce +40 income now
						// and 40 outcome at the expiry date.
						bonusPointInstance = new OrmBonusPoint();
						bonusPointInstance.setPeriod(expiredAt);
						bonusPointInstance.setPartner(checkInstance.getPartner());
						bonusPointInstance.setLoyaltyProgram(loyaltyProgram);
						bonusPointInstance.setIncome(OrmCurrencyNumber.ZERO);
						if (checkInstance.getType().equals(OrmCheckType.Income) || checkInstance.getType().equals(OrmCheckType.Outcome))
						{
							bonusPointInstance.setOutcome(income);
						}
						else if (checkInstance.getType().equals(OrmCheckType.IncomeRefund) || checkInstance.getType().equals(OrmCheckType.OutcomeRefund))
						{
							bonusPointInstance.setOutcome(income.negate());
						}
						registerRecords.add(bonusPointInstance);
					}
				}
			}
			// Списываем бонусыные баллы списанные в счет оплаты товаров по программе лояльности
			// Получаем данные карты программы лояльности и самой программы
			OrmLoyaltyCard loyaltyCard = checkInstance.getLoyaltyCard();
			// The program for spent points is taken from the card's kind. It stays null when there
			// is no card or the card has no kind.
			OrmLoyaltyProgram loyaltyProgram = null;
			if (loyaltyCard != null)
			{
				OrmLoyaltyCardKind loyaltyCardKind = loyaltyCard.getOwner();
				if (loyaltyCardKind != null)
				{
					loyaltyProgram = loyaltyCardKind.getLoyaltyProgram();
				}
			}
			// Сумма списания бонусных баллов
			OrmCurrencyNumber outcome = OrmCheck.OrmProductItem.fetchBonusPointOutcome(checkInstance.getProductItemList());
			// Запись бонусых балов
			if (outcome.compareTo(OrmCurrencyNumber.ZERO) > 0)
			{
				OrmBonusPoint bonusPointInstance = new OrmBonusPoint();
				bonusPointInstance.setPeriod(checkInstance.getClosedAt());
				bonusPointInstance.setPartner(checkInstance.getPartner());
				bonusPointInstance.setLoyaltyProgram(loyaltyProgram);
				bonusPointInstance.setIncome(OrmCurrencyNumber.ZERO);
				if (checkInstance.getType().equals(OrmCheckType.Income) || checkInstance.getType().equals(OrmCheckType.Outcome))
				{
					// For a sale, both income and outcome are set to the negated total, replacing
					// the zero set above. For example, paying with 50 points writes income -50 and
					// outcome -50.
					bonusPointInstance.setIncome(outcome.negate());
					bonusPointInstance.setOutcome(outcome.negate());
				}
				else if (checkInstance.getType().equals(OrmCheckType.IncomeRefund) || checkInstance.getType().equals(OrmCheckType.OutcomeRefund))
				{
					// A refund books the spent total as positive income and outcome, mirroring the
					// sale case.
					bonusPointInstance.setIncome(outcome);
					bonusPointInstance.setOutcome(outcome);
				}
				registerRecords.add(bonusPointInstance);
			}
		}
	}
	
	// Подготовка записей регистра "Расчеты с контрагентами"
	private void preparePartnerSettlementRegisterRecords(DocumentDao.PostContext<OrmCheck> anContext) throws SQLException
	{
		// Документ чека
		OrmCheck checkInstance = anContext.getInstance();
		// Записи регистра
		List registerRecords = anContext.getRegisterRecords().get(OrmPartnerSettlement.class);
		// Если чек проведен и не удален, то можно создавать записи регистра
		if (checkInstance.isClosed() && !checkInstance.isArchived())
		{
			// Получаем и проверяем данные чека
			List<OrmCheck.OrmPrepayItem> prepayItemList = checkInstance.getPrepayItemList();
			// Считываем курсы валют
			OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");
			// The rate lookup covers the default currency, the check currency and every prepayment
			// currency. Nulls from unset currencies are removed first, so they are never passed to
			// fetchCurrencyRates.
			List<OrmCurrency> currencyList = new ArrayList<>();
			currencyList.add(defaultCurrency);
			currencyList.add(checkInstance.getCurrency());
			if (prepayItemList != null && !prepayItemList.isEmpty())
			{
				// Each prepayment is mapped to its currency, or to null for a null item. The nulls
				// are stripped afterwards by removeIf.
				currencyList.addAll(new OrmCollection(Iterables.transform(prepayItemList,
						new Function<OrmCheck.OrmPrepayItem, OrmCurrency>() {
							@Override
							public OrmCurrency apply(OrmCheck.OrmPrepayItem item)
							{
								if (item != null) return item.getCurrency();
								else return null;
							}
						})));
			}
			Iterables.removeIf(currencyList, Predicates.isNull());
			CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
			Map<OrmCurrency, OrmCurrencyRate> currencyRates = currencyRateDao.fetchCurrencyRates(checkInstance.getPeriodAt(), currencyList);
			// Если в чеке были предоплаты клиента, то записываем их в регистр
			if (prepayItemList != null && !prepayItemList.isEmpty())
			{
				OrmPartnerContract partnerContract = checkInstance.getContract();
				// Each prepayment item becomes one settlement record. With no prepayments, the
				// method only fetches the rates and adds nothing.
				for (OrmCheck.OrmPrepayItem prepayItem : prepayItemList)
				{
					OrmCurrency itemCurrency = prepayItem.getCurrency();
					// A prepayment without its own currency is treated as being in the check
					// currency, both for the record and for conversion.
					if (itemCurrency == null)
					{
						itemCurrency = checkInstance.getCurrency();
					}
					OrmPartnerSettlement partnerSettlement = new OrmPartnerSettlement();
					partnerSettlement.setOwner(checkInstance);
					partnerSettlement.setPeriod(checkInstance.getClosedAt());
					partnerSettlement.setOrganization(checkInstance.getOrganization());
					partnerSettlement.setPartner(checkInstance.getPartner());
					partnerSettlement.setContract(partnerContract);
					partnerSettlement.setCurrency(itemCurrency);
					// The settlement object follows the contract's accounting method: the
					// prepayment document for ByDocuments, and the contract itself for
					// ByContracts. Any other method leaves it unset.
					if (partnerContract != null && partnerContract.getAccountingMethod() != null)
					{
						if (partnerContract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByDocuments))
						{
							partnerSettlement.setSettlementObject(prepayItem.getDocumentType(), prepayItem.getDocumentId());
						}
						else if (partnerContract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByContracts))
						{
							partnerSettlement.setSettlementObject(partnerContract);
						}
					}
					else
					{
						// Without a contract or an accounting method, settlements are tracked
						// against the prepayment document itself.
						partnerSettlement.setSettlementObject(prepayItem.getDocumentType(), prepayItem.getDocumentId());
					}
					partnerSettlement.setOrder(checkInstance.getCustomerOrder());
					// The payment document is always the prepayment document, whichever settlement
					// object was chosen above.
					partnerSettlement.setPaymentDocument(prepayItem.getDocumentType(), prepayItem.getDocumentId());
					if (checkInstance.getType().equals(OrmCheckType.Income) || checkInstance.getType().equals(OrmCheckType.Outcome))
					{
						// Sales settle the prepaid amount as positive; refunds book it negated.
						// The prepayment columns stay zero in both cases.
						partnerSettlement.setSettlementAmount(prepayItem.getAmount());
						partnerSettlement.setPrepaymentAmount(OrmCurrencyNumber.ZERO);
						// Conversion goes from the item currency to the default currency, using
						// the rates fetched for the check period.
						partnerSettlement.setSettlementAmountConverted(currencyRateDao.convertCurrencyRate(partnerSettlement.getSettlementAmount(), currencyRates, itemCurrency, defaultCurrency));
						partnerSettlement.setPrepaymentAmountConverted(OrmCurrencyNumber.ZERO);
					}
					else if (checkInstance.getType().equals(OrmCheckType.IncomeRefund) || checkInstance.getType().equals(OrmCheckType.OutcomeRefund))
					{
						partnerSettlement.setSettlementAmount(prepayItem.getAmount().negate());
						partnerSettlement.setPrepaymentAmount(OrmCurrencyNumber.ZERO);
						partnerSettlement.setSettlementAmountConverted(currencyRateDao.convertCurrencyRate(partnerSettlement.getSettlementAmount(), currencyRates, itemCurrency, defaultCurrency));
						partnerSettlement.setPrepaymentAmountConverted(OrmCurrencyNumber.ZERO);
					}
					registerRecords.add(partnerSettlement);
				}
			}
		}
	}
	
	// Подготовка записей регистра "Остатки подарочных карт"
	private void prepareGiftCardValueRegisterRecords(DocumentDao.PostContext<OrmCheck> anContext) throws SQLException
	{
		// Документ чека
		OrmCheck checkInstance = anContext.getInstance();
		// Записи регистра
		List registerRecords = anContext.getRegisterRecords().get(OrmGiftCardValue.class);
		// Если чек проведен и не удален, то можно создавать записи регистра
		if (checkInstance.isClosed() && !checkInstance.isArchived())
		{
			// Оплата товаров с помощью подарочного сертификата
			List<OrmCheck.OrmPaymentItem> paymentItemList = checkInstance.getPaymentItemList();
			// Payment lines without a gift card are skipped. The next block handles gift cards
			// sold as products.
			if (paymentItemList != null && !paymentItemList.isEmpty())
			{
				for (OrmCheck.OrmPaymentItem paymentItem : paymentItemList)
				{
					if (paymentItem.getGiftCard() == null)
					{
						continue;
					}
					OrmGiftCardValue giftCardValue = new OrmGiftCardValue();
					giftCardValue.setPeriod(checkInstance.getClosedAt());
					giftCardValue.setGiftCard(paymentItem.getGiftCard());
					giftCardValue.setGiftCardSerialNumber(paymentItem.getGiftCardSerialNumber());
					if (checkInstance.getType().equals(OrmCheckType.Income) || checkInstance.getType().equals(OrmCheckType.Outcome))
					{
						// Paying with a card lowers its balance and its reserve by the paid and
						// reserved amounts. A refund puts the amount back without touching the
						// reserve.
						giftCardValue.setAmount(paymentItem.getGiftCardAmount().negate());
						giftCardValue.setAmountReserve(paymentItem.getGiftCardAmountReserve().negate());
					}
					else if (checkInstance.getType().equals(OrmCheckType.IncomeRefund) || checkInstance.getType().equals(OrmCheckType.OutcomeRefund))
					{
						giftCardValue.setAmount(paymentItem.getGiftCardAmount());
						giftCardValue.setAmountReserve(OrmCurrencyNumber.ZERO);
					}
					registerRecords.add(giftCardValue);
				}
			}
			// Продажа товаров по подарочном сертификату (пополнение и активация подарочной карты)
			List<OrmCheck.OrmProductItem> productItemList = checkInstance.getProductItemList();
			if (productItemList != null && !productItemList.isEmpty())
			{
				for (OrmCheck.OrmProductItem productItem : productItemList)
				{
					OrmProduct product = productItem.getProduct();
					// Only products of type GiftCard are handled. Selling one activates or tops up
					// the card by the face value of its gift card kind.
					if (product != null && product.getType() != null && product.getType().equals(OrmProductType.GiftCard))
					{
						OrmGiftCardValue giftCardValue = new OrmGiftCardValue();
						giftCardValue.setPeriod(checkInstance.getClosedAt());
						giftCardValue.setGiftCard(product);
						giftCardValue.setGiftCardSerialNumber(productItem.getSerialNumber());
						if (checkInstance.getType().equals(OrmCheckType.Income) || checkInstance.getType().equals(OrmCheckType.Outcome))
						{
							// The amount is the fixed value from the product's gift card kind, not
							// the line amount or quantity. A refund negates it.
							giftCardValue.setAmount(product.getGiftCardKind().getGiftCardValue());
							giftCardValue.setAmountReserve(OrmCurrencyNumber.ZERO);
						}
						else if (checkInstance.getType().equals(OrmCheckType.IncomeRefund) || checkInstance.getType().equals(OrmCheckType.OutcomeRefund))
						{
							giftCardValue.setAmount(product.getGiftCardKind().getGiftCardValue().negate());
							giftCardValue.setAmountReserve(OrmCurrencyNumber.ZERO);
						}
						registerRecords.add(giftCardValue);
					}
				}
			}
		}
	}
	
	// Подготовка записей регистра "Оплаты товаров подарочными картами"
	private void prepareGiftCardPaymentRegisterRecords(DocumentDao.PostContext<OrmCheck> anContext) throws SQLException
	{
		// Документ чека
		OrmCheck checkInstance = anContext.getInstance();
		// Записи регистра
		List registerRecords = anContext.getRegisterRecords().get(OrmGiftCardPayment.class);
		// Если чек проведен и не удален, то можно создавать записи регистра
		if (checkInstance.isClosed() && !checkInstance.isArchived())
		{
			// Если были произведены оплаты товаров подарочными картами, то записываем их в регистр
			List<OrmCheck.OrmPaymentItem> paymentItemList = checkInstance.getPaymentItemList();
			// Each payment line made with a gift card adds one record. Sales book the card amount
			// as positive and refunds book it negated.
			if (paymentItemList != null && !paymentItemList.isEmpty())
			{
				for (OrmCheck.OrmPaymentItem paymentItem : paymentItemList)
				{
					if (paymentItem.getGiftCard() == null)
					{
						continue;
					}
					OrmGiftCardPayment giftCardPayment = new OrmGiftCardPayment();
					giftCardPayment.setPeriod(checkInstance.getClosedAt());
					giftCardPayment.setOrganization(checkInstance.getOrganization());
					giftCardPayment.setWarehouse(checkInstance.getWarehouse());
					giftCardPayment.setPartner(checkInstance.getPartner());
					giftCardPayment.setGiftCard(paymentItem.getGiftCard());
					giftCardPayment.setGiftCardSerialNumber(paymentItem.getGiftCardSerialNumber());
					if (checkInstance.getType().equals(OrmCheckType.Income) || checkInstance.getType().equals(OrmCheckType.Outcome))
					{
						giftCardPayment.setAmount(paymentItem.getGiftCardAmount());
					}
					else if (checkInstance.getType().equals(OrmCheckType.IncomeRefund) || checkInstance.getType().equals(OrmCheckType.OutcomeRefund))
					{
						giftCardPayment.setAmount(paymentItem.getGiftCardAmount().negate());
					}
					registerRecords.add(giftCardPayment);
				}
			}
		}
	}
	
	// Подготовка записей регистра "Серийные номера товаров на складе"
	private void prepareSerialNumberInStockRecords(DocumentDao.PostContext<OrmCheck> anContext) throws SQLException
	{
		// Документ чека
		OrmCheck checkInstance = anContext.getInstance();
		// Записи регистра
		List registerRecords = anContext.getRegisterRecords().get(OrmSerialNumberInStock.class);
		// Если чек проведен и не удален, то можно создавать записи регистра
		if (checkInstance.isClosed() && !checkInstance.isArchived())
		{
			// Dao сервисы
			ProductUnitDao unitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
			// Only products that use serial numbers, on lines with a serial number set, produce
			// records. Each line gives one record for its serial number.
			List<OrmCheck.OrmProductItem> productItemList = checkInstance.getProductItemList();
			if (productItemList != null && !productItemList.isEmpty())
			{
				for (OrmCheck.OrmProductItem productItem : productItemList)
				{
					OrmProduct product = productItem.getProduct();
					if (product != null && product.isUseSerialNumbers() && productItem.getSerialNumber() != null)
					{
						// Коэффициент пересчета в базовую единицу товара
						OrmDecimal factor = unitDao.fetchBaseUnitFactor(productItem.getUnit(), product);
						// Запись остатков по серийным номерам
						OrmSerialNumberInStock serialNumberInStock = new OrmSerialNumberInStock();
						serialNumberInStock.setPeriod(checkInstance.getClosedAt());
						serialNumberInStock.setOrganization(checkInstance.getOrganization());
						serialNumberInStock.setWarehouse(checkInstance.getWarehouse());
						serialNumberInStock.setProduct(productItem.getProduct());
						serialNumberInStock.setFeature(productItem.getFeature());
						serialNumberInStock.setSeries(productItem.getSeries());
						serialNumberInStock.setSerialNumber(productItem.getSerialNumber());
						// Income and Outcome both reduce the serial number balance by the
						// base-unit quantity, and refunds add it back. Here Outcome is negative,
						// unlike in the stock register.
						if (checkInstance.getType().equals(OrmCheckType.Income) || checkInstance.getType().equals(OrmCheckType.Outcome))
						{
							serialNumberInStock.setInStock(productItem.getQuantity().multiply(factor).negate());
						}
						else if (checkInstance.getType().equals(OrmCheckType.IncomeRefund) || checkInstance.getType().equals(OrmCheckType.OutcomeRefund))
						{
							serialNumberInStock.setInStock(productItem.getQuantity().multiply(factor));
						}
						registerRecords.add(serialNumberInStock);
					}
				}
			}
		}
	}
	
	// Подготовка записей регистра "Денежные средства в кассе ККМ"
	private void prepareCashRegisterCashRecords(DocumentDao.PostContext<OrmCheck> anContext) throws SQLException
	{
		// Документ чека
		OrmCheck checkInstance = anContext.getInstance();
		// Записи регистра
		List registerRecords = anContext.getRegisterRecords().get(OrmCashRegisterCash.class);
		// Если чек проведен и не удален, то можно создавать записи регистра
		if (checkInstance.isClosed() && !checkInstance.isArchived())
		{
			// Dao сервисы
			CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
			// Считываем курсы валют
			OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");
			// Rates are fetched for the check period and currency before the status check, so they
			// are read even when no record results.
			Map<OrmCurrency, OrmCurrencyRate> currencyRates = currencyRateDao.fetchCurrencyRates(checkInstance.getPeriodAt(), checkInstance.getCurrency(), defaultCurrency);
			// Перечисляем расчеты чека по типу операции
			if (checkInstance.getStatus() == OrmCheckStatus.Closed)
			{
				OrmCurrencyNumber amountByPayment = OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(checkInstance.getPaymentItemList(), OrmPaymentOptionType.Cash);
				// The change is the total paid minus the check amount, floored at zero, and it is
				// taken out of the cash payments. For example, 1000 cash plus 200 card on an 1100
				// check gives 100 change and 900 cash.
				OrmCurrencyNumber change = OrmCheck.OrmPaymentItem.fetchAmount(checkInstance.getPaymentItemList()).subtract(checkInstance.getAmount()).max(OrmCurrencyNumber.ZERO);
				OrmCurrencyNumber cash = amountByPayment.subtract(change);
				// Nothing is written when the change uses up all the cash paid, or when no cash
				// was paid.
				if (cash.compareTo(OrmCurrencyNumber.ZERO) > 0)
				{
					OrmCashRegisterCash cashRegisterCash = new OrmCashRegisterCash();
					cashRegisterCash.setPeriod(checkInstance.getClosedAt());
					cashRegisterCash.setCurrency(checkInstance.getCurrency());
					// Income and OutcomeRefund bring cash into the register; IncomeRefund and
					// Outcome take it out. The amount is left unset for any other type.
					if (checkInstance.getType().equals(OrmCheckType.Income) || checkInstance.getType().equals(OrmCheckType.OutcomeRefund))
					{
						cashRegisterCash.setAmount(cash);
					}
					else if (checkInstance.getType().equals(OrmCheckType.IncomeRefund) || checkInstance.getType().equals(OrmCheckType.Outcome))
					{
						cashRegisterCash.setAmount(cash.negate());
					}
					// The converted amount is computed from the signed amount just set, in the
					// check currency, so its sign matches.
					cashRegisterCash.setAmountConverted(currencyRateDao.convertCurrencyRate(cashRegisterCash.getAmount(), currencyRates, checkInstance.getCurrency(), defaultCurrency));
					registerRecords.add(cashRegisterCash);
				}
			}
		}
	}
	
	// Подготовка записей регистра "Использование купонов"
	private void prepareCouponUsageRegisterRecords(DocumentDao.PostContext<OrmCheck> anContext) throws SQLException
	{
	}
}
