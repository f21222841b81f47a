/*
 * Declares app-wide settings as public static final OrmPreference constants, each pairing a
 * storage key with a default. init takes one snapshot of the stored preferences, walks this
 * class's fields by reflection, and calls reset on each constant whose key is absent, leaving
 * stored values alone. OrmCatalog.TrimWhiteSpaces is declared outside this class and gets the same
 * check afterwards. A new public static final field of an OrmPreference type is picked up by init
 * with no other change.
 */
package com.elderen.tradeagent.shared;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;

/**
 * Глобальные настройки программы
 */
public class OrmPreferences {

    /**
     * The first constructor argument is the key checked against stored preferences in init; the
     * second is the default.
     */
    public static final OrmPreference.OrmBooleanPreference ShowOverallProductInStock = new OrmPreference.OrmBooleanPreference("ShowOverallProductInStock", false);
    public static final OrmPreference.OrmBooleanPreference ShowOverallPartnerSettlement = new OrmPreference.OrmBooleanPreference("ShowOverallPartnerSettlement", false);
    public static final OrmPreference.OrmIntPreference DefaultProductItemQuantity = new OrmPreference.OrmIntPreference("DefaultProductItemQuantity", 0);
    /**
     * Both day-count settings default to 30.
     */
    public static final OrmPreference.OrmIntPreference DefaultSettlementNumberOfDaysLimit = new OrmPreference.OrmIntPreference("DefaultSettlementNumberOfDaysLimit", 30);
    public static final OrmPreference.OrmIntPreference PartnerSettlementNumberOfDaysOfStorageRecords = new OrmPreference.OrmIntPreference("PartnerSettlementNumberOfDaysOfStorageRecords", 30);
    public static final OrmPreference.OrmBooleanPreference AllowProductItemChangePriceType = new OrmPreference.OrmBooleanPreference("AllowProductItemChangePriceType", true);
    public static final OrmPreference.OrmBooleanPreference AllowProductItemChangePrice = new OrmPreference.OrmBooleanPreference("AllowProductItemChangePrice", false);
    public static final OrmPreference.OrmBooleanPreference AllowProductItemManualDiscount = new OrmPreference.OrmBooleanPreference("AllowProductItemManualDiscount", true);
    public static final OrmPreference.OrmBooleanPreference AllowCreateCustomerOrder = new OrmPreference.OrmBooleanPreference("AllowCreateCustomerOrder", true);
    public static final OrmPreference.OrmBooleanPreference AllowCreateSaleOfProducts = new OrmPreference.OrmBooleanPreference("AllowCreateSaleOfProducts", true);
    public static final OrmPreference.OrmBooleanPreference AllowCreateIncomeCashOrder = new OrmPreference.OrmBooleanPreference("AllowCreateIncomeCashOrder", true);
    public static final OrmPreference.OrmBooleanPreference AllowCashRegister = new OrmPreference.OrmBooleanPreference("AllowCashRegister", false);
    public static final OrmPreference.OrmBooleanPreference DisableCustomerOrderInStockControl = new OrmPreference.OrmBooleanPreference("DisableCustomerOrderInStockControl", true);
    public static final OrmPreference.OrmBooleanPreference DisableSaleOfProductsInStockControl = new OrmPreference.OrmBooleanPreference("DisableSaleOfProductsInStockControl", true);

    public static final OrmPreference.OrmBooleanPreference PrintOrganizationContacts = new OrmPreference.OrmBooleanPreference("PrintOrganizationContacts", false);

    /**
     * The default is a single empty list instance held by this constant.
     */
    public static final OrmPreference.OrmModelListPreference<OrmContactKind> PrintOrganizationContactKindList = new OrmPreference.OrmModelListPreference<>("PrintOrganizationContactKindList", new ArrayList<OrmContactKind>());

    public static final OrmPreference.OrmBooleanPreference PrintPartnerName = new OrmPreference.OrmBooleanPreference("PrintPartnerName", false);

    public static final OrmPreference.OrmBooleanPreference PrintPartnerContactList = new OrmPreference.OrmBooleanPreference("PrintPartnerContactList", false);


    public static void init(ProjectHelper ormProjectHelper) {
        try {
            // The map is read once before the loop, so resets made during the loop do not change
            // which keys count as present.
            Map<String, ?> allPreferences = ormProjectHelper.getPreferences().getAll();
            Field[] declaredFields = OrmPreferences.class.getDeclaredFields();
            for (Field declaredField : declaredFields) {
                // A field must be public, static, final and declared with a type assignable to
                // OrmPreference; a preference held in a field of another declared type is skipped.
                if (Modifier.isPublic(declaredField.getModifiers()) &&
                        Modifier.isFinal(declaredField.getModifiers()) &&
                        Modifier.isStatic(declaredField.getModifiers()) &&
                        OrmPreference.class.isAssignableFrom(declaredField.getType())) {
                    // get(null) works because the filter above admits only static fields.
                    OrmPreference preference = (OrmPreference) declaredField.get(null);
                    if (preference != null) {
                        // Only missing keys are reset; a stored value is kept even if it equals
                        // the default.
                        if (!allPreferences.containsKey(preference.getKey()))
                            preference.reset(ormProjectHelper);
                    }
                }
            }
            // TrimWhiteSpaces is not a field of this class, so the reflection loop never reaches
            // it.
            if (!allPreferences.containsKey(OrmCatalog.TrimWhiteSpaces.getKey())){
                OrmCatalog.TrimWhiteSpaces.reset(ormProjectHelper);
            }
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }
}
