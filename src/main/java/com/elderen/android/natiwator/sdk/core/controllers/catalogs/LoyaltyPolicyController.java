/*
 * Applies a loyalty calculation result to a check, clears such results from it, and requests the
 * calculation from the repository. calculate serializes the check, adds a balance flag and the
 * coupon code, sends it through the repository and parses the reply into a ResultCalculate.
 * calculateLoyaltyPolicyResult copies that reply onto the check: card, coupon, per-line bonus
 * points, auto-discounts and quantities, bonus point income items and applied policy items.
 * clearLoyaltyPolicyResult resets those line and check values. Both static methods change the
 * given check in place and return that same instance.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CouponDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck.OrmBonusPointIncomeItem;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck.OrmLoyaltyPolicyItem;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck.OrmProductItem;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.CouponConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.LoyaltyCardConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.LoyaltyPolicyConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.LoyaltyProgramConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.ProductConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.ProductFeatureConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.ProductUnitConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.CheckConverter;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository.ResultCalculate;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository.ResultCalculateData;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository.ResultCalculateDataBonusPointIncomeItem;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository.ResultCalculateDataProductItem;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.core.network.typeadapters.BigDecimalTypeAdapter;
import com.elderen.android.sdk.core.network.typeadapters.DateTimeTypeAdapter;
import com.elderen.android.sdk.core.network.typeadapters.OrmCurrencyTypeAdapter;
import com.elderen.android.sdk.core.network.typeadapters.OrmDecimalTypeAdapter;
import com.elderen.android.sdk.core.network.typeadapters.UUIDTypeAdapter;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Catalog controller for OrmLoyaltyPolicy that adds the calculation round trip and the static
 * apply and clear steps on top of CatalogController.
 */
public class LoyaltyPolicyController extends CatalogController<OrmLoyaltyPolicy> {

	/**
	 * Hands the client helper, entity class, DAO and repository unchanged to CatalogController.
	 */
	public LoyaltyPolicyController(ClientHelper clientHelper, Class<OrmLoyaltyPolicy> entityCls, CatalogDao<OrmLoyaltyPolicy> dao, CatalogRepository<OrmLoyaltyPolicy> repository) {
		super(clientHelper, entityCls, dao, repository);
	}

	/**
	 * When getData() is null, the card, coupon, product lines and income items keep their old
	 * values, but the applied policy list is still cleared and rebuilt from calculate.
	 * SQLException comes from the card and coupon lookups.
	 */
	public static OrmCheck calculateLoyaltyPolicyResult(OrmCheck check, LoyaltyPolicyRepository.ResultCalculate calculate) throws SQLException {
		ProjectHelper ph = ProjectHelper.instance();
		// The DAOs come from the ProjectHelper singleton because this static method has no
		// controller instance to ask.
		LoyaltyCardDao loyaltyCardDao = ph.getDao(OrmLoyaltyCard.class);
		CouponDao couponDao = ph.getDao(OrmCoupon.class);

		ResultCalculateData data = calculate.getData();
		if (data != null) {
			// The card and coupon are replaced by whatever the local lookups return for the ids in
			// the reply, overwriting what the check held before.
			check.setLoyaltyCard(loyaltyCardDao.queryForSameId(data.getLoyaltyCard()));
			check.setCoupon(couponDao.queryForSameId(data.getCoupon()));

			OrmLoyaltyProgram program = data.getLoyaltyProgram();

			// A null or empty product list in the reply skips the per-line update, so every line
			// keeps its previous discount, points and quantity.
			if (data.getProductItemList() != null && !data.getProductItemList().isEmpty()) {
				// UUID -> hashcode
				Map<Integer, ResultCalculateDataProductItem> dataProductItemMap = Maps.uniqueIndex(data.getProductItemList(), dataProductItem -> Objects.hashCode(dataProductItem.getId()));

				// Bonus point outcome limit
				OrmCurrencyNumber bonusPointOutcomeLimit = OrmProductItem.fetchBonusPointOutcome(check.getProductItemList());
				// Reply items are matched to check lines by the hash of their ids, not by the ids
				// themselves, so two different ids with the same hash would collide, and
				// uniqueIndex throws if two reply items give the same key. The bonus point pool is
				// shared across lines in check order: with a pool of 100 and line limits 70, 50
				// and 40, the lines get 70, then 30, then 0.
				for (OrmProductItem productItem : check.getProductItemList()) {
					ResultCalculateDataProductItem dataProductItem = dataProductItemMap.get(Objects.hashCode(productItem.getId()));

					// Lines absent from the reply only have their bonus point outcome zeroed;
					// their discount, income and quantity are left as they were.
					if (dataProductItem != null) {
						// Limit bonus point outcome
						OrmCurrencyNumber minBonusPointOutcome = dataProductItem.getBonusPointOutcomeLimit().min(bonusPointOutcomeLimit);

						// A zero or negative minimum, from an exhausted pool or a non-positive
						// line limit, gives the line zero outcome and leaves the pool unchanged.
						if (minBonusPointOutcome.compareTo(OrmCurrencyNumber.ZERO) > 0) {
							//  bonus-point-outcome
							productItem.setBonusPointOutcome(minBonusPointOutcome.trim());
							productItem.setBonusPointOutcomeConverted(minBonusPointOutcome.trim());
							// The converted value starts as the raw points and is multiplied by
							// the program's conversion rate only when the reply names a program,
							// so 30 points at rate 2 become 60; without a program both values are
							// equal.
							if (program != null) {
								productItem.setBonusPointOutcomeConverted(productItem.getBonusPointOutcomeConverted().multiply(program.getConversionRate()).trim());
							}
							// Bonus point outcome limit
							bonusPointOutcomeLimit = bonusPointOutcomeLimit.subtract(minBonusPointOutcome);
						} else {
							// bonus-point-outcome
							productItem.setBonusPointOutcome(OrmCurrencyNumber.ZERO);
							productItem.setBonusPointOutcomeConverted(OrmCurrencyNumber.ZERO);
						}

						// Auto-discount
						productItem.setAutoDiscountAmount(dataProductItem.getAutoDiscountAmount().trim());
						// The percent is copied as is, while the amount beside it is trimmed.
						productItem.setAutoDiscountPercent(dataProductItem.getAutoDiscountPercent());

						// bonus-point-income
						productItem.setBonusPointIncome(dataProductItem.getBonusPointIncome().trim());
						productItem.setBonusPointIncomeConverted(dataProductItem.getBonusPointIncome().trim());
						if (program != null) {
							// Income conversion follows the same rule as the outcome: raw points,
							// times the conversion rate when a program is present.
							productItem.setBonusPointIncomeConverted(productItem.getBonusPointIncomeConverted().multiply(program.getConversionRate()).trim());
						}

						// Quantity
						productItem.setQuantity(dataProductItem.getQuantity());
					} else {
						// productItem not found in the result
						// bonus-point-outcome
						productItem.setBonusPointOutcome(OrmCurrencyNumber.ZERO);
						productItem.setBonusPointOutcomeConverted(OrmCurrencyNumber.ZERO);
					}

					// The line amount is recomputed after all loyalty fields are set, for matched
					// and unmatched lines alike, using the check's VAT-inclusion flag.
					OrmProductItem.updateProductItemAmount(productItem, check.isAmountIncludeVat());
				}
			}

			// Income items are rebuilt on every call, so the list is cleared even when the reply
			// has none, and stale items from an earlier calculation never survive.
			check.getBonusPointIncomeItemList().clear();
			List<ResultCalculateDataBonusPointIncomeItem> dataBonusPointIncomeItemList = data.getBonusPointIncomeItemList();
			if (dataBonusPointIncomeItemList != null && !dataBonusPointIncomeItemList.isEmpty()) {
				for (ResultCalculateDataBonusPointIncomeItem dataBonusPointIncomeItem : dataBonusPointIncomeItemList) {
					OrmBonusPointIncomeItem bonusPointIncomeItem = new OrmBonusPointIncomeItem();
					// Each call creates new items with random ids, so repeated calculations never
					// reuse earlier item objects.
					bonusPointIncomeItem.setId(UUID.randomUUID());
					bonusPointIncomeItem.setBindingKey(dataBonusPointIncomeItem.getBindingKey());
					bonusPointIncomeItem.setOwner(check);
					bonusPointIncomeItem.setLoyaltyProgram(dataBonusPointIncomeItem.getLoyaltyProgram());
					bonusPointIncomeItem.setProduct(dataBonusPointIncomeItem.getProduct());
					bonusPointIncomeItem.setFeature(dataBonusPointIncomeItem.getFeature());
					bonusPointIncomeItem.setUnit(dataBonusPointIncomeItem.getUnit());
					bonusPointIncomeItem.setStartedAt(dataBonusPointIncomeItem.getStartedAt());
					bonusPointIncomeItem.setExpiredAt(dataBonusPointIncomeItem.getExpiredAt());
					bonusPointIncomeItem.setAmount(dataBonusPointIncomeItem.getAmount().trim());

					check.getBonusPointIncomeItemList().add(bonusPointIncomeItem);
				}
			}
		}

		// Применей акции
		check.getLoyaltyPolicyItemList().clear();
		// The policy list is read from calculate itself rather than from data, so applied policies
		// are refreshed even when data is null.
		List<OrmLoyaltyPolicy> dataLoyaltyPolicyList = calculate.getLoyaltyPolicyList();
		if (dataLoyaltyPolicyList != null && !dataLoyaltyPolicyList.isEmpty()) {
			for (OrmLoyaltyPolicy loyaltyPolicy : dataLoyaltyPolicyList) {
				OrmLoyaltyPolicyItem loyaltyPolicyItem = new OrmLoyaltyPolicyItem();
				loyaltyPolicyItem.setId(UUID.randomUUID());
				loyaltyPolicyItem.setOwner(check);
				loyaltyPolicyItem.setLoyaltyPolicy(loyaltyPolicy);

				check.getLoyaltyPolicyItemList().add(loyaltyPolicyItem);
			}
		}

		return check;
	}

	/**
	 * Reverses the effect of calculateLoyaltyPolicyResult on the lines and on the check's refund
	 * and item lists, but leaves the loyalty card, the coupon and the line quantities untouched.
	 */
	public static OrmCheck clearLoyaltyPolicyResult(OrmCheck check) {
		for (OrmProductItem productItem : check.getProductItemList()) {
			productItem.setAutoDiscountAmount(OrmCurrencyNumber.ZERO);
			productItem.setAutoDiscountPercent(OrmDecimal.ZERO);

			productItem.setBonusPointIncome(OrmCurrencyNumber.ZERO);
			productItem.setBonusPointIncomeConverted(OrmCurrencyNumber.ZERO);

			// The outcome falls back to the reserved amount, clamped at zero: a reserve of 20
			// gives 20, a reserve of -5 gives 0.
			productItem.setBonusPointOutcome(productItem.getBonusPointOutcomeReserve().max(OrmCurrencyNumber.ZERO));
			productItem.setBonusPointOutcomeConverted(productItem.getBonusPointOutcomeReserveConverted().max(OrmCurrencyNumber.ZERO));

			// The amount must be recomputed after the discounts and points above change, or it
			// would still reflect the cleared values.
			OrmProductItem.updateProductItemAmount(productItem, check.isAmountIncludeVat());
		}

		check.setBonusPointRefund(OrmCurrencyNumber.ZERO);
		check.setBonusPointRefundConverted(OrmCurrencyNumber.ZERO);

		check.getBonusPointIncomeItemList().clear();
		check.getLoyaltyPolicyItemList().clear();

		return check;
	}

	/**
	 * Only sends and parses; nothing is written to the check, which is left for
	 * calculateLoyaltyPolicyResult. A new Gson with the listed type adapters is built on every
	 * call. Serialization, network and parsing failures all surface as Exception.
	 */
	public ResultCalculate calculate(OrmCheck check, boolean fetchBonusPointBalance) throws Exception {
		// Gson builder
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(UUID.class, new UUIDTypeAdapter())
				.registerTypeAdapter(BigDecimal.class, new BigDecimalTypeAdapter())
				.registerTypeAdapter(OrmDecimal.class, new OrmDecimalTypeAdapter())
				.registerTypeAdapter(OrmCurrencyNumber.class, new OrmCurrencyTypeAdapter())
				.registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter())
				.registerTypeAdapter(OrmLoyaltyProgram.class, new LoyaltyProgramConverter(getClientHelper()))
				.registerTypeAdapter(OrmLoyaltyPolicy.class, new LoyaltyPolicyConverter(getClientHelper()))
				.registerTypeAdapter(OrmLoyaltyCard.class, new LoyaltyCardConverter(getClientHelper()))
				.registerTypeAdapter(OrmCoupon.class, new CouponConverter(getClientHelper()))
				.registerTypeAdapter(OrmProduct.class, new ProductConverter(getClientHelper()))
				.registerTypeAdapter(OrmProductFeature.class, new ProductFeatureConverter(getClientHelper()))
				.registerTypeAdapter(OrmProductUnit.class, new ProductUnitConverter(getClientHelper()))
				.create();

		// Check calculate
		LoyaltyPolicyRepository repository = getRepository();
		JsonObject jsonObject = new CheckConverter(getClientHelper()).serialize(check);

		// The flag is added to the serialized check so the repository call carries it alongside
		// the check fields.
		jsonObject.addProperty("fetchBonusPointBalance", fetchBonusPointBalance);

		OrmCoupon coupon = check.getCoupon();
		if (coupon != null) {
			// The coupon code is sent only when the check has a coupon; otherwise the property is
			// absent.
			jsonObject.addProperty("couponCode", coupon.getCode());
		}

		// The repository's reply is parsed with the Gson above, so catalog references in it pass
		// through the registered converters.
		return gson.fromJson(repository.calculate(jsonObject), ResultCalculate.class);
	}
}
